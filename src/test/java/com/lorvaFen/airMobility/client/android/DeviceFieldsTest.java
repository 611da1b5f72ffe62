package com.lorvaFen.airMobility.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.activity.FormActivity;
import com.lorvaFen.airMobility.client.android.activity.ReadNfcActivity;
import com.lorvaFen.airMobility.client.android.activity.SignatureActivity;
import com.lorvaFen.airMobility.client.android.activity.VideoActivity;
import com.lorvaFen.airMobility.client.android.activity.ViewImageActivity;
import com.lorvaFen.airMobility.client.android.storage.PhotoStore;
import com.lorvaFen.airMobility.client.android.ui.IconifiedText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The fields that use the device, on the pages of a form session, with Robolectric answering as the
 * camera app, the scanner, the NFC adapter and the touch screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceFieldsTest {
    /**
     * A fresh folder for each test, removed afterwards; the device form's file browser is rooted
     * inside it.
     */
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    private FormSession m_session;

    @Before
    public void setUp() {
        // The device: mounted external storage and a gallery without pictures.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An empty cursor, not null, so a gallery query finds no rows.
        // photoTakenWithoutGalleryCursor replaces it with null.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
            .setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new RoboCursor());
    }

    @After
    public void tearDown() {
        // Every test must assign m_session through one of the open helpers, because stop is called
        // without a check.
        m_session.stop();
    }

    private FormActivity activity() {
        return m_session.activity();
    }

    private static String text(View view, int iId) {
        return ((TextView) view.findViewById(iId)).getText().toString();
    }

    private String dialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** The device form of src/test/resources/forms, its file browser rooted at the folder. */
    private String deviceForm(File rootDir) throws Exception {
        InputStream in = getClass().getResourceAsStream("/forms/device-fields.xml");
        String sForm = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        // Every ROOT_DIR in the form becomes the folder's absolute path, so the browser starts
        // there.
        return sForm.replace("ROOT_DIR", rootDir.getAbsolutePath());
    }

    /** Opens 101 on its last page, Evidence (Photo 1_12, Signature 1_13). */
    private void openEvidence() throws Exception {
        m_session = FormSession.start();
        m_session.open(101, null);
        m_session.type("1_1", "Ann Lee");
        m_session.next();
        m_session.next();
        m_session.next();
        // Three Next presses from the first page reach Evidence; this check fails early if the
        // page order changes.
        assertEquals("Evidence", m_session.title());
    }

    /** Presses Add Photo and answers as the camera app: a picture of the size in EXTRA_OUTPUT. */
    private void takePhoto(int iWidth, int iHeight) throws Exception {
        m_session.view("1_12").findViewById(R.id.add_photo_button).performClick();
        Intent camera = shadowOf(activity()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // The picture is written to the EXTRA_OUTPUT path before the result arrives, as a camera
        // app does. With EXTRA_OUTPUT the result carries no data, so the field has to read the
        // file.
        FileOutputStream fos = new FileOutputStream(output.getPath());
        picture.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        fos.close();
        shadowOf(activity()).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** The private file of the field's only picture. */
    private File storedPicture(String sKey) {
        GridView grid = (GridView) m_session.view(sKey).findViewById(R.id.grid);
        // The adapter's item id is the PhotoStore id, and the first entry of getPhoto is the file
        // name among the app's private files. The field must hold at least one picture.
        int iPhotoId = (int) grid.getAdapter().getItemId(0);
        return m_session.app.getFileStreamPath((String) new PhotoStore(m_session.app).getPhoto(iPhotoId)[0]);
    }

    private Bitmap picture(String sKey) throws Exception {
        byte[] jpeg = Files.readAllBytes(storedPicture(sKey).toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** Opens the device form (src/test/resources/forms) on its first page, Dock (NFC 7_1). */
    private void openDeviceForm(File rootDir) throws Exception {
        m_session = FormSession.start(deviceForm(rootDir));
        m_session.open(170, null);
    }

    /** Opens 102 on its first page, Order (BarCode 2_3 with multiCode, NFC 2_4). */
    private void openOrder() throws Exception {
        m_session = FormSession.start();
        m_session.open(102, null);
    }

    @Test
    public void photoTakenListedAndDeleted() throws Exception {
        openEvidence();
        // A 4:3 picture, so the scaled size can be checked exactly.
        takePhoto(1600, 1200);
        View view = m_session.view("1_12");
        assertEquals("1 photo added.", text(view, R.id.status_text));
        File picture = storedPicture("1_12");
        assertTrue(picture.exists());

        GridView grid = (GridView) view.findViewById(R.id.grid);
        // No row view is passed; the field's click handling must work from position and id alone.
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        Intent viewIntent = shadowOf(activity()).getNextStartedActivity();
        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, viewIntent).setup().get();
        // In this test, menu item id 1 of the viewer, followed by the positive button, is what
        // removes the picture.
        shadowOf(viewer).clickMenuItem(1);
        m_session.button(AlertDialog.BUTTON_POSITIVE);
        // Activities built with buildActivity are not linked to the form, so the viewer's result
        // is handed back here.
        shadowOf(activity()).receiveResult(viewIntent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());

        assertEquals("No photos added.", text(view, R.id.status_text));
        // Removal deletes the private file as well as the list entry.
        assertFalse(picture.exists());
    }

    @Test
    public void photoScaledToWidthOfSizeSetting() throws Exception {
        openEvidence();
        m_session.app.getAmApplication().getConfigValues().setValue("photoSize", "Small");
        takePhoto(1600, 1200);
        Bitmap stored = picture("1_12");
        // The width becomes 480 and the aspect ratio is kept: 1200 × 480 / 1600 = 360.
        assertEquals(480, stored.getWidth());
        assertEquals(360, stored.getHeight());
    }

    /** A media store that answers every query with no cursor. */
    public static class NoCursorMediaStore extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] saProjection, String sWhere, String[] saArgs, String sOrder) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String sWhere, String[] saArgs) { return 0; }
        public int update(Uri uri, ContentValues values, String sWhere, String[] saArgs) { return 0; }
    }

    /** A media store that answers no cursor: a cancelled capture and a taken photo. */
    @Test
    public void photoTakenWithoutGalleryCursor() throws Exception {
        // This runs before openEvidence so the null cursor replaces the one from setUp. Together
        // with the provider, every gallery query answers null.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
            .setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        Robolectric.buildContentProvider(NoCursorMediaStore.class).create(MediaStore.AUTHORITY);
        openEvidence();
        m_session.view("1_12").findViewById(R.id.add_photo_button).performClick();
        // A cancelled capture returns null data and must leave the field empty.
        shadowOf(activity()).receiveResult(shadowOf(activity()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("No photos added.", text(m_session.view("1_12"), R.id.status_text));
        takePhoto(640, 480);
        assertEquals("1 photo added.", text(m_session.view("1_12"), R.id.status_text));
    }

    @Test
    public void photoInlinedInRecordReachesStandInDecoded() throws Exception {
        openEvidence();
        takePhoto(640, 480);
        byte[] jpeg = Files.readAllBytes(storedPicture("1_12").toPath());
        m_session.next();
        m_session.submit();
        // The stand-in writes the decoded photo first, then the record.
        File received = new File(m_session.standIn.folder, "received");
        // The wait is on the record file, so photos[0] below is never missing.
        StandIn.idleUntil(() -> received.list((dir, name) -> name.endsWith("-record-1.xml")).length > 0);
        File[] photos = received.listFiles((dir, name) -> name.endsWith("-record-1-photo-1.jpg"));
        assertTrue(m_session.lastRecord().contains("<Value><Photo file=\"" + photos[0].getName() + "\" order=\"1\"/></Value>"));
        // Byte equality shows the photo arrives exactly as stored, not recompressed.
        assertTrue(Arrays.equals(jpeg, Files.readAllBytes(photos[0].toPath())));
    }

    @Test
    public void signatureDrawnAndSavedAsPicture() throws Exception {
        openEvidence();
        m_session.view("1_13").findViewById(R.id.add_photo_button).performClick();
        Intent signIntent = shadowOf(activity()).getNextStartedActivity();
        SignatureActivity signer = Robolectric.buildActivity(SignatureActivity.class, signIntent).setup().get();
        View pad = signer.findViewById(R.id.signature_surface_view);
        // All three events share one timestamp and differ only in position. They make a horizontal
        // stroke along y = 40, so (70, 40) lies on it and (70, 120) does not.
        long iNow = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(iNow, iNow, MotionEvent.ACTION_DOWN, 20, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(iNow, iNow, MotionEvent.ACTION_MOVE, 120, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(iNow, iNow, MotionEvent.ACTION_UP, 120, 40, 0));
        // Lets work queued by the touch events run before Save is pressed.
        ShadowLooper.idleMainLooper();
        signer.findViewById(R.id.signature_save_button).performClick();
        // Saving finishes later. The result code and intent are only read once the activity is
        // finishing.
        StandIn.idleUntil(() -> signer.isFinishing());
        shadowOf(activity()).receiveResult(signIntent, shadowOf(signer).getResultCode(), shadowOf(signer).getResultIntent());

        assertEquals("1 signature/drawing added.", text(m_session.view("1_13"), R.id.status_text));
        // A black stroke on a white pad.
        Bitmap saved = picture("1_13");
        // The bounds on the red channel are loose: dark on the stroke, light 80 pixels below it.
        assertTrue(Color.red(saved.getPixel(70, 40)) < 64);
        assertTrue(Color.red(saved.getPixel(70, 120)) > 192);
    }

    @Test
    public void barCodesScannedKeptAndCleared() throws Exception {
        openOrder();
        View view = m_session.view("2_3");
        for (String sCode : new String[] {"PK100", "PK200"}) {
            view.findViewById(R.id.scan_button).performClick();
            Intent scan = shadowOf(activity()).getNextStartedActivity();
            assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
            // The scanned code comes back in the SCAN_RESULT extra.
            shadowOf(activity()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", sCode));
        }
        // With multiCode each scan is appended, joined by ';', while the current-code text shows
        // only the latest scan.
        assertEquals("PK100;PK200", m_session.field("2_3").getValueDisplay());
        assertEquals("PK200", text(view, R.id.current_barcode_text));
        // Clear empties every kept code, not only the last one.
        view.findViewById(R.id.clear_button).performClick();
        assertEquals("", m_session.field("2_3").getValueDisplay());
    }

    @Test
    public void withoutScannerInstallDialogOpensUpdateUrl() throws Exception {
        openOrder();
        m_session.app.getAmApplication().getConfigValues().setValue("barCodeAppUpdateUrl", "http://127.0.0.1/scanner.apk");
        // With activity checks on, starting an intent that no activity resolves throws, so the
        // scan fails and the install dialog shows. The checks are turned off again so the later
        // ACTION_VIEW start is only recorded.
        shadowOf(m_session.app).checkActivities(true);
        m_session.view("2_3").findViewById(R.id.scan_button).performClick();
        shadowOf(m_session.app).checkActivities(false);
        assertEquals("Install Bar Code Scanner", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        m_session.button(AlertDialog.BUTTON_POSITIVE);
        Intent install = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("http://127.0.0.1/scanner.apk", install.getDataString());
    }

    /** Presses Read, lets ReadNfcActivity take a tag carrying the records, and hands its result to the form. */
    private ReadNfcActivity readTag(View view, NdefRecord... records) {
        view.findViewById(R.id.read_button).performClick();
        Intent read = shadowOf(activity()).getNextStartedActivity();
        ActivityController<ReadNfcActivity> controller = Robolectric.buildActivity(ReadNfcActivity.class, read).setup();
        // A discovered-tag intent delivered to the running reader, carrying one message with the
        // given records.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(records)}));
        ReadNfcActivity reader = controller.get();
        // The reader finishes by itself after one tag. Only the result code is passed back, so the
        // value does not travel in the result intent.
        assertTrue(reader.isFinishing());
        shadowOf(activity()).receiveResult(read, shadowOf(reader).getResultCode(), null);
        return reader;
    }

    @Test
    public void nfcTagReadIntoFieldWithRecordsListed() throws Exception {
        // The device: an NFC adapter that is switched on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        openOrder();
        View view = m_session.view("2_4");
        ReadNfcActivity reader = readTag(view, NdefRecord.createTextRecord("en", "Dock 7"), NdefRecord.createUri("http://www.example.com/dock/7"));
        assertTrue(text(reader.getWindow().getDecorView(), R.id.nfc_message).startsWith("Ready to read content."));
        // The text record gives the value. Both records are listed, one row each.
        assertEquals("Dock 7", m_session.field("2_4").getValueDisplay());
        assertEquals("Dock 7", text(view, R.id.current_nfc_value));
        assertEquals(View.VISIBLE, view.findViewById(R.id.tag_info_label).getVisibility());
        assertEquals(2, ((LinearLayout) view.findViewById(R.id.nfc_tag_list)).getChildCount());
    }

    @Test
    public void nfcValueCheckedByVerifyRegexAndKeptByMultiValue() throws Exception {
        openDeviceForm(m_temp.getRoot());
        View view = m_session.view("7_1");
        readTag(view, NdefRecord.createTextRecord("en", "DOCK-1"));
        readTag(view, NdefRecord.createTextRecord("en", "GATE-9"));
        // GATE-9 is rejected by the field's pattern. The dialog shows the value and asks for
        // another read, and the value is not kept.
        assertEquals("Value: GATE-9\nUnable to read, please try again.", dialogMessage());
        readTag(view, NdefRecord.createTextRecord("en", "DOCK-2"));
        // Accepted reads are kept in order, joined by ';'.
        assertEquals("DOCK-1;DOCK-2", m_session.field("7_1").getValueDisplay());
    }

    /** The names that the file browser lists. */
    private static String listed(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int iRow = 0; iRow < list.getAdapter().getCount(); iRow++) {
            sb.append(((IconifiedText) list.getAdapter().getItem(iRow)).getText()).append(' ');
        }
        // Drops the space after the last name.
        return sb.toString().trim();
    }

    @Test
    public void fileBrowserListsFoldersAndVideosPicksFileAndOffersPlay() throws Exception {
        File clips = m_temp.newFolder("root", "clips");
        File video = new File(clips, "arrival.mp4");
        // One-byte files: only names matter. notes.txt must stay out of the listing.
        Files.write(video.toPath(), new byte[] {0});
        Files.write(new File(clips, "notes.txt").toPath(), new byte[] {0});
        openDeviceForm(clips.getParentFile());
        m_session.next();
        ListView list = (ListView) m_session.view("7_2").findViewById(R.id.file_list);
        // Row 0 is always ".."; row 1 is the first folder or file.
        assertEquals(".. clips", listed(list));
        shadowOf(list).performItemClick(1);
        assertEquals(".. arrival.mp4", listed(list));
        shadowOf(list).performItemClick(1);
        assertEquals(video.getAbsolutePath(), m_session.field("7_2").getValueDisplay());
        assertEquals("Play this video?", dialogMessage());
        m_session.button(AlertDialog.BUTTON_POSITIVE);
        Intent play = shadowOf(activity()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.fromFile(video), play.getData());
        // Row 0 goes back up to the parent folder.
        shadowOf(list).performItemClick(0);
        assertEquals(".. clips", listed(list));
    }
}
