package com.lorvaFen.airMobility.client.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityField;
import com.lorvaFen.airMobility.client.android.AndroidAirMobilityFieldGroup;
import com.lorvaFen.airMobility.client.android.FormSession;
import com.lorvaFen.airMobility.client.android.R;
import com.lorvaFen.airMobility.client.android.StandIn;
import com.lorvaFen.airMobility.client.android.storage.SavedRecordStore;
import com.lorvaFen.airMobility.client.android.ui.AmListAdapter;
import com.lorvaFen.airMobility.client.form.AirMobilityForm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each test starts its own FormSession into m_session, and tearDown stops it. A test that never
 * starts a session fails in tearDown with a NullPointerException.
 */
@RunWith(RobolectricTestRunner.class)
public class FormActivityTest {
    /** A list whose Add enters an item on a repeating-sequence page, shown in the list by its mask. */
    private static final String EXTRAS_FORM = "<?xml version=\"1.0\"?><Form id=\"160\" title=\"Extras\"><Section>"
        + "<Page templateId=\"6\" id=\"1\" title=\"Items\"><Field type=\"Text\" templateId=\"6\" id=\"1\" prompt=\"Job\"/>"
        + "<Field type=\"List\" templateId=\"6\" id=\"2\" prompt=\"Extra items\" allowAdd=\"true\" repeatingSequenceValueMask=\"{6_3}\">"
        + "<Choice value=\"Rope\"/><RepeatingSequence returnGroup=\"6_1\" groupList=\"6_2\"/></Field></Page>"
        + "<Page templateId=\"6\" id=\"2\" title=\"Extra item\"><Field type=\"Text\" templateId=\"6\" id=\"3\" prompt=\"Item name\" required=\"yes\"/></Page>"
        + "</Section></Form>";

    private FormSession m_session;

    @After
    public void tearDown() {
        m_session.stop();
    }

    private String dialogMessage() {
        // Reads only the latest dialog, so call it right after the step that shows the message.
        // The dialog must be an AlertDialog or the cast fails.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private String nextLabel() {
        // The label reads "Next" while a visible page follows and "Verify" on the last visible
        // page.
        return ((Button) m_session.activity().findViewById(R.id.form_screen_next_button)).getText().toString();
    }

    private SavedRecordStore drafts() {
        // Each call opens the store anew, so a read shows what the autosave or exit has written by
        // then.
        return new SavedRecordStore(m_session.app);
    }

    /** The draft kept for the form, or an empty bundle. */
    private Bundle draft(String sFormId) throws Exception {
        // getBundle gives null when no draft is kept, as after a submit or an Exit answered No.
        Bundle bundle = drafts().getBundle(sFormId);
        // An empty bundle lets callers call getString and get null instead of failing on a missing
        // draft.
        return (bundle == null) ? new Bundle() : bundle;
    }

    /** Opens 101, types the inspector and leaves the form with Exit, answering Yes or No. */
    private void leaveDraftOf101(int iAnswer) throws Exception {
        m_session.open(101, null);
        m_session.type("1_1", "Ann Lee");
        // Back on the first page brings up the save prompt. Yes keeps the typed value as a draft
        // and No drops it.
        m_session.back();
        m_session.button(iAnswer);
    }

    @Test
    public void opensFirstPageFromMenu() throws Exception {
        m_session = FormSession.start();
        m_session.open(101, null);
        assertEquals("Visit", m_session.title());
        assertEquals("Next", nextLabel());
        assertEquals(View.VISIBLE, m_session.view("1_1").getVisibility());
    }

    @Test
    public void listRowViewReusedForAnotherRowShowsThatRow() throws Exception {
        m_session = FormSession.start();
        // getView is called for row 1 with the view built for row 0. The reused view must show
        // "Ladder", not keep "Rope".
        AmListAdapter adapter = new AmListAdapter(m_session.main, android.R.layout.simple_list_item_1, new String[] {"Rope", "Ladder"});
        ListView list = new ListView(m_session.main);
        View row = adapter.getView(0, null, list);
        // as a ListView hands a row scrolled out of sight back for the row scrolled into sight
        assertEquals("Ladder", ((TextView) adapter.getView(1, row, list)).getText().toString());
    }

    @Test
    public void defaultsShownWhenOpenedAgain() throws Exception {
        m_session = FormSession.start();
        m_session.open(101, null);
        m_session.back();
        // Leaves without keeping a draft, so the second open starts fresh and must fill 1_4 from
        // its default again.
        m_session.button(AlertDialog.BUTTON_NEGATIVE);
        m_session.open(101, null);
        assertEquals("1", m_session.field("1_4").getValueDisplay());
    }

    @Test
    public void showAndHideRulesAppliedAtOpen() throws Exception {
        // The checkbox defaults to No, which hides field 5_2 (shown only on Yes) and page 5_2
        // (hidden on No). The first page is then the last visible one, so the button reads Verify.
        m_session = FormSession.start("<?xml version=\"1.0\"?><Form id=\"151\" title=\"Damage\"><Section>"
            + "<Page templateId=\"5\" id=\"1\" title=\"Start\"><Field type=\"Checkbox\" templateId=\"5\" id=\"1\" prompt=\"Damaged\">"
            + "<Default type=\"specificValue\"><Value>No</Value></Default></Field>"
            + "<Field type=\"Text\" templateId=\"5\" id=\"2\" prompt=\"Damage\" showOnField=\"value;5_1;Yes\"/></Page>"
            + "<Page templateId=\"5\" id=\"2\" title=\"Repair\" hideOnField=\"value;5_1;No\"><Field type=\"Text\" templateId=\"5\" id=\"3\" prompt=\"Cost\"/></Page>"
            + "</Section></Form>");
        m_session.open(151, null);
        assertEquals(View.GONE, m_session.view("5_2").getVisibility());
        assertEquals("Verify", nextLabel());
    }

    @Test
    public void savedDraftRestoredOnYes() throws Exception {
        m_session = FormSession.start();
        leaveDraftOf101(AlertDialog.BUTTON_POSITIVE);
        // The second argument of open answers Yes or No to restoring the kept draft.
        m_session.open(101, true);
        assertEquals("Ann Lee", m_session.field("1_1").getValueDisplay());
    }

    @Test
    public void savedDraftNotRestoredOnNo() throws Exception {
        m_session = FormSession.start();
        leaveDraftOf101(AlertDialog.BUTTON_POSITIVE);
        m_session.open(101, false);
        assertEquals("", m_session.field("1_1").getValueDisplay());
    }

    @Test
    public void autoLoadDraftRestoresWithoutAsking() throws Exception {
        m_session = FormSession.start();
        m_session.open(101, null);
        m_session.type("1_1", "Ann Lee");
        // as the save-and-exit button of a Url field does
        m_session.activity().getForm().saveRecord(true);
        m_session.activity().getForm().exit(true);
        m_session.open(101, null);
        assertEquals("Ann Lee", m_session.field("1_1").getValueDisplay());
    }

    @Test
    public void requiredFieldStopsNext() throws Exception {
        m_session = FormSession.start();
        m_session.open(101, null);
        // Inspector (1_1) is required and empty, so Next shows the message and stays on Visit.
        m_session.next();
        assertEquals("\"Inspector\" is a required field.", dialogMessage());
        assertEquals("Visit", m_session.title());
    }

    @Test
    public void nextAndBackMoveThroughPages() throws Exception {
        m_session = FormSession.start();
        m_session.open(101, null);
        m_session.type("1_1", "Ann Lee");
        m_session.next();
        assertEquals("Site", m_session.title());
        m_session.back();
        assertEquals("Visit", m_session.title());
    }

    @Test
    public void showAndHideRulesFollowValues() throws Exception {
        m_session = FormSession.start();
        m_session.open(101, null);
        m_session.type("1_1", "Ann Lee");
        m_session.next();
        // This Next leaves Site and reopens the form in a new activity, as
        // reloadOnChangeReopensFormWithValues shows. Views read after it belong to the new
        // activity.
        m_session.next();
        assertEquals("Condition", m_session.title());
        assertEquals(View.GONE, m_session.view("1_11").getVisibility());
        // Answering No in 1_9 shows 1_11. It also makes Hazards the next page, where fillIn101
        // without this answer reaches Evidence.
        m_session.view("1_9").findViewById(R.id.checkbox_no).performClick();
        assertEquals(View.VISIBLE, m_session.view("1_11").getVisibility());
        m_session.next();
        assertEquals("Hazards", m_session.title());
    }

    @Test
    public void navigationRuleFollowsValue() throws Exception {
        // nextNavCommands "5_3;5_1;Short": when 5_1 holds "Short", Next goes to page 5_3 and skips
        // "Long way".
        m_session = FormSession.start("<?xml version=\"1.0\"?><Form id=\"150\" title=\"Route\"><Section>"
            + "<Page templateId=\"5\" id=\"1\" title=\"Start\" nextNavCommands=\"5_3;5_1;Short\">"
            + "<Field type=\"Text\" templateId=\"5\" id=\"1\" prompt=\"Route\"/></Page>"
            + "<Page templateId=\"5\" id=\"2\" title=\"Long way\"><Field type=\"Text\" templateId=\"5\" id=\"2\" prompt=\"Stop\"/></Page>"
            + "<Page templateId=\"5\" id=\"3\" title=\"End\"><Field type=\"Text\" templateId=\"5\" id=\"3\" prompt=\"Note\"/></Page>"
            + "</Section></Form>");
        m_session.open(150, null);
        m_session.type("5_1", "Short");
        m_session.next();
        assertEquals("End", m_session.title());
    }

    /** Fills 101 in as far as its last page, Evidence (through the reload of the Site page). */
    private void fillIn101() throws Exception {
        m_session.open(101, null);
        m_session.type("1_1", "Ann Lee");
        m_session.next();
        m_session.next();
        // With 1_9 untouched, the third Next lands on Evidence rather than Hazards.
        m_session.next();
        assertEquals("Evidence", m_session.title());
    }

    @Test
    public void verifyAndSubmitSendsRecord() throws Exception {
        m_session = FormSession.start();
        fillIn101();
        assertEquals("Verify", nextLabel());
        m_session.next();
        // The verify screen lists each prompt with its value on the next line.
        assertTrue(m_session.shownText().contains("Inspector\nAnn Lee\n"));
        m_session.submit();
        assertTrue(m_session.menuRow("Outbox (1)") > 0);
        // A submitted record must not leave a draft behind.
        assertNull(drafts().getBundle("101"));
        // The record holds the field with id before templateId, as the server message is matched
        // here.
        assertTrue(m_session.lastRecord().contains("<Field id=\"1\" templateId=\"1\"><Value>Ann Lee</Value></Field>"));
    }

    @Test
    public void backFromVerifyOfOnePageFormReturnsToPage() throws Exception {
        m_session = FormSession.start();
        m_session.open(110, null);
        m_session.type("10_1", "Dock 4");
        m_session.next();
        // On a one-page form the first Next already opens verify. The second Next raises a dialog
        // that is answered No.
        m_session.next();
        m_session.button(AlertDialog.BUTTON_NEGATIVE);
        // Back from verify must return to the single page, Site Log, not leave the form.
        m_session.back();
        assertEquals("Site Log", m_session.title());
    }

    @Test
    public void exitAsksToSave() throws Exception {
        m_session = FormSession.start();
        m_session.open(101, null);
        m_session.type("1_1", "Ann Lee");
        // The back key raises the save prompt. The neutral answer must keep the activity open.
        m_session.activity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        m_session.button(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(m_session.activity().isFinishing());
        shadowOf(m_session.activity()).clickMenuItem(FormActivity.FORM_EXIT_MENU_ITEM);
        m_session.button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(m_session.activity().isFinishing());
        // Draft values are kept under "field_value_" plus the field key, here field_value_1_1.
        assertEquals("Ann Lee", draft("101").getString("field_value_1_1"));
    }

    @Test
    public void exitNoClearsDraft() throws Exception {
        m_session = FormSession.start();
        leaveDraftOf101(AlertDialog.BUTTON_POSITIVE);
        m_session.open(101, true);
        m_session.back();
        // No on a form opened from a draft deletes that draft.
        m_session.button(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(m_session.activity().isFinishing());
        assertNull(drafts().getBundle("101"));
    }

    @Test
    public void autosaveKeepsDraftWhileFillingIn() throws Exception {
        m_session = FormSession.start();
        m_session.open(101, null);
        m_session.type("1_1", "Ann Lee");
        m_session.next();
        // Picks the second row of list 1_5, whose value is "S2".
        shadowOf((ListView) m_session.view("1_5").findViewById(R.id.list_view)).performItemClick(1);
        // The autosave writes later, so the draft is polled until it holds the new value.
        StandIn.idleUntil(() -> "S2".equals(draft("101").getString("field_value_1_5")));
    }

    @Test
    public void reloadOnChangeReopensFormWithValues() throws Exception {
        m_session = FormSession.start();
        m_session.open(101, null);
        // Kept because m_session.activity() follows the new activity after the reload.
        FormActivity first = m_session.activity();
        m_session.type("1_1", "Ann Lee");
        m_session.next();
        m_session.next();
        // The second Next finishes the first activity. The new one shows Condition and keeps the
        // values typed and defaulted before.
        assertTrue(first.isFinishing());
        assertEquals("Condition", m_session.title());
        assertEquals("Ann Lee", m_session.field("1_1").getValueDisplay());
        assertEquals("S1", m_session.field("1_5").getValueDisplay());
    }

    @Test
    public void containerFormSubmitsContainedFormAsOneRecord() throws Exception {
        m_session = FormSession.start();
        m_session.open(110, null);
        // The "&" checks that the record escapes it as &amp; (see the assertion below).
        m_session.type("10_1", "Dock 4 & 5");
        View page = ((AndroidAirMobilityFieldGroup) m_session.activity().getForm().getGroup(0)).getView();
        ((Spinner) page.findViewById(R.id.add_form_spinner)).setSelection(1);
        page.findViewById(R.id.add_form_button).performClick();
        // Adding the form runs through the main looper, so the looper is idled before the
        // contained form is read.
        ShadowLooper.idleMainLooper();
        AirMobilityForm contained = m_session.activity().getForm().getGroup(0).getIncludedForm();
        View hazard = ((AndroidAirMobilityField) contained.getFieldByKey("22_1")).getView();
        // The contained form's fields are laid out inside the container page, not on a page of
        // their own.
        assertEquals(page.findViewById(R.id.contained_form_inner_layout), hazard.getParent());
        ((EditText) hazard.findViewById(R.id.edit_text)).setText("Loose cable");
        m_session.next();
        assertTrue(m_session.shownText().contains("Location\nDock 4 & 5\n"));
        assertTrue(m_session.shownText().contains("Hazard\nLoose cable\n"));
        m_session.submit();
        String sRecord = m_session.lastRecord();
        assertTrue(sRecord.contains("<Field id=\"1\" templateId=\"10\"><Value>Dock 4 &amp; 5</Value></Field>"));
        assertTrue(sRecord.contains("<Field id=\"1\" templateId=\"22\"><Value>Loose cable</Value></Field>"));
        // the next record of the container starts without it
        m_session.open(110, null);
        // Once submitted, the contained form does not carry over to the next record.
        assertNull(m_session.activity().getForm().getGroup(0).getIncludedForm());
    }

    @Test
    public void containerVerifyRefusesEmptyRequiredField() throws Exception {
        m_session = FormSession.start();
        m_session.open(110, null);
        View page = ((AndroidAirMobilityFieldGroup) m_session.activity().getForm().getGroup(0)).getView();
        // The spinner is left at its first position. The empty required Location (10_1) must still
        // stop Verify.
        page.findViewById(R.id.add_form_button).performClick();
        ShadowLooper.idleMainLooper();
        m_session.next();
        assertEquals("\"Location\" is a required field.", dialogMessage());
        assertEquals("Site Log", m_session.title());
    }

    @Test
    public void containerWithoutContainedFormsIgnoresAddForm() throws Exception {
        // A container whose form lists no contained forms: Add must do nothing and the page must
        // stay.
        m_session = FormSession.start("<?xml version=\"1.0\"?><Form id=\"161\" title=\"Yard Log\" isContainer=\"true\"><Section>"
            + "<Page templateId=\"7\" id=\"1\" title=\"Location\"><Field type=\"Text\" templateId=\"7\" id=\"1\" prompt=\"Location\"/></Page>"
            + "</Section></Form>");
        m_session.open(161, null);
        View page = ((AndroidAirMobilityFieldGroup) m_session.activity().getForm().getGroup(0)).getView();
        page.findViewById(R.id.add_form_button).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(m_session.activity().getForm().getGroup(0).getIncludedForm());
        assertEquals("Yard Log", m_session.title());
    }

    @Test
    public void repeatingSequencePagesSkippedInFlow() throws Exception {
        m_session = FormSession.start(EXTRAS_FORM);
        m_session.open(160, null);
        // Page 6_2 is reached only through the list's Add, so the flow skips it and the first page
        // is the last one.
        assertEquals("Verify", nextLabel());
        m_session.next();
        assertEquals("Verify Data", m_session.title());
    }

    @Test
    public void repeatingSequenceAddsItemToSubmission() throws Exception {
        m_session = FormSession.start(EXTRAS_FORM);
        m_session.open(160, null);
        m_session.view("6_2").findViewById(R.id.am_rs_add_button).performClick();
        // The Add entry opens in a dialog shown through the main looper.
        ShadowLooper.idleMainLooper();
        m_session.type("6_3", "Ladder");
        ShadowDialog.getLatestDialog().findViewById(R.id.save_button).performClick();
        ShadowLooper.idleMainLooper();
        Spinner list = (Spinner) m_session.view("6_2").findViewById(R.id.am_stacked_list_spinner);
        // Row 1 shows the new item by the mask {6_3}, that is, by its Item name.
        assertEquals("Ladder", list.getAdapter().getItem(1));
        // the entry's fields marked the form for the autosave, which keeps the new item
        StandIn.idleUntil(() -> String.valueOf(draft("160").getSerializable("field_rs_data_6_2")).contains("maxItemId=1"));
        m_session.next();
        m_session.submit();
        // A new item is sent with command "add" and the itemId it got in the draft.
        assertTrue(m_session.lastRecord().contains("<RepeatingSequence><Item command=\"add\" itemId=\"1\">"
            + "<Field id=\"3\" templateId=\"6\"><Value>Ladder</Value></Field></Item></RepeatingSequence>"));
    }

    @Test
    public void formSurvivesRestartOfActivity() throws Exception {
        m_session = FormSession.start();
        m_session.open(101, null);
        m_session.type("1_1", "Ann Lee");
        m_session.next();
        // The recreated activity must come back on the same page with the typed values.
        m_session.controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals("Site", m_session.title());
        assertEquals("Ann Lee", m_session.field("1_1").getValueDisplay());
    }

    @Test
    public void restoredActivityLoadsFormNotCached() throws Exception {
        m_session = FormSession.start();
        m_session.open(101, null);
        m_session.type("1_1", "Ann Lee");
        m_session.next();
        // as after the process was ended while the form was open
        m_session.activity().getForm().endSaveDataTimer();
        m_session.app.getAmApplication().getFormCollection().getIndexById(101).setForm(null);
        m_session.controller.recreate();
        // The recreated activity loads the form again without waiting on the UI thread, so the
        // test polls until a page is current.
        StandIn.idleUntil(() -> m_session.activity().getForm() != null && m_session.activity().getForm().getCurrentGroupIndex() >= 0);
        assertEquals("Site", m_session.title());
        assertEquals("Ann Lee", m_session.field("1_1").getValueDisplay());
    }

    @Test
    public void restoredActivityOfFormNotCachedTakesTagRead() throws Exception {
        // NFC is reported present and enabled before the session starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        m_session = FormSession.start();
        m_session.open(102, null);
        m_session.view("2_4").findViewById(R.id.read_button).performClick();
        Intent read = shadowOf(m_session.activity()).getNextStartedActivity();
        // as after the process was ended while the tag reader was open
        m_session.activity().getForm().endSaveDataTimer();
        m_session.app.getAmApplication().getFormCollection().getIndexById(102).setForm(null);
        m_session.controller.recreate();
        StandIn.idleUntil(() -> m_session.activity().getForm() != null && m_session.activity().getForm().getCurrentGroupIndex() >= 0);
        // The reader gets the request intent that the read button of 2_4 started.
        ActivityController<ReadNfcActivity> reader = Robolectric.buildActivity(ReadNfcActivity.class, read).setup();
        reader.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
            new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", "Dock 7"))}));
        // The reader's result goes to the recreated activity, which must put "Dock 7" into the
        // form it loaded again.
        shadowOf(m_session.activity()).receiveResult(read, shadowOf(reader.get()).getResultCode(), null);
        assertEquals("Dock 7", m_session.field("2_4").getValueDisplay());
    }

    @Test
    public void backAfterLoadErrorLeavesActivity() throws Exception {
        m_session = FormSession.start();
        // Form 999 is not in the collection, so loading fails with the error dialog.
        Intent intent = new Intent(m_session.app, FormActivity.class).setData(Uri.parse("form://launch/999"));
        FormActivity activity = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        assertEquals("Error loading form.", dialogMessage());
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        // A down and an up are both sent, as from a real key press. Back must then finish the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reloadOfFormNotOpenShowsError() throws Exception {
        m_session = FormSession.start();
        // Form 102 is never opened in this session, so the reload has no form to reload and shows
        // Error. OK finishes.
        Intent intent = new Intent(m_session.app, ReloadFormActivity.class).putExtra("formId", 102L).putExtra("waitTitle", "Contacting Server");
        ReloadFormActivity reload = Robolectric.buildActivity(ReloadFormActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Error", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        m_session.button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(reload.isFinishing());
    }
}
