package com.lorvaFen.airMobility.client.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.AndroidConfigValues;
import com.lorvaFen.airMobility.client.android.CustomApplication;
import com.lorvaFen.airMobility.client.android.activity.EmergencyAlertActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmergencyAlertServiceTest {

	private CustomApplication m_app;
	private LocationService m_locationService;

	@Before
	public void setUp() {
		m_app = (CustomApplication) RuntimeEnvironment.getApplication();
		AndroidAirMobilityApplication application = m_app.getAmApplication();
		AndroidConfigValues configValues = (AndroidConfigValues) application.getConfigValues();
		// The trigger is 10 seconds. The tests idle 11 seconds, or 6 + 6 = 12, so only the move
		// can keep the alert from starting.
		configValues.setValue("emergencyAlertTriggerSeconds", "10");
		configValues.setValue("emergencyAlertSensitivityDistance", "50");
		configValues.setValue("emergencyAlertStatus", "enabled");
		application.setEmergencyAlertFormId("5");
		// The service is created but never started, so fixes are fed straight to
		// onLocationChanged.
		m_locationService = Robolectric.buildService(LocationService.class).create().get();
	}

	private void reportFix(double dLatitude, double dLongitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(dLatitude);
		location.setLongitude(dLongitude);
		location.setTime(System.currentTimeMillis());
		m_locationService.onLocationChanged(location);
	}

	private void idleSeconds(int iSeconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(iSeconds));
	}

	@Test
	public void startsAlertAfterTriggerTimeWithoutMovement() {
		// A fix is already known before EmergencyAlertService starts counting.
		reportFix(44.5, -93.25);
		Robolectric.buildService(EmergencyAlertService.class).create().startCommand(0, 0);
		idleSeconds(11);

		Intent intent = shadowOf(m_app).getNextStartedActivity();
		assertEquals(EmergencyAlertActivity.class.getName(), intent.getComponent().getClassName());
		// The form ID was set as the string "5" and arrives as a long extra.
		assertEquals(5L, intent.getLongExtra("formId", -1));
	}

	@Test
	public void noAlertWhenDeviceMoved() {
		reportFix(44.5, -93.25);
		Robolectric.buildService(EmergencyAlertService.class).create().startCommand(0, 0);
		idleSeconds(6);
		// About 1.1 km north, well beyond the 50 m sensitivity distance.
		reportFix(44.51, -93.25);
		// The move came at 6 s, before the 10 s trigger. The idle brings the total past 10 s,
		// where an unmoved device would have raised the alert.
		idleSeconds(6);

		assertNull(shadowOf(m_app).getNextStartedActivity());
	}
}
