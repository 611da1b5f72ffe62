package com.lorvaFen.airMobility.client.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.CustomApplication;
import com.lorvaFen.airMobility.client.android.R;
import com.lorvaFen.airMobility.client.android.StandIn;
import com.lorvaFen.airMobility.client.android.service.EmergencyAlertService;
import com.lorvaFen.airMobility.client.android.service.LocationService;
import com.lorvaFen.airMobility.client.android.service.OutboxService;
import com.lorvaFen.airMobility.client.android.storage.ConfigValuesStore;
import com.lorvaFen.airMobility.client.android.storage.GuidStore;
import com.lorvaFen.airMobility.client.android.storage.IdStore;
import com.lorvaFen.airMobility.client.android.storage.OutboxItem;
import com.lorvaFen.airMobility.client.android.storage.OutboxStore;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The jobs of the main menu, each from the start of MainActivity against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Ten digits, not starting with 0, as the ID dialog demands. About shows it as 555-123-4567.
     */
    private static final String ID = "5551234567";
    /**
     * The menu with the forms the server authorizes. Outbox carries no count while it is empty.
     */
    private static final List<String> MAIN_ROWS =
        Arrays.asList("Site Inspection", "Delivery", "Site Log", "Outbox", "Refresh Forms", "About", "More");

    private CustomApplication m_app;
    private AndroidAirMobilityApplication m_amApp;
    private StandIn m_standIn;

    @Before
    public void setUp() throws Exception {
        m_app = (CustomApplication) RuntimeEnvironment.getApplication();
        m_amApp = m_app.getAmApplication();
        // Each test gets its own server, stopped in tearDown.
        m_standIn = StandIn.start();
    }

    @After
    public void tearDown() {
        m_standIn.stop();
    }

    /** Starts MainActivity as the launcher does, with the ID already stored, and waits for the forms. */
    private ActivityController<MainActivity> startWithId() throws Exception {
        // Keeping the ID in both the store and the app lets MainActivity start without the ID
        // dialog.
        new IdStore(m_app).setId(ID);
        m_amApp.setClientIdentifier(ID);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForRetrieval();
        return controller;
    }

    private static void waitForRetrieval() throws Exception {
        StandIn.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Retrieval shows a ProgressDialog, and it is done when none is showing. This also
                // passes at once if no progress dialog has been shown yet.
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog instanceof ProgressDialog && dialog.isShowing()) return false;
                }
                return true;
            }
        });
    }

    private static List<String> rows(Activity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        List<String> rows = new ArrayList<String>();
        // Each row item must be a String, or the cast fails.
        for (int iRow = 0; iRow < adapter.getCount(); iRow++) rows.add((String) adapter.getItem(iRow));
        return rows;
    }

    private static void click(Activity activity, String sRow) {
        ListView listView = (ListView) activity.findViewById(android.R.id.list);
        int iRow = rows(activity).indexOf(sRow);
        // A missing row fails with the rows listed in the message.
        assertTrue(sRow + " in " + rows(activity), iRow >= 0);
        listView.performItemClick(null, iRow, iRow);
    }

    private static Dialog typeId(String sId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_id)).setText(sId);
        ((Button) dialog.findViewById(R.id.id_edit_left_button)).performClick();
        return dialog;
    }

    private static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message() {
        return shadowOf(latestAlert()).getMessage().toString();
    }

    /** Queues a record in the outbox, as a form submission does. */
    private void queueRecord() {
        OutboxItem item = new OutboxItem();
        // The record goes to the server URL with command=submitFormData and deviceId=ID, as a
        // submission does.
        String sUrl = StringUtils.addURLParameter(m_standIn.url, "command", "submitFormData");
        item.setUrl(StringUtils.addURLParameter(sUrl, "deviceId", ID));
        item.setSubmissionXml("<?xml version=\"1.0\"?><AirMobilityClientMessage><DataSubmission formId=\"102\">"
            + "<Field templateId=\"2\" id=\"1\"><Value>Pickup</Value></Field></DataSubmission></AirMobilityClientMessage>");
        item.setStartTime(System.currentTimeMillis());
        item.setEndTime(System.currentTimeMillis());
        new OutboxStore(m_app).addItem(item);
    }

    private Intent startedService(Class<?> serviceClass) {
        for (Intent intent : shadowOf(m_app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) return intent;
        }
        // Callers use the intent without a null check, so a service that was not started fails the
        // test there.
        return null;
    }

    @Test
    public void applicationFromManifestCreatesAppWithConfigStrings() {
        assertNotNull(m_amApp);
        // These values come from the application the manifest names, before any server reply.
        assertEquals("Android", m_amApp.getConfigValues().getValue("deviceManufacturer"));
        assertEquals("Medium", m_amApp.getConfigValues().getValue("photoSize"));
        assertEquals("1.0", m_amApp.getClientVersion());
    }

    @Test
    public void firstStartAsksForIdKeepsItAndRetrievesForms() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = typeId(ID);
        assertEquals("Enter ID", ((Button) dialog.findViewById(R.id.id_edit_left_button)).getText().toString());
        waitForRetrieval();

        assertEquals(ID, new IdStore(m_app).getId());
        assertNotNull(m_amApp.getGuid());
        // The GUID in the app must match the one kept in GuidStore.
        assertEquals(new GuidStore(m_app).getGuid(), m_amApp.getGuid());
        assertEquals(MAIN_ROWS, rows(activity));
    }

    @Test
    public void invalidIdIsRefused() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Ten digits but starting with 0, so the ID is refused and nothing is stored.
        typeId("0551234567");

        assertEquals("Error", shadowOf(latestAlert()).getTitle().toString());
        assertEquals("Invlaid ID value. Must be a 10 digit numeric value that does not begin with 0.", message());
        assertNull(new IdStore(m_app).getId());
    }

    @Test
    public void demoIdIsTakenWithoutDialog() throws Exception {
        // A demo ID with defaultToDemoId true is stored without showing the ID dialog.
        m_amApp.getConfigValues().setValue("demoId", "5550000000");
        m_amApp.getConfigValues().setValue("defaultToDemoId", "true");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForRetrieval();

        assertNull(shadowOf(activity).getLastShownDialogId());
        assertEquals("5550000000", new IdStore(m_app).getId());
        assertEquals(MAIN_ROWS, rows(activity));
    }

    @Test
    public void refreshFormsListsWhatServerAuthorizesAndKeepsItsConfig() throws Exception {
        MainActivity activity = startWithId().get();
        assertEquals(new GuidStore(m_app).getGuid(), m_amApp.getGuid());
        // With 102-delivery.xml gone from the server's folder, the refresh drops Delivery from the
        // menu.
        assertTrue(new File(m_standIn.folder, "forms/102-delivery.xml").delete());

        click(activity, "Refresh Forms");
        waitForRetrieval();

        // The hidden emergency alert form is stored but not listed.
        assertEquals(Arrays.asList("Site Inspection", "Site Log", "Outbox", "Refresh Forms", "About", "More"), rows(activity));
        // The refresh stores the custom query config in both the store and the app.
        assertEquals("Records Received", new ConfigValuesStore(m_app).getValue("customQueryTitle"));
        assertEquals("recordLog", m_amApp.getConfigValues().getValue("customQueryCommand"));
    }

    @Test
    public void serverErrorOnRefreshIsShown() throws Exception {
        MainActivity activity = startWithId().get();
        // With the server stopped, the refresh fails. The menu keeps the forms from the last
        // download.
        m_standIn.stop();

        click(activity, "Refresh Forms");
        waitForRetrieval();

        assertEquals("Error", shadowOf(latestAlert()).getTitle().toString());
        assertEquals("Unable to connect to the server at this time. You may continue to work out of coverage"
            + " using form data from your last download.", message());
        assertEquals(MAIN_ROWS, rows(activity));
    }

    @Test
    public void aboutShowsWelcomeVersionIdModelAndOs() throws Exception {
        MainActivity activity = startWithId().get();
        // "|" in welcomeText becomes a line break, so "Welcome|to AIRmobility" shows on two lines.
        m_amApp.getConfigValues().setValue("welcomeText", "Welcome|to AIRmobility");

        click(activity, "About");

        assertEquals("Welcome\nto AIRmobility\nVersion: 1.0\nID: 555-123-4567\nModel: " + Build.MODEL
            + "\nOS Version: " + Build.VERSION.RELEASE, message());
    }

    @Test
    public void outboxCountsSubmitsNowThroughServiceAndShowsStatus() throws Exception {
        // manualSubmissions gives the Outbox dialog "Submit Records Now". The record is queued
        // before start so the row reads "Outbox (1)".
        m_amApp.getConfigValues().setValue("manualSubmissions", "true");
        queueRecord();
        final MainActivity activity = startWithId().get();
        assertTrue(rows(activity).contains("Outbox (1)"));

        click(activity, "Outbox (1)");
        assertEquals("Submit Records Now", shadowOf(latestAlert()).getItems()[0].toString());
        shadowOf(latestAlert()).clickOnItem(0);
        Intent intent = startedService(OutboxService.class);
        assertTrue(intent.getBooleanExtra("manual", false));
        // The started service is run by hand from the intent MainActivity sent.
        Robolectric.buildService(OutboxService.class, intent).create().startCommand(0, 0);
        StandIn.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The row loses its count once the outbox is empty again.
                return rows(activity).contains("Outbox");
            }
        });

        assertEquals(1, m_standIn.records().length);
        click(activity, "Outbox");
        assertTrue(message().startsWith("Your outbox is empty."));
        assertTrue(message().contains("Outbox message submitted to server successfully."));
    }

    @Test
    public void moreShowsItsRowsAndReturnGoesBack() throws Exception {
        MainActivity activity = startWithId().get();

        click(activity, "More");
        assertEquals(Arrays.asList("Edit ID Number", "Update Application", "View Documents", "GPS Log", "Options", "Return"),
            rows(activity));
        click(activity, "Return");
        assertEquals(MAIN_ROWS, rows(activity));
    }

    @Test
    public void editIdChangesIdResetsStoresAndRetrievesAgain() throws Exception {
        MainActivity activity = startWithId().get();
        String sOldGuid = m_amApp.getGuid();
        queueRecord();

        click(activity, "More");
        click(activity, "Edit ID Number");
        // Changing the ID empties the outbox and makes a new GUID before the forms are retrieved
        // again.
        Dialog dialog = typeId("5559876543");
        assertEquals("Change ID", ((Button) dialog.findViewById(R.id.id_edit_left_button)).getText().toString());
        waitForRetrieval();

        assertEquals("5559876543", new IdStore(m_app).getId());
        assertEquals(0, new OutboxStore(m_app).size());
        assertFalse(sOldGuid.equals(m_amApp.getGuid()));
        assertEquals(new GuidStore(m_app).getGuid(), m_amApp.getGuid());
        assertEquals(MAIN_ROWS, rows(activity));
    }

    @Test
    public void videoLibraryPicksAVideoAndPlaysIt() throws Exception {
        // This config value becomes the label of a row under More.
        m_amApp.getConfigValues().setValue("videoLibraryCommand", "Training Videos");
        MainActivity activity = startWithId().get();

        click(activity, "More");
        click(activity, "Training Videos");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());
        Uri video = Uri.parse("content://media/external/video/media/7");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));

        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(video, play.getData());
        assertEquals("video/*", play.getType());
    }

    @Test
    public void customQueryShowsTheServersDisplayReply() throws Exception {
        startWithId();
        // A record the server has received, which its query lists.
        HttpURLConnection connection = (HttpURLConnection) new URL(m_standIn.url + "?command=submitFormData").openConnection();
        connection.setDoOutput(true);
        OutputStream os = connection.getOutputStream();
        os.write("<AirMobilityClientMessage><DataSubmission formId=\"102\"/></AirMobilityClientMessage>"
            .getBytes(StandardCharsets.UTF_8));
        os.close();
        assertEquals(200, connection.getResponseCode());

        // The query's title and command came with the first forms: the next start shows the row.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForRetrieval();
        click(activity, "More");
        click(activity, "Records Received");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomQueryActivity.class.getName(), intent.getComponent().getClassName());
        final CustomQueryActivity query = Robolectric.buildActivity(CustomQueryActivity.class, intent).setup().get();
        final LinearLayout layout = (LinearLayout) query.findViewById(R.id.xml_layout);
        StandIn.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return layout.getChildCount() > 0;
            }
        });

        // The view id is spelled cutsom_query_title as it stands.
        assertEquals("Records Received", ((TextView) query.findViewById(R.id.cutsom_query_title)).getText().toString());
        assertEquals("Records received: 1", ((TextView) layout.getChildAt(0)).getText().toString());
        assertFalse(layout.getChildAt(1) instanceof TextView);
        assertTrue(((TextView) layout.getChildAt(2)).getText().toString().endsWith(" Delivery"));
    }

    @Test
    public void updateApplicationOpensUpdateUrlWithClientVersion() throws Exception {
        // The client version is appended as a parameter: ".../update?clientVersion=1.0".
        m_amApp.getConfigValues().setValue("applicationUpdateUrl", "http://127.0.0.1:8085/update");
        MainActivity activity = startWithId().get();

        click(activity, "More");
        click(activity, "Update Application");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:8085/update?clientVersion=1.0", intent.getDataString());
    }

    @Test
    public void viewDocumentsListsTheFolderAndOpensAFile() throws Exception {
        // External storage is mounted before start so the document folder can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = startWithId().get();
        File document = new File(AndroidAirMobilityApplication.getAmFileDirectory(false), "manual.pdf");
        assertTrue(document.createNewFile());

        click(activity, "More");
        click(activity, "View Documents");
        ViewDocumentsActivity documents =
            Robolectric.buildActivity(ViewDocumentsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("manual.pdf", documents.getListAdapter().getItem(0));
        documents.getListView().performItemClick(null, 0, 0);

        Intent intent = shadowOf(documents).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(document), intent.getData());
        // The type follows from the file's .pdf extension.
        assertEquals("application/pdf", intent.getType());
    }

    @Test
    public void gpsLogShowsWhatLocationServiceLogged() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(44.5);
        location.setLongitude(-93.25);
        location.setTime(System.currentTimeMillis());
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        service.get().onLocationChanged(location);
        // The service is destroyed before the activity starts. The fix it logged must still be
        // shown.
        service.destroy();
        MainActivity activity = startWithId().get();

        click(activity, "More");
        click(activity, "GPS Log");

        assertEquals("GPS Log", shadowOf(latestAlert()).getTitle().toString());
        assertTrue(message().contains("Fix: 44.5, -93.25"));
    }

    @Test
    public void emergencyAlertComesOnTheMainMenuAfterTriggerTimeWithoutMovement() throws Exception {
        m_amApp.getConfigValues().setValue("emergencyAlertTriggerSeconds", "60");
        m_amApp.getConfigValues().setValue("emergencyAlertSensitivityDistance", "50");
        m_amApp.getConfigValues().setValue("emergencyAlertStatus", "enabled");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(44.5);
        location.setLongitude(-93.25);
        location.setTime(System.currentTimeMillis());
        Robolectric.buildService(LocationService.class).create().get().onLocationChanged(location);
        new IdStore(m_app).setId(ID);
        m_amApp.setClientIdentifier(ID);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The system runs the watch that onResume started while the forms are still being retrieved.
        Robolectric.buildService(EmergencyAlertService.class, startedService(EmergencyAlertService.class)).create().startCommand(0, 0);
        waitForRetrieval();
        // Idling 61 seconds passes the 60-second trigger time. The location never moved, so the
        // 50-meter distance is not crossed.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);

        Intent intent = shadowOf(m_app).getNextStartedActivity();
        assertEquals(EmergencyAlertActivity.class.getName(), intent.getComponent().getClassName());
        // The alert opens form 900.
        assertEquals(900L, intent.getLongExtra("formId", -1));
    }

    @Test
    public void optionsAreSavedAndServicesStartedOrStoppedToMatch() throws Exception {
        MainActivity activity = startWithId().get();
        // Cleared so that only the services started by Save are checked.
        shadowOf(m_app).clearStartedServices();

        click(activity, "More");
        click(activity, "Options");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.options_ea_status_layout).getVisibility());
        ((Spinner) dialog.findViewById(R.id.options_gps_tracking_spinner)).setSelection(2);
        ((CheckBox) dialog.findViewById(R.id.options_manual_submissions_checkbox)).setChecked(false);
        ((Spinner) dialog.findViewById(R.id.options_photo_size_spinner)).setSelection(2);
        dialog.findViewById(R.id.options_save_button).performClick();

        assertEquals("Large", new ConfigValuesStore(m_app).getValue("photoSize"));
        assertEquals("disabled", m_amApp.getConfigValues().getValue("gpsAuthorizedByUser"));
        assertEquals(LocationService.class.getName(), shadowOf(m_app).getNextStoppedService().getComponent().getClassName());
        // Turning manual submissions off starts OutboxService.
        assertNotNull(startedService(OutboxService.class));
    }

    @Test
    public void backWithRecordsInOutboxPromptsToSubmitThenFinishes() throws Exception {
        MainActivity activity = startWithId().get();
        queueRecord();
        shadowOf(m_app).clearStartedServices();

        activity.onBackPressed();
        assertEquals("You have records in your outbox. Do you want to submit them now?", message());
        // Yes starts OutboxService as a manual submission and then finishes MainActivity.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(startedService(OutboxService.class).getBooleanExtra("manual", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuSurvivesRestartOfTheActivity() throws Exception {
        ActivityController<MainActivity> controller = startWithId();
        click(controller.get(), "More");

        // After the restart the More rows stay, with Return at index 5, and the stored ID is still
        // shown.
        controller.recreate();
        MainActivity activity = controller.get();
        assertEquals("Return", rows(activity).get(5));
        click(activity, "Return");
        assertEquals(MAIN_ROWS, rows(activity));
        click(activity, "About");
        assertTrue(message().contains("ID: 555-123-4567"));
    }
}
