/*
 * Turns NDEF records into ParsedNdefRecord objects by trying each known record type in turn.
 * Records that match none are dropped, so the result can be shorter than the input.
 */
package com.lorvaFen.airMobility.client.android.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses an {@link NdefMessage} into a list of records implementing the
 * {@link ParsedNdefRecord} interface.
 */
public class NdefMessageParser 
{
    // Utility class
    private NdefMessageParser() 
    {
    }

    
    /** Parse an NdefMessage */
    public static List<ParsedNdefRecord> parse(NdefMessage message) 
    {
        return getRecords(message.getRecords());
    }

    
    public static List<ParsedNdefRecord> getRecords(NdefRecord[] records) 
    {
        List<ParsedNdefRecord> recordList = new ArrayList<ParsedNdefRecord>();

        // The checks run in a fixed order and the first match wins, so a form record is never
        // offered to the URI, text or poster parsers; each match is parsed once by its check and
        // again by the add.
        for (NdefRecord record : records) 
        {
            if (AmFormRecord.isAmForm(record)) 
            {
                recordList.add(AmFormRecord.parse(record));
            } 
            else if (UriRecord.isUri(record)) 
            {
                recordList.add(UriRecord.parse(record));
            } 
            else if (TextRecord.isText(record)) 
            {
                recordList.add(TextRecord.parse(record));
            } 
            else if (SmartPoster.isPoster(record)) 
            {
                recordList.add(SmartPoster.parse(record));
            }
        }

        return recordList;
    }
}
