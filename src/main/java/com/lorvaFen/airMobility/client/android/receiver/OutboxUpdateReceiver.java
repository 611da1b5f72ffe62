package com.lorvaFen.airMobility.client.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvaFen.airMobility.client.android.activity.MainActivity;

/**
 * Receives com.lorvaFen.airMobility.OUTBOX_UPDATED, which OutboxService sends after each item it
 * submits, and redraws the main menu so the Outbox row shows the new count.
 */
public class OutboxUpdateReceiver extends BroadcastReceiver {
    protected MainActivity m_mainActivity;

    public OutboxUpdateReceiver(MainActivity mainActivity) {
        m_mainActivity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        m_mainActivity.updateMainMenu();
    }
}
