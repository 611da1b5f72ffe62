package com.lorvaFen.airMobility.client.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;

/**
 * Receives com.lorvaFen.airMobility.CONFIG_VALUES_UPDATED, sent by
 * AndroidAirMobilityApplication.updateConfigValues with the data
 * config://update?configKey=..&configOldValue=..&configNewValue=.. for each changed value. The
 * sender may hold its own copy of the config values (OutboxService does), so the new value is
 * applied to the running application's values here before the application is told of the change.
 */
public class ConfigValuesUpdateReceiver extends BroadcastReceiver {
    protected AndroidAirMobilityApplication m_application;

    public ConfigValuesUpdateReceiver(AndroidAirMobilityApplication application) {
        m_application = application;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        // Same layout as the entries of AndroidConfigValues.update: key, old value, new value.
        String[] saChanged = new String[3];
        saChanged[0] = uri.getQueryParameter("configKey");
        saChanged[1] = uri.getQueryParameter("configOldValue");
        saChanged[2] = uri.getQueryParameter("configNewValue");

        m_application.getConfigValues().setValue(saChanged[0], saChanged[2]);
        m_application.handleChangedConfigValue(saChanged);
    }
}
