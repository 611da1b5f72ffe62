package com.lorvaFen.airMobility.client.android.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.AndroidConfigValues;
import com.lorvaFen.airMobility.client.android.CustomApplication;
import com.lorvaFen.airMobility.client.android.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ConfigValuesUpdateReceiverTest {

    @Test
    public void broadcastChangeReachesTheRunningConfigValues() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        AndroidAirMobilityApplication application = ((CustomApplication) context).getAmApplication();
        // MainActivity.onCreate registers the receiver
        Robolectric.buildActivity(MainActivity.class).create();

        // The sender holds its own copy of the values, as OutboxService does.
        AndroidConfigValues senderValues = new AndroidConfigValues();
        senderValues.init(context);
        Vector configList = new Vector();
        configList.addElement(new String[] {"welcomeText", "Changed by the server"});
        // The change is applied to senderValues, a different object from the application's values.
        // Those can only see it through the broadcast.
        AndroidAirMobilityApplication.updateConfigValues(configList, senderValues, context);
        // This delivers the broadcast queued on the main looper. Without it the receiver would not
        // have run when the assertion is checked.
        ShadowLooper.idleMainLooper();

        assertEquals("Changed by the server", application.getConfigValues().getValue("welcomeText"));
    }
}
