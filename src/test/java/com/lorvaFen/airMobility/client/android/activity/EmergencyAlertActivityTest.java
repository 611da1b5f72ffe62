package com.lorvaFen.airMobility.client.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.FormSession;
import com.lorvaFen.airMobility.client.android.R;
import com.lorvaFen.airMobility.client.android.StandIn;
import com.lorvaFen.airMobility.client.android.service.EmergencyAlertService;
import com.lorvaFen.airMobility.client.android.service.OutboxService;
import com.lorvaFen.airMobility.client.android.storage.OutboxStore;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class EmergencyAlertActivityTest {

	private FormSession m_session;
	private ActivityController<EmergencyAlertActivity> m_controller;

	/** The forms from the stand-in, its emergency alert form (900) among them, then the activity as EmergencyAlertService starts it. */
	@Before
	public void setUp() throws Exception {
		m_session = FormSession.start();
		// The countdown starts at 30 s. It is set in memory before the activity is built.
		m_session.app.getAmApplication().getConfigValues().setValue("emergencyAlertFireSeconds", "30");
		// Services started while the menu came up are cleared, so the next started service is the
		// alert's.
		shadowOf(m_session.app).clearStartedServices();
		Intent intent = new Intent(m_session.app, EmergencyAlertActivity.class)
				.putExtra("formId", Long.parseLong(m_session.app.getAmApplication().getEmergencyAlertFormId()));
		m_controller = Robolectric.buildActivity(EmergencyAlertActivity.class, intent).setup();
	}

	@After
	public void tearDown() {
		m_session.stop();
	}

	private String status() {
		return ((TextView) m_controller.get().findViewById(R.id.alert_status)).getText().toString();
	}

	/** Presses Dismiss; the activity finishes and is destroyed. */
	private void dismiss() {
		m_controller.get().findViewById(R.id.dismiss_button).performClick();
		// isFinishing is checked before the lifecycle calls. Then pause, stop and destroy run as
		// the system would after finish().
		assertTrue(m_controller.get().isFinishing());
		m_controller.pause().stop().destroy();
	}

	/** Runs the OutboxService started last, as the system would, until the stand-in has kept another record and the outbox is empty. */
	private String sendQueued() throws Exception {
		int iRecords = m_session.standIn.records().length;
		// Takes the intent off the queue, so each call runs the next started service.
		Intent intent = shadowOf(m_session.app).getNextStartedService();
		assertEquals(OutboxService.class.getName(), intent.getComponent().getClassName());
		ServiceController<OutboxService> controller = Robolectric.buildService(OutboxService.class, intent).create().startCommand(0, 1);
		// Waiting for an empty outbox as well keeps a record still queued from being counted in
		// the next send.
		StandIn.idleUntil(() -> m_session.standIn.records().length > iRecords && new OutboxStore(m_session.app).size() == 0);
		// Destroyed so that the next send runs in a service of its own.
		controller.destroy();
		return m_session.lastRecord();
	}

	@Test
	public void sendsAlertAfterCountdownAndClearOnDismiss() throws Exception {
		assertEquals("Seconds until alert is sent: 30", status());
		// The countdown follows the shadow clock: after 10 of 30 s, 20 remain.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		StandIn.idleUntil(() -> status().equals("Seconds until alert is sent: 20"));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
		StandIn.idleUntil(() -> status().equals("Sending Alerts...") && shadowOf(m_session.app).peekNextStartedService() != null);

		String sAlert = sendQueued();
		assertTrue(sAlert, sAlert.contains("formId=\"900\"") && sAlert.contains("<Value>alert</Value>"));

		dismiss();
		// Dismiss after alerts started runs EmergencyAlertService, and then an OutboxService that
		// sends the clear.
		assertEquals(EmergencyAlertService.class.getName(), shadowOf(m_session.app).getNextStartedService().getComponent().getClassName());
		assertTrue(sendQueued().contains("<Value>clear</Value>"));
	}

	@Test
	public void dismissDuringCountdownSendsNothing() throws Exception {
		dismiss();

		assertEquals(EmergencyAlertService.class.getName(), shadowOf(m_session.app).getNextStartedService().getComponent().getClassName());
		// A dismiss during the countdown starts only EmergencyAlertService, with no outbox run and
		// nothing queued.
		assertNull(shadowOf(m_session.app).getNextStartedService());
		assertEquals(0, new OutboxStore(m_session.app).size());
	}

	/** Counts down and waits for the first alert to be queued and sent. */
	private void countDownToAlert() throws Exception {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		StandIn.idleUntil(() -> status().equals("Sending Alerts...") && shadowOf(m_session.app).peekNextStartedService() != null);
		assertTrue(sendQueued().contains("<Value>alert</Value>"));
	}

	@Test
	public void rotationAfterAlertsStartedGoesOnAlerting() throws Exception {
		countDownToAlert();

		// recreate destroys and rebuilds the activity as a rotation would. The alerts must keep
		// going and queue another one.
		m_controller.recreate();
		StandIn.idleUntil(() -> shadowOf(m_session.app).peekNextStartedService() != null);
		assertEquals("Sending Alerts...", status());
		assertTrue(sendQueued().contains("<Value>alert</Value>"));

		dismiss();
		assertEquals(EmergencyAlertService.class.getName(), shadowOf(m_session.app).getNextStartedService().getComponent().getClassName());
		assertTrue(sendQueued().contains("<Value>clear</Value>"));
	}

	@Test
	public void repeatSecondsWithSpacesStillAlert() throws Exception {
		// The value has a trailing space, and the alert must still be sent.
		m_session.app.getAmApplication().getConfigValues().setValue("emergencyAlertRepeatSeconds", "600 ");
		countDownToAlert();
	}

	@Test
	public void dismissAsCountdownEndsStartsNoAlerts() throws Exception {
		EmergencyAlertActivity activity = m_controller.get();
		// The thread is captured before the countdown ends, so it can be watched and joined
		// afterwards.
		Thread trigger = activity.m_triggerTimer;
		// the countdown's final actions wait for the activity while Dismiss is pressed
		synchronized (activity) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
			long iEnd = System.currentTimeMillis() + 15000;
			// The thread's top frame is startRepeatTimer and the thread is BLOCKED on the monitor
			// held here, so Dismiss runs before the repeat timer can start.
			while (!(trigger.getState() == Thread.State.BLOCKED && trigger.getStackTrace()[0].getMethodName().equals("startRepeatTimer"))) {
				assertTrue("countdown did not end", System.currentTimeMillis() < iEnd);
				Thread.sleep(10);
			}
			dismiss();
		}
		// Called after the monitor is released, so the countdown's last step runs against the
		// dismissed activity. The wait is capped at 5 s.
		trigger.join(5000);
		// No repeat timer was made and no alert was queued.
		assertNull(activity.m_repeatTimer);
		assertEquals(0, new OutboxStore(m_session.app).size());
	}
}
