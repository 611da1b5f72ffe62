package com.lorvaFen.airMobility.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.lorvaFen.airMobility.client.android.activity.FormActivity;
import com.lorvaFen.airMobility.client.android.activity.MainActivity;
import com.lorvaFen.airMobility.client.android.activity.ReloadFormActivity;
import com.lorvaFen.airMobility.client.android.service.OutboxService;
import com.lorvaFen.airMobility.client.android.storage.IdStore;
import com.lorvaFen.airMobility.client.android.storage.OutboxStore;
import com.lorvaFen.airMobility.client.field.AirMobilityField;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Test support for a form session as the app runs it: the stand-in server, the main menu with the
 * forms it retrieved from there, and the FormActivity that the menu starts.
 */
public class FormSession {
    public final StandIn standIn;
    public final CustomApplication app;
    public MainActivity main;
    public ActivityController<FormActivity> controller;

    private FormSession(StandIn standIn) {
        this.standIn = standIn;
        // The Robolectric application for this test, cast to the app's own Application class.
        this.app = (CustomApplication) RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in (serving also the given extra form definitions), gives the app a device ID and opens the main menu once it lists the retrieved forms. */
    public static FormSession start(String... extraForms) throws Exception {
        FormSession session = new FormSession(StandIn.start());
        for (int iForm = 0; iForm < extraForms.length; iForm++) {
            Files.write(new File(session.standIn.folder, "forms/extra-" + iForm + ".xml").toPath(),
                extraForms[iForm].getBytes(StandardCharsets.UTF_8));
        }
        // The ID is set both in the store and in the running application, before the main menu is
        // built.
        new IdStore(session.app).setId("5551234567");
        session.app.getAmApplication().setClientIdentifier("5551234567");
        session.main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Outbox row is taken as the sign that the menu has been filled.
        StandIn.idleUntil(() -> session.menuRow("Outbox") > 0);
        return session;
    }

    /** The main menu row whose label starts with the text, or -1. */
    public int menuRow(String sLabel) {
        ListView menu = (ListView) main.findViewById(android.R.id.list);
        // The result is -1 while the list view is absent.
        for (int iRow = 0; menu != null && iRow < menu.getCount(); iRow++) {
            // This is a prefix match and the first matching row wins. A label that is a prefix of
            // an earlier row's label finds that earlier row.
            if (((String) menu.getItemAtPosition(iRow)).startsWith(sLabel)) {
                return iRow;
            }
        }
        return -1;
    }

    /** Clicks the form's row in the main menu, answers "Saved Data" with restore (null when no question is expected) and runs the FormActivity that the menu starts until it shows a page. */
    public FormActivity open(long iFormId, Boolean restore) throws Exception {
        String sTitle = app.getAmApplication().getFormCollection().getIndexById(iFormId).getTitle();
        ListView menu = (ListView) main.findViewById(android.R.id.list);
        shadowOf(menu).performItemClick(menuRow(sTitle));
        if (restore != null) {
            // true answers with the positive button (restore), false with the negative one.
            button(restore ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        }
        return follow();
    }

    /** Runs the activity started last (a ReloadFormActivity, then the FormActivity it starts) until the form shows a page. */
    private FormActivity follow() throws Exception {
        // get, not peek, takes the intent off the queue, so a later call sees the activity started
        // after it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent.getComponent().getClassName().equals(ReloadFormActivity.class.getName())) {
            Robolectric.buildActivity(ReloadFormActivity.class, intent).setup();
            // ReloadFormActivity starts FormActivity from work posted to the main looper, so the
            // looper runs until that start is seen.
            StandIn.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            intent = shadowOf(app).getNextStartedActivity();
        }
        controller = Robolectric.buildActivity(FormActivity.class, intent).setup();
        // A current group index of 0 or more means a page is shown.
        StandIn.idleUntil(() -> activity().getForm() != null && activity().getForm().getCurrentGroupIndex() >= 0);
        return activity();
    }

    /** The FormActivity of the session. */
    public FormActivity activity() {
        return controller.get();
    }

    /** The form's field with the key templateId_fieldId. */
    public AirMobilityField field(String sKey) {
        return activity().getForm().getFieldByKey(sKey);
    }

    /** The view of the field with the key, as its page shows it. */
    public View view(String sKey) {
        return ((AndroidAirMobilityField) field(sKey)).getView();
    }

    /** Types the text into the edit box (R.id.edit_text) of a text-like field. */
    public void type(String sKey, String sText) {
        ((EditText) view(sKey).findViewById(R.id.edit_text)).setText(sText);
    }

    /** The title of the page shown. */
    public String title() {
        return ((TextView) activity().findViewById(R.id.group_title_text)).getText().toString();
    }

    /** All text that the view and its children show, one piece a line. */
    public static String text(View view) {
        StringBuilder sb = new StringBuilder();
        // Views that are INVISIBLE or GONE add nothing, and neither do their children. Subclasses
        // of TextView such as buttons and edit boxes count as one piece of text.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int iChild = 0; iChild < ((ViewGroup) view).getChildCount(); iChild++) {
                sb.append(text(((ViewGroup) view).getChildAt(iChild)));
            }
        }
        return sb.toString();
    }

    /** The text of the page (or verify screen) shown. */
    public String shownText() {
        // The current child of the animator is either the page or the verify screen.
        return text(((ViewAnimator) activity().findViewById(R.id.form_view_container)).getCurrentView());
    }

    /** Presses the form screen's Next button (labelled Next, Verify or Submit) and follows a reload it starts. */
    public void next() throws Exception {
        activity().findViewById(R.id.form_screen_next_button).performClick();
        ShadowLooper.idleMainLooper();
        // peek leaves the intent queued for follow() to take.
        Intent started = shadowOf(app).peekNextStartedActivity();
        if (started != null && started.getComponent().getClassName().equals(ReloadFormActivity.class.getName())) {
            follow();
        }
    }

    /** Presses the form screen's Back button. */
    public void back() {
        activity().findViewById(R.id.form_screen_back_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, _NEGATIVE, _NEUTRAL) of the dialog shown last. */
    public void button(int iButton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(iButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** On the verify screen: Submit and Yes, then, once the record is queued, a manual OutboxService run that sends it to the stand-in. */
    public void submit() throws Exception {
        OutboxStore outbox = new OutboxStore(app);
        // The count before submitting, so the wait below looks for one more queued record.
        int iQueued = outbox.size();
        next();
        button(AlertDialog.BUTTON_POSITIVE);
        // Both conditions must hold: the record is queued and the form has closed.
        StandIn.idleUntil(() -> outbox.size() > iQueued && activity().isFinishing());
        // The baseline is taken before sending, so any new file in received counts as the sent
        // record.
        int iRecords = standIn.records().length;
        Intent intent = new Intent(app, OutboxService.class).putExtra("manual", true);
        // Flags 0 and start ID 1, as the system would start the service once. The "manual" extra
        // marks the run as requested by hand.
        Robolectric.buildService(OutboxService.class, intent).create().startCommand(0, 1);
        StandIn.idleUntil(() -> standIn.records().length > iRecords);
    }

    /** The XML of the last record that the stand-in kept. */
    public String lastRecord() throws Exception {
        File[] records = standIn.records();
        // Files sort by path name, and the last in that order is returned. There must be at least
        // one record.
        Arrays.sort(records);
        return new String(Files.readAllBytes(records[records.length - 1].toPath()), StandardCharsets.UTF_8);
    }

    /** Stops the autosave of the form left open and the stand-in. */
    public void stop() {
        // controller is null until a form is opened. Stopping the autosave timer keeps it from
        // running after the session ends.
        if (controller != null && activity().getForm() != null) {
            activity().getForm().endSaveDataTimer();
        }
        standIn.stop();
    }
}
