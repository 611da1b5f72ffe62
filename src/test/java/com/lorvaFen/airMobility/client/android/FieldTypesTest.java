package com.lorvaFen.airMobility.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.activity.FormActivity;
import com.lorvaFen.airMobility.client.android.storage.WhittledValuesStore;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The field types on a form page as FormActivity builds it: a value set as a user sets it, kept
 * across a restart of the activity, in the record that reaches the stand-in; then the rules they
 * rest on. Sample form 101 and the forms of src/test/resources/forms hold the types (sample 102
 * cannot be submitted: its empty "Extra items" list is required, and without a
 * repeatingSequenceValueMask an added item never shows in it; 187 holds 102's other pages).
 */
@RunWith(RobolectricTestRunner.class)
public class FieldTypesTest {
    private FormSession m_session;

    @After
    public void tearDown() {
        m_session.stop();
    }

    /** A form definition from src/test/resources/forms. */
    private static String form(String sName) throws Exception {
        try (InputStream in = FieldTypesTest.class.getResourceAsStream("/forms/" + sName)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Starts the session with the form of src/test/resources/forms and opens it at the page with the title. */
    private void openAt(String sForm, long iFormId, String sTitle) throws Exception {
        m_session = FormSession.start(form(sForm));
        m_session.open(iFormId, null);
        nextTo(sTitle);
    }

    /** Presses Next until the page with the title shows. */
    private void nextTo(String sTitle) throws Exception {
        // At most 8 presses, so a missing title fails on the assertion instead of looping forever.
        for (int iPage = 0; iPage < 8 && !m_session.title().equals(sTitle); iPage++) {
            m_session.next();
        }
        assertEquals(sTitle, m_session.title());
    }

    /** Next until the verify screen, then the record submitted to the stand-in. */
    private void submit() throws Exception {
        nextTo("Verify Data");
        m_session.submit();
    }

    /** The Value element of the field with the key templateId_fieldId in the last record. */
    private String value(String sKey) throws Exception {
        // the stand-in's file can be listed before it is written out
        StandIn.idleUntil(() -> m_session.lastRecord().endsWith("</AirMobilityClientMessage>"));
        String sRecord = m_session.lastRecord();
        String[] saIds = sKey.split("_");
        // The self-closing form is tried first. Otherwise "<Value/>" would match the second
        // branch, and its text would run on to the next field's "</Value>". DOTALL lets multi-line
        // values such as 1_10 match.
        Matcher matcher = Pattern.compile("<Value[^>]*/>|<Value[^>]*>.*?</Value>", Pattern.DOTALL).matcher(sRecord);
        // The search starts at the field's own element, so the first Value found is that field's.
        // For "37_5" it looks for id="5" templateId="37". If the field is absent, indexOf gives -1
        // and find throws IndexOutOfBoundsException.
        matcher.find(sRecord.indexOf("<Field id=\"" + saIds[1] + "\" templateId=\"" + saIds[0] + "\""));
        return matcher.group();
    }

    /** Restarts the form activity, as a rotation does. */
    private void restart() {
        // A recreate saves and restores the activity state, so values checked after it have
        // survived a restart.
        m_session.controller.recreate();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a row of the list view with the id in the field's view. */
    private void tap(String sKey, int iListId, int iRow) {
        shadowOf((ListView) m_session.view(sKey).findViewById(iListId)).performItemClick(iRow);
        // Runs the handlers the tap posted before anything is checked.
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item of the spinner with the id in the field's view. */
    private void pick(String sKey, int iSpinnerId, int iItem) {
        ((Spinner) m_session.view(sKey).findViewById(iSpinnerId)).setSelection(iItem);
        ShadowLooper.idleMainLooper();
    }

    /** The rows that the adapter of the list view or spinner with the id in the field's view offers. */
    private List<String> rows(String sKey, int iListId) {
        Adapter adapter = ((AdapterView<?>) m_session.view(sKey).findViewById(iListId)).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int iRow = 0; iRow < adapter.getCount(); iRow++) {
            rows.add(adapter.getItem(iRow).toString());
        }
        return rows;
    }

    private static void press(AlertDialog dialog, int iButton) {
        dialog.getButton(iButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Change, then the date in the date picker (and the time in the time picker that follows for a DateTime). */
    private void change(String sKey, int iYear, int iMonth, int iDay, int... iaTime) {
        m_session.view(sKey).findViewById(R.id.change_button).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months start at 0: MARCH is 2 and is shown as 03.
        datePicker.updateDate(iYear, iMonth, iDay);
        press(datePicker, AlertDialog.BUTTON_POSITIVE);
        if (iaTime.length > 0) {
            TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // 24-hour values: 14 and 5 become 14:05.
            timePicker.updateTime(iaTime[0], iaTime[1]);
            press(timePicker, AlertDialog.BUTTON_POSITIVE);
        }
    }

    private String shown(String sKey, int iTextId) {
        return ((TextView) m_session.view(sKey).findViewById(iTextId)).getText().toString();
    }

    @Test
    public void textDateAndNumericReachRecord() throws Exception {
        m_session = FormSession.start();
        m_session.open(101, null);
        m_session.type("1_1", "Ann Lee");
        change("1_2", 2024, Calendar.MARCH, 7);
        m_session.type("1_4", "12");
        restart();
        assertEquals("03/07/2024", shown("1_2", R.id.date_text));
        submit();
        assertEquals("<Value>Ann Lee</Value>", value("1_1"));
        // The page shows MM/dd/yyyy, while the record holds yyyy/MM/dd.
        assertEquals("<Value>2024/03/07</Value>", value("1_2"));
        assertEquals("<Value>12</Value>", value("1_4"));
    }

    @Test
    public void dateTimeAndGreenRedCheckboxReachRecord() throws Exception {
        openAt("181-entry.xml", 181, "Arrival");
        change("31_1", 2024, Calendar.MARCH, 7, 14, 5);
        m_session.view("31_2").findViewById(R.id.checkbox_no).performClick();
        restart();
        assertEquals("03/07/2024 14:05", shown("31_1", R.id.date_text));
        submit();
        // A DateTime in the record adds seconds and milliseconds, always zero here.
        assertEquals("<Value>2024/03/07 14:05:00.000</Value>", value("31_1"));
        assertEquals("<Value>No</Value>", value("31_2"));
    }

    @Test
    public void indexedListChoiceShowsItsDisplayTextAndQueryAnswer() throws Exception {
        m_session = FormSession.start();
        m_session.open(101, null);
        m_session.type("1_1", "Ann Lee");
        m_session.next();
        tap("1_5", R.id.list_view, 1);
        m_session.next();
        restart();
        assertTrue(FormSession.text(m_session.view("1_6")).contains("Warehouse, indoor"));
        shadowOf(m_session.activity()).clickMenuItem(FormActivity.FIRST_ADDITIONAL_ACTION_ITEM);
        // The query answer arrives later, hence the wait.
        StandIn.idleUntil(() -> FormSession.text(m_session.view("1_6")).contains("S2: no records received."));
        submit();
        assertEquals("<Value>S2</Value>", value("1_5"));
    }

    @Test
    public void indexedListWithInfoOffersShowInfo() throws Exception {
        m_session = FormSession.start();
        m_session.open(101, null);
        m_session.type("1_1", "Ann Lee");
        m_session.next();
        tap("1_5", R.id.list_view, 0);
        RoboMenu menu = new RoboMenu(m_session.activity());
        // A fresh menu prepared by the activity, so only items added for the current choice
        // appear.
        m_session.activity().onPrepareOptionsMenu(menu);
        assertEquals("Show Info", menu.getItem(0).getTitle().toString());
        m_session.activity().onOptionsItemSelected(menu.getItem(0));
        assertEquals("Gate code 1234", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void displayQueryWithoutKeyParameterShowsAnswer() throws Exception {
        openAt("189-plain.xml", 189, "Stock");
        shadowOf(m_session.activity()).clickMenuItem(FormActivity.FIRST_ADDITIONAL_ACTION_ITEM);
        StandIn.idleUntil(() -> FormSession.text(m_session.view("39_1")).contains("No key given."));
    }

    @Test
    public void checkboxYesNoAndLargeTextReachRecord() throws Exception {
        m_session = FormSession.start();
        m_session.open(101, null);
        m_session.type("1_1", "Ann Lee");
        nextTo("Condition");
        m_session.view("1_7").findViewById(R.id.checkbox).performClick();
        m_session.view("1_9").findViewById(R.id.checkbox_no).performClick();
        restart();
        nextTo("Hazards");
        EditText hazard = (EditText) m_session.view("1_10");
        // Large text has sentence caps and multiple lines. The NO_CAPS field below has only the
        // multi-line flag.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE, hazard.getInputType());
        hazard.setText("Loose cable\nby the door");
        nextTo("Follow-up");
        // format="NO_CAPS"
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, ((EditText) m_session.view("1_8")).getInputType());
        submit();
        assertEquals("<Value>Yes</Value>", value("1_7"));
        assertEquals("<Value>No</Value>", value("1_9"));
        assertEquals("<Value>Loose cable\nby the door</Value>", value("1_10"));
    }

    /** Also the choice set switch: the menu's choices follow the list's value. */
    @Test
    public void listAndMenuReachRecord() throws Exception {
        openAt("187-delivery.xml", 187, "Order");
        pick("37_1", R.id.am_stacked_list_spinner, 1);
        // Choosing item 1 of 37_1 switches 37_2 to these choices.
        assertEquals(Arrays.asList("Motorbike", "Van"), rows("37_2", R.id.am_stacked_list_spinner));
        pick("37_2", R.id.am_stacked_list_spinner, 0);
        restart();
        submit();
        assertEquals("<Value>Express</Value>", value("37_1"));
        assertEquals("<Value>Motorbike</Value>", value("37_2"));
    }

    @Test
    public void multiListReachesRecord() throws Exception {
        openAt("187-delivery.xml", 187, "Goods");
        tap("37_5", R.id.am_multi_choice_list_view, 0);
        tap("37_5", R.id.am_multi_choice_list_view, 1);
        restart();
        submit();
        // The ids go in listItemIds and the display texts in the element text, both joined by ';'.
        assertEquals("<Value listItemIds=\"10;11\">Boxes;Pallets</Value>", value("37_5"));
    }

    @Test
    public void requiredMultiListOfPlainChoicesKeepsTickedValues() throws Exception {
        openAt("189-plain.xml", 189, "Goods");
        tap("39_2", R.id.am_multi_choice_list_view, 0);
        tap("39_2", R.id.am_multi_choice_list_view, 2);
        restart();
        assertEquals("Boxes;Crates", m_session.field("39_2").getValueDisplay());
        submit();
        // Plain choices carry no ids, so listItemIds is empty but still written.
        assertEquals("<Value listItemIds=\"\">Boxes;Crates</Value>", value("39_2"));
    }

    @Test
    public void indexedMultiListAndTimeSheetReachRecord() throws Exception {
        openAt("187-delivery.xml", 187, "Condition");
        tap("37_6", R.id.am_multi_choice_list_view, 0);
        tap("37_6", R.id.am_multi_choice_list_view, 2);
        // 2000 and 2001 are ids of the time sheet's spinners. Item n gives 30 × n minutes here: 3
        // → 90 and 2 → 60, 150 in total, shown as 2:30.
        pick("37_7", 2000, 3);
        pick("37_7", 2001, 2);
        assertTrue(FormSession.text(m_session.view("37_7")).contains("Total Hours: 2:30"));
        restart();
        assertEquals("D1;D3", m_session.field("37_6").getValueDisplay());
        submit();
        assertEquals("<Value>D1;D3</Value>", value("37_6"));
        assertEquals("<Value><TimeSheet totalMinutes=\"150\"><Category id=\"1\" minutes=\"90\"/>"
            + "<Category id=\"2\" minutes=\"60\"/></TimeSheet></Value>", value("37_7"));
    }

    /** The categories and their total come back from a draft. */
    @Test
    public void timeSheetRestoredFromDraft() throws Exception {
        openAt("187-delivery.xml", 187, "Condition");
        pick("37_7", 2000, 4);
        shadowOf(m_session.activity()).clickMenuItem(FormActivity.FORM_EXIT_MENU_ITEM);
        // The positive button keeps a draft, which open(187, true) resumes.
        m_session.button(AlertDialog.BUTTON_POSITIVE);
        m_session.open(187, true);
        assertTrue(FormSession.text(m_session.view("37_7")).contains("Total Hours: 2:00"));
        submit();
        // Item 4 gives 120 minutes. An untouched category is still written, with 0 minutes.
        assertEquals("<Value><TimeSheet totalMinutes=\"120\"><Category id=\"1\" minutes=\"120\"/>"
            + "<Category id=\"2\" minutes=\"0\"/></TimeSheet></Value>", value("37_7"));
    }

    @Test
    public void contactListPhoneAndEmailReachRecord() throws Exception {
        openAt("187-delivery.xml", 187, "Receiver");
        ListView contacts = (ListView) m_session.view("37_8").findViewById(R.id.list_view);
        // The row view's own click handler, not the list's item click.
        contacts.getAdapter().getView(0, null, contacts).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(FormSession.text(notes.findViewById(R.id.note_history_layout)).contains("Signs at the side door."));
        ((EditText) notes.findViewById(R.id.note_text)).setText("Call ahead");
        press(notes, AlertDialog.BUTTON_POSITIVE);
        m_session.view("37_8").findViewById(R.id.add_contact_button).performClick();
        ShadowLooper.idleMainLooper();
        m_session.type("37_11", "Bob");
        m_session.type("37_12", "Ray");
        ShadowDialog.getLatestDialog().findViewById(R.id.save_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Ann Lee", "Bob Ray"), shownRows(contacts));
        m_session.type("37_9", "5550002222");
        m_session.type("37_10", "ann@example.com");
        restart();
        submit();
        // The added contact comes first, then the notes per contact, separated by newlines.
        assertEquals("<Value>Added contact: Bob Ray\nNotes for Ann Lee:\nCall ahead</Value>", value("37_8"));
        assertEquals("<Value>5550002222</Value>", value("37_9"));
        assertEquals("<Value>ann@example.com</Value>", value("37_10"));
    }

    /** The text of each row that the list view's adapter makes. */
    private static List<String> shownRows(ListView listView) {
        List<String> rows = new ArrayList<String>();
        for (int iRow = 0; iRow < listView.getAdapter().getCount(); iRow++) {
            rows.add(((TextView) listView.getAdapter().getView(iRow, null, listView)).getText().toString());
        }
        return rows;
    }

    @Test
    public void urlButtonOpensUrlAndCountsAsClicked() throws Exception {
        openAt("187-delivery.xml", 187, "Documents");
        m_session.view("37_14").findViewById(R.id.url_button).performClick();
        Intent intent = shadowOf(m_session.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/delivery-terms", intent.getDataString());
        restart();
        submit();
        assertEquals("<Value>Yes</Value>", value("37_14"));
    }

    /** Without an app that views the URL, the click shows an error and the form stays open. */
    @Test
    public void urlButtonWithoutViewerShowsError() throws Exception {
        openAt("187-delivery.xml", 187, "Documents");
        shadowOf(m_session.app).checkActivities(true);
        m_session.view("37_14").findViewById(R.id.url_button).performClick();
        shadowOf(m_session.app).checkActivities(false);
        assertEquals("Error", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals("Documents", m_session.title());
    }

    // The rules

    @Test
    public void eitherOrItemExcludesTheOtherItems() throws Exception {
        openAt("187-delivery.xml", 187, "Goods");
        tap("37_5", R.id.am_multi_choice_list_view, 0);
        tap("37_5", R.id.am_multi_choice_list_view, 3);
        // Item 3 is the either-or item. Ticking it leaves only its id 13, and ticking item 1
        // afterwards leaves only 11.
        assertEquals("13", m_session.field("37_5").getValueDisplay());
        tap("37_5", R.id.am_multi_choice_list_view, 1);
        assertEquals("11", m_session.field("37_5").getValueDisplay());
    }

    @Test
    public void checkboxShowsFieldOfItsPage() throws Exception {
        openAt("181-entry.xml", 181, "Arrival");
        m_session.view("31_3").findViewById(R.id.checkbox).performClick();
        assertEquals(View.VISIBLE, m_session.view("31_4").getVisibility());
        m_session.view("31_3").findViewById(R.id.checkbox).performClick();
        assertEquals(View.GONE, m_session.view("31_4").getVisibility());
    }

    /** A choice clears the fields of a lower clear level; a restart of the activity does not. */
    @Test
    public void indexedListChoiceClearsFieldsOfLowerClearLevel() throws Exception {
        openAt("188-clear.xml", 188, "Trip");
        m_session.type("38_1", "Gate 2");
        m_session.type("38_2", "Ann Lee");
        m_session.next();
        tap("38_3", R.id.list_view, 1);
        // Only the field of the lower clear level is cleared; 38_2 keeps its value.
        assertEquals("", m_session.field("38_1").getValueDisplay());
        assertEquals("Ann Lee", m_session.field("38_2").getValueDisplay());
        m_session.back();
        m_session.type("38_1", "Gate 3");
        m_session.next();
        restart();
        // Recreating the activity does not repeat the clearing, so the value typed afterwards
        // stays.
        assertEquals("Gate 3", m_session.field("38_1").getValueDisplay());
    }

    /** The choice clears a required green/red checkbox of a lower clear level to neither box ticked. */
    @Test
    public void indexedListChoiceClearsGreenRedCheckbox() throws Exception {
        openAt("188-clear.xml", 188, "Gate");
        m_session.view("38_4").findViewById(R.id.checkbox_yes).performClick();
        assertEquals("Yes", m_session.field("38_4").getValueDisplay());
        m_session.back();
        m_session.back();
        tap("38_3", R.id.list_view, 1);
        // Cleared means neither box ticked, not No.
        assertEquals("", m_session.field("38_4").getValueDisplay());
    }

    /** A search typed before the form was left does not narrow the list when the form is opened again. */
    @Test
    public void indexedListShowsAllChoicesWhenOpenedAgainAfterSearch() throws Exception {
        openAt("188-clear.xml", 188, "Depot");
        ((EditText) m_session.view("38_5").findViewById(R.id.inc_search_text)).setText("South");
        assertEquals(Arrays.asList("South depot"), rows("38_5", R.id.list_view));
        shadowOf(m_session.activity()).clickMenuItem(FormActivity.FORM_EXIT_MENU_ITEM);
        m_session.button(AlertDialog.BUTTON_NEGATIVE);
        m_session.open(188, null);
        nextTo("Depot");
        // The search text is not restored, so both depots show again.
        assertEquals(Arrays.asList("North depot", "South depot"), rows("38_5", R.id.list_view));
    }

    @Test
    public void mandatoryValuesCheckedOnEnteringPage() throws Exception {
        openAt("182-mandatory.xml", 182, "Crew");
        m_session.type("32_1", "One");
        m_session.next();
        // Boxes always, Crates only for a crew of "Two"
        assertEquals("10", m_session.field("32_2").getValueDisplay());
    }

    @Test
    public void indexedListWhittleModeDropsSubmittedValue() throws Exception {
        openAt("183-whittle.xml", 183, "Site");
        tap("33_1", R.id.list_view, 1);
        submit();
        // The store key is formId_templateId_fieldId: 183, 33, 1.
        assertEquals(Arrays.asList("S2"), new WhittledValuesStore(m_session.app).getWhittledValueList("183_33_1"));
        m_session.open(183, null);
        // The submitted S2 row is gone when the form is opened again.
        assertEquals(Arrays.asList("North yard", "Pump station"), rows("33_1", R.id.list_view));
    }

    /** Dropping the stored values of form 18 keeps those of form 183, whose key also starts with "18". */
    @Test
    public void whittledValuesRemovedForTheirFormOnly() throws Exception {
        openAt("183-whittle.xml", 183, "Site");
        tap("33_1", R.id.list_view, 1);
        submit();
        WhittledValuesStore store = new WhittledValuesStore(m_session.app);
        store.removeValuesForForm(18);
        // Removing form 18 must not touch keys starting "183_".
        assertEquals(Arrays.asList("S2"), store.getWhittledValueList("183_33_1"));
        store.removeValuesForForm(183);
        assertEquals(Arrays.asList(), store.getWhittledValueList("183_33_1"));
    }

    @Test
    public void indexedMultiListWhittleModeDropsEachSubmittedValue() throws Exception {
        openAt("183-whittle.xml", 183, "Rooms");
        tap("33_2", R.id.am_multi_choice_list_view, 0);
        tap("33_2", R.id.am_multi_choice_list_view, 2);
        submit();
        assertEquals(Arrays.asList("R1", "R3"), new WhittledValuesStore(m_session.app).getWhittledValueList("183_33_2"));
        m_session.open(183, null);
        nextTo("Rooms");
        assertEquals(Arrays.asList("Store"), rows("33_2", R.id.am_multi_choice_list_view));
    }

    @Test
    public void choiceSetSwitchAddsPermanentChoices() throws Exception {
        openAt("184-choice-sets.xml", 184, "Area");
        tap("34_1", R.id.list_view, 1);
        m_session.next();
        // The permanent "None found" choice is placed before the switched set's choices.
        assertEquals(Arrays.asList("None found", "Dented", "Rusted"), rows("34_2", R.id.am_multi_choice_list_view));
        tap("34_2", R.id.am_multi_choice_list_view, 0);
        submit();
        assertEquals("<Value>D0</Value>", value("34_2"));
    }

    @Test
    public void radioListValueSelectsXmlDisplay() throws Exception {
        openAt("185-display-xml.xml", 185, "Gate");
        tap("35_1", R.id.list_view, 1);
        m_session.next();
        assertTrue(FormSession.text(m_session.view("35_2")).contains("Straight past the warehouse"));
        submit();
        assertEquals("<Value>G2</Value>", value("35_1"));
    }

    @Test
    public void matchingValueFilterLeavesMatchAndAlwaysShown() throws Exception {
        openAt("186-filter.xml", 186, "Request");
        m_session.type("36_1", "Truck");
        m_session.next();
        // The matching choice and the always-shown one stay, in choice order.
        assertEquals(Arrays.asList("Van", "Truck"), rows("36_2", R.id.list_view));
        tap("36_2", R.id.list_view, 1);
        submit();
        assertEquals("<Value>Truck</Value>", value("36_2"));
    }

    /** The choices' appended texts are put in place row by row, also where two rows show the same text. */
    @Test
    public void listRowsStayInChoiceOrderWithRepeatedText() throws Exception {
        openAt("189-plain.xml", 189, "Goods");
        tap("39_2", R.id.am_multi_choice_list_view, 0);
        nextTo("Vehicle");
        // The appended text lands on the second row, not on the first row with the same text.
        assertEquals(Arrays.asList("Van", "Car (loaded)", "Van"), rows("39_3", R.id.list_view));
    }
}
