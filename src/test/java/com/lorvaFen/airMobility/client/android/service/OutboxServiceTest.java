package com.lorvaFen.airMobility.client.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorvaFen.airMobility.client.android.CustomApplication;
import com.lorvaFen.airMobility.client.android.StandIn;
import com.lorvaFen.airMobility.client.android.activity.MainActivity;
import com.lorvaFen.airMobility.client.android.storage.ConfigValuesStore;
import com.lorvaFen.airMobility.client.android.storage.IdStore;
import com.lorvaFen.airMobility.client.android.storage.OutboxItem;
import com.lorvaFen.airMobility.client.android.storage.OutboxStatusStore;
import com.lorvaFen.airMobility.client.android.storage.OutboxStore;
import com.lorvaFen.airMobility.client.android.storage.PhotoStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class OutboxServiceTest {

	private CustomApplication m_app;
	private StandIn m_standIn;
	private OutboxStore m_outbox;

	@Before
	public void setUp() throws Exception {
		m_app = (CustomApplication) RuntimeEnvironment.getApplication();
		m_standIn = StandIn.start();
		m_outbox = new OutboxStore(m_app);
	}

	@After
	public void tearDown() {
		m_standIn.stop();
	}

	/** A record of form 101 with the fields, in the submission format. */
	private static String submission(String sFields) {
		return "<?xml version=\"1.0\"?>\r\n<AirMobilityClientMessage clientVersion=\"1.0\">"
				+ "\r\n\t<DataSubmission formId=\"101\" deviceIdType=\"TEN_DIGIT_PHONE\" deviceId=\"5551234567\">"
				+ sFields + "\r\n\t</DataSubmission>\r\n</AirMobilityClientMessage>";
	}

	/** Queues the XML as SaveRecordRunnable does once the user (ID set) submits. */
	private int queue(String sXml) {
		// The ID matches the deviceId in both the URL and the submission XML.
		new IdStore(m_app).setId("5551234567");
		OutboxItem item = new OutboxItem();
		item.setUrl(m_standIn.url + "?command=submitFormData&deviceIdType=TEN_DIGIT_PHONE&deviceId=5551234567");
		item.setSubmissionXml(sXml);
		item.setStartTime(System.currentTimeMillis());
		item.setEndTime(System.currentTimeMillis());
		return m_outbox.addItem(item);
	}

	/** Starts the service as processManually (true) or startOutboxService (false) does. */
	private ServiceController<OutboxService> start(boolean isManual) {
		Intent intent = new Intent(m_app, OutboxService.class);
		if (isManual) {
			intent.putExtra("manual", true);
		}
		// Start ID 1 is what the service is given to stop itself with.
		return Robolectric.buildService(OutboxService.class, intent).create().startCommand(0, 1);
	}

	/** Queues a record whose Photo field holds the JPEG, stored as the form's photo fields store it; returns the photo's id. */
	private int queueWithPhoto(byte[] jpeg) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, which puts the file in the app's own files directory
		// where PhotoStore looks for it.
		FileOutputStream fos = m_app.openFileOutput("photo1.jpg", 0);
		fos.write(jpeg);
		fos.close();
		PhotoStore photoStore = new PhotoStore(m_app);
		int iPhotoId = photoStore.addPhoto("photo1.jpg", "101");
		int iItemId = queue(submission("\r\n\t\t<Field templateId=\"1\" id=\"1\"><Value>Ann Lee</Value></Field>"
				+ "\r\n\t\t<Field templateId=\"1\" id=\"9\"><Value><Photo recordId=\"" + iPhotoId + "\" order=\"1\"/></Value></Field>"));
		// Linking the photo to the outbox item is what lets it be deleted once that item is
		// acknowledged, as the assertNull on getPhoto below checks.
		photoStore.markSaved(Arrays.asList(iPhotoId), iItemId);
		return iPhotoId;
	}

	/** The one file the stand-in kept whose name ends so. */
	private byte[] received(String sEnd) throws Exception {
		File[] files = new File(m_standIn.folder, "received").listFiles((dir, name) -> name.endsWith(sEnd));
		// Exactly one received file may match the suffix, so a duplicate send fails here.
		assertEquals(1, files.length);
		return Files.readAllBytes(files[0].toPath());
	}

	@Test
	public void sendsRecordWithPhotoAndRemovesItOnAcknowledgement() throws Exception {
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};
		int iPhotoId = queueWithPhoto(jpeg);

		OutboxStatusStore statusStore = new OutboxStatusStore(m_app);
		ServiceController<OutboxService> controller = start(false);
		// The service logs a status line only after it has a result, so this waits out the whole
		// send.
		StandIn.idleUntil(() -> statusStore.size() > 0);

		assertEquals(0, m_outbox.size());
		assertTrue(new String(received(".xml"), StandardCharsets.UTF_8).contains("<Value>Ann Lee</Value>"));
		assertArrayEquals(jpeg, received("-photo-1.jpg"));
		assertNull(new PhotoStore(m_app).getPhoto(iPhotoId));
		assertTrue(statusStore.getDisplay().contains("Outbox message submitted to server successfully."));
		assertTrue(shadowOf(m_app).getBroadcastIntents().stream()
				.anyMatch(intent -> "com.lorvaFen.airMobility.OUTBOX_UPDATED".equals(intent.getAction())));
		controller.destroy();
	}

	@Test
	public void sendsLargeRecordInSegmentsThatTheStandInJoins() throws Exception {
		new ConfigValuesStore(m_app).setValue("maxSubmissionBytes", "100");
		// About 400 bytes of base64, so cuts fall inside the photo too.
		byte[] jpeg = new byte[300];
		// The fixed seed keeps the bytes, and so the segment cuts, the same on every run.
		new Random(9).nextBytes(jpeg);
		queueWithPhoto(jpeg);

		ServiceController<OutboxService> controller = start(true);
		StandIn.idleUntil(() -> m_outbox.size() == 0);

		assertArrayEquals(jpeg, received("-photo-1.jpg"));
		String sLastUrl = ACRA.getErrorReporter().getCustomData("lastSubmitUrl");
		// The last request sent must be the final segment, marked isComplete=true.
		assertTrue(sLastUrl, sLastUrl.matches(".*segmentNum=[0-9]+&submissionId=5001&isComplete=true"));
		controller.destroy();
	}

	@Test
	public void rejectedRecordStaysQueuedWithTheReasonLogged() throws Exception {
		// This message has no DataSubmission. It must be rejected and left in the outbox rather
		// than dropped.
		queue("<?xml version=\"1.0\"?>\r\n<AirMobilityClientMessage clientVersion=\"1.0\"/>");
		OutboxStatusStore statusStore = new OutboxStatusStore(m_app);

		ServiceController<OutboxService> controller = start(true);
		StandIn.idleUntil(() -> statusStore.size() > 0);

		assertEquals(1, m_outbox.size());
		assertTrue(statusStore.getDisplay(), statusStore.getDisplay().contains("Processing error: Not a record"));
		controller.destroy();
	}

	@Test
	public void timerSendsNothingWithManualSubmissionsOn() throws Exception {
		// The setting is written before the service starts, so the timer start already sees it.
		new ConfigValuesStore(m_app).setValue("manualSubmissions", "true");
		queue(submission("\r\n\t\t<Field templateId=\"1\" id=\"1\"><Value>Ann Lee</Value></Field>"));

		ServiceController<OutboxService> controller = start(false);
		// Stopping itself is the service's sign that it is done, so the empty outbox checks below
		// cannot race a send still in flight.
		StandIn.idleUntil(() -> shadowOf(controller.get()).isStoppedBySelf());

		assertEquals(1, m_outbox.size());
		assertEquals(0, m_standIn.records().length);
		controller.destroy();
	}

	@Test
	public void configurationValuesOfTheAcknowledgementReachTheRunningApp() throws Exception {
		// MainActivity registers the receiver of CONFIG_VALUES_UPDATED; the stand-in acknowledges
		// with its settings, customQueryTitle=Records Received among them.
		Robolectric.buildActivity(MainActivity.class).create();
		queue(submission("\r\n\t\t<Field templateId=\"1\" id=\"1\"><Value>Ann Lee</Value></Field>"));

		ServiceController<OutboxService> controller = start(true);
		// This waits on the running app's values, which change only once the CONFIG_VALUES_UPDATED
		// broadcast is received. The stored value checked next changes earlier.
		StandIn.idleUntil(() -> "Records Received".equals(m_app.getAmApplication().getConfigValues().getValue("customQueryTitle")));

		assertEquals("Records Received", new ConfigValuesStore(m_app).getValue("customQueryTitle"));
		controller.destroy();
	}
}
