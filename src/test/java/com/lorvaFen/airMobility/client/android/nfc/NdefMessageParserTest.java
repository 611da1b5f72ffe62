package com.lorvaFen.airMobility.client.android.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.lorvaFen.airMobility.client.android.FormSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NdefMessageParserTest {

    @Test
    public void parsesUriTextAndSmartPosterRecords() throws Exception {
        // createUri abbreviates "http://www." to the prefix code 0x01
        NdefRecord wellKnownUri = NdefRecord.createUri("http://www.example.com/a");
        // An absolute-URI record carries its URI in the type field with an empty payload, so the
        // parser has to read the type rather than the payload for this kind of record.
        NdefRecord absoluteUri = new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI,
                "urn:example:b".getBytes("UTF-8"), new byte[0], new byte[0]);
        NdefRecord text = NdefRecord.createTextRecord("en", "Hello");
        NdefMessage posterContent = new NdefMessage(new NdefRecord[] {
                NdefRecord.createTextRecord("en", "Title"), NdefRecord.createUri("tel:5551234567")});
        // The smart poster's payload is itself a whole NDEF message, a title and a URI, which the
        // parser must unpack.
        NdefRecord poster = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER,
                new byte[0], posterContent.toByteArray());

        List<ParsedNdefRecord> records = NdefMessageParser.parse(
                new NdefMessage(new NdefRecord[] {wellKnownUri, absoluteUri, text, poster}));

        // There is one parsed record per NDEF record, in the order they were written.
        assertEquals(4, records.size());
        assertTrue(records.get(0) instanceof UriRecord);
        assertEquals("http://www.example.com/a", records.get(0).getValue());
        assertTrue(records.get(1) instanceof UriRecord);
        assertEquals("urn:example:b", records.get(1).getValue());
        assertTrue(records.get(2) instanceof TextRecord);
        assertEquals("Hello", records.get(2).getValue());
        assertTrue(records.get(3) instanceof SmartPoster);
        // A smart poster's value is its URI, "tel:5551234567", not its "Title" text.
        assertEquals("tel:5551234567", records.get(3).getValue());
    }

    @Test
    public void formRecordShowsFormIdAndFieldValuesAsWritten() throws Exception {
        NdefRecord form = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "application/com.lorvaFen.nfcWriter".getBytes("UTF-8"),
                new byte[0], "{\"i\":\"R&D-7\",\"f\":[{\"1\":\"Dock 4 & 5\"}]}".getBytes("UTF-8"));
        ParsedNdefRecord record = NdefMessageParser.parse(new NdefMessage(new NdefRecord[] {form})).get(0);
        // getView inflates layouts, so it needs a real activity's inflater.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        String sShown = FormSession.text(record.getView(activity, activity.getLayoutInflater(), null, 0));

        // The '&' in the form ID and the field value must appear as written. The trailing "\n"
        // checks that nothing follows on the same line.
        assertTrue(sShown, sShown.contains("Form ID: R&D-7\n"));
        assertTrue(sShown, sShown.contains("1: Dock 4 & 5\n"));
    }
}
