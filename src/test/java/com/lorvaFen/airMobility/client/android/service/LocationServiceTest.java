package com.lorvaFen.airMobility.client.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.AndroidConfigValues;
import com.lorvaFen.airMobility.client.android.CustomApplication;
import com.lorvaFen.airMobility.client.android.StandIn;
import com.lorvaFen.airMobility.client.android.activity.MainActivity;
import com.lorvaFen.airMobility.client.android.gps.GpsFixData;
import com.lorvaFen.airMobility.client.android.storage.GpsStatusStore;
import com.lorvaFen.airMobility.client.android.storage.GpsStore;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

	private CustomApplication m_app;
	private AndroidConfigValues m_configValues;
	private LocationManager m_locationManager;

	@Before
	public void setUp() {
		m_app = (CustomApplication) RuntimeEnvironment.getApplication();
		shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		m_configValues = (AndroidConfigValues) m_app.getAmApplication().getConfigValues();
		// This is the default for every test. keepsTrackingAfterAppClosesOnlyWhenEnabledAlways
		// relies on it for its first case.
		m_configValues.setValue("gpsAuthorizedByUser", "enabledAlways");
		m_locationManager = (LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE);
	}

	private static Location newLocation(double dLatitude, double dLongitude, long iTime) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(dLatitude);
		location.setLongitude(dLongitude);
		location.setTime(iTime);
		return location;
	}

	/** Runs what is due on every looper, the service's own LooperThread included, and waits for it. */
	private static void idleLoopers() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
	}

	@Test
	public void keepsLastFixAndStoresBreadCrumbFromReportedLocation() {
		m_configValues.setValue("submitGpsBreadCrumbs", "true");
		ServiceController<LocationService> controller =
				Robolectric.buildService(LocationService.class).create().startCommand(0, 0);

		// The simulated fix reaches the listener on the service's own looper, so nothing is
		// recorded until idleLoopers runs.
		shadowOf(m_locationManager).simulateLocation(newLocation(44.5, -93.25, System.currentTimeMillis()));
		idleLoopers();

		// The last fix keeps its coordinates as strings, so 44.5 comes back as "44.5".
		assertEquals("44.5", LocationService.getLastFix().getLatitude());
		List<GpsFixData> fixes = new GpsStore(m_app).getFixesToSend();
		assertEquals(1, fixes.size());
		assertEquals("-93.25", fixes.get(0).getLongitude());
		controller.destroy();
	}

	@Test
	public void sendsStoredFixesAndRemovesThemOnceAcknowledged() throws Exception {
		StandIn standIn = StandIn.start();
		m_configValues.setValue("submitGpsBreadCrumbs", "true");
		m_configValues.setValue("gpsBreadCrumbSubmissionInterval", "1");
		ServiceController<LocationService> controller =
				Robolectric.buildService(LocationService.class).create().startCommand(0, 0);

		shadowOf(m_locationManager).simulateLocation(newLocation(44.5, -93.25, System.currentTimeMillis()));
		idleLoopers();
		// The one-second idle lets the submission interval of "1" set above fall due. The second
		// idleLoopers then runs the work that timer posted to the service's thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		idleLoopers();

		// The store is empty only once the server's acknowledgement has been processed, not merely
		// after the send.
		assertEquals(0, new GpsStore(m_app).size());
		File[] received = new File(standIn.folder, "received").listFiles();
		assertEquals(1, received.length);
		assertTrue(received[0].getName().contains("-gps-"));
		assertTrue(new GpsStatusStore(m_app).getDisplay().contains("Sent 1 fixes to server."));
		controller.destroy();
		standIn.stop();
	}

	/** The service's thread and the main thread share the fix store: one waits while the other writes. */
	@Test
	public void storeReadWaitsForWriteOnAnotherThread() throws Exception {
		CountDownLatch writing = new CountDownLatch(1);
		CountDownLatch finish = new CountDownLatch(1);
		// The writer stays inside doWriteAction until finish is counted down, so the store is held
		// for writing the whole time the reader tries.
		Thread writer = new Thread(() -> new GpsStore(m_app).doWriteAction(db -> {
			writing.countDown();
			try {
				finish.await();
			} catch (InterruptedException e) {
				// The lambda cannot throw a checked exception, so the interrupt is rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		}, "test write"));
		// The list is added to on the reader thread and read on the test thread.
		List<List<GpsFixData>> read = new CopyOnWriteArrayList<>();
		Thread reader = new Thread(() -> read.add(new GpsStore(m_app).getFixesToSend()));
		writer.start();
		writing.await();
		reader.start();
		// Wait until the reader is parked in a timed wait, meaning it is blocked on the write,
		// before letting the writer finish.
		while (reader.getState() != Thread.State.TIMED_WAITING && reader.isAlive()) {
			Thread.sleep(10);
		}
		finish.countDown();
		// The five-second joins keep a deadlock from hanging the test; it fails on the assertions
		// instead.
		writer.join(5000);
		reader.join(5000);

		assertFalse(writer.isAlive());
		assertEquals(1, read.size());
	}

	@Test
	public void requestsNoUpdatesWhenTrackingDisabled() {
		m_configValues.setValue("gpsAuthorizedByUser", "disabled");
		Robolectric.buildService(LocationService.class).create().startCommand(0, 0);

		assertTrue(shadowOf(m_locationManager).getLocationUpdateListeners().isEmpty());
	}

	/** Closes the app as the user does (MainActivity finishes) and tells whether LocationService was stopped. */
	private boolean closingAppStopsTracking() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		controller.get().finish();
		controller.destroy();
		// Drain every stopped-service intent, since services other than LocationService may be
		// stopped too.
		for (Intent intent = shadowOf(m_app).getNextStoppedService(); intent != null; intent = shadowOf(m_app).getNextStoppedService()) {
			if (intent.getComponent().getClassName().equals(LocationService.class.getName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void keepsTrackingAfterAppClosesOnlyWhenEnabledAlways() {
		assertFalse(closingAppStopsTracking());

		m_configValues.setValue("gpsAuthorizedByUser", "enabledAppOnly");
		// The same close, with only the authorization changed, must now stop tracking.
		assertTrue(closingAppStopsTracking());
	}

	@Test
	public void submissionLeavesOutFixOlderThanTwentyMinutes() {
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		AndroidAirMobilityApplication application = m_app.getAmApplication();

		// At 21 minutes old the fix is past the 20-minute limit and adds nothing to a submission.
		// At 19 minutes it is inside the limit.
		service.onLocationChanged(newLocation(44.5, -93.25, System.currentTimeMillis() - 21 * 60000L));
		assertNull(application.getAdditionalSubmissionData(null));

		service.onLocationChanged(newLocation(44.5, -93.25, System.currentTimeMillis() - 19 * 60000L));
		assertNotNull(application.getAdditionalSubmissionData(null));
	}
}
