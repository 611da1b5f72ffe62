package com.lorvaFen.airMobility.client.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.CustomApplication;
import com.lorvaFen.airMobility.client.android.activity.EmergencyAlertActivity;
import com.lorvaFen.airMobility.client.android.gps.GpsFixData;
import com.lorvaFen.airMobility.client.android.utils.Timer;
import com.lorvaFen.airMobility.client.utils.StringUtils;

/**
 * Watches the last GPS fix and starts EmergencyAlertActivity when the device has stayed within
 * emergencyAlertSensitivityDistance metres for emergencyAlertTriggerSeconds. The watch runs only
 * when emergency alerts are supported and emergencyAlertStatus is "enabled"; the alert waits until
 * the form retrieval has made an emergency alert form known. After an alert the watch stops until
 * the next start or reset.
 */
public class EmergencyAlertService extends Service
{
    private static final long CHECK_MILLIS = 1000;

    private static Timer m_repeatTimer;
    private static Timer m_triggerTimer;

    private long m_iTriggerMillis;
    private float m_fSensitivityDistance;
    private GpsFixData m_stillFix;
    private long m_iStillSince;

    private Handler m_handler = new Handler(Looper.getMainLooper());
    private Runnable m_checkRunnable = new Runnable() {
        public void run ()
        {
            String sFormId = ((CustomApplication) getApplication()).getAmApplication().getEmergencyAlertFormId();
            if (checkStill() && !StringUtils.isEmpty(sFormId)) {
                Intent alertIntent = new Intent(EmergencyAlertService.this, EmergencyAlertActivity.class);
                alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                alertIntent.putExtra("formId", Long.parseLong(sFormId));
                startActivity(alertIntent);
            } else {
                m_handler.postDelayed(this, CHECK_MILLIS);
            }
        }
    };

    public static void startEmergencyService (Context context)
    {
        context.startService(new Intent(context, EmergencyAlertService.class));
    }

    /**
     * Starts the watch again after an alert.
     */
    public static void reset (Context context)
    {
        startEmergencyService(context);
    }

    /**
     * Stops the watch and cancels the alert timers that EmergencyAlertActivity handed over.
     */
    public static void shutdown (Context context)
    {
        synchronized (EmergencyAlertService.class) {
            if (m_triggerTimer != null) {
                m_triggerTimer.terminate();
            }
            if (m_repeatTimer != null) {
                m_repeatTimer.terminate();
            }
            m_triggerTimer = null;
            m_repeatTimer = null;
        }
        context.stopService(new Intent(context, EmergencyAlertService.class));
    }

    public static synchronized void setRepeatTimer (Timer timer)
    {
        m_repeatTimer = timer;
    }

    public static synchronized void setTriggerTimer (Timer timer)
    {
        m_triggerTimer = timer;
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        return null;
    }

    /**
     * Each start reads the settings again and begins a new watch; when the alert is not in
     * effect the service stops.
     */
    @Override
    public void onStart (Intent intent, int idNum)
    {
        super.onStart(intent, idNum);

        m_handler.removeCallbacks(m_checkRunnable);

        AndroidAirMobilityApplication application = ((CustomApplication) getApplication()).getAmApplication();
        String sStatus = application.getConfigValues().getValue("emergencyAlertStatus");
        if (!application.isEmergencyAlertSupported() ||
            (sStatus == null) || !sStatus.trim().equals("enabled"))
        {
            stopSelf();
            return;
        }

        m_iTriggerMillis = Integer.parseInt(application.getConfigValues().getValue("emergencyAlertTriggerSeconds")) * 1000L;
        m_fSensitivityDistance = Float.parseFloat(application.getConfigValues().getValue("emergencyAlertSensitivityDistance"));
        m_stillFix = null;

        m_handler.post(m_checkRunnable);
    }

    /**
     * The still period begins with the first fix seen and starts over whenever a fix lies more
     * than the sensitivity distance from that fix. Without any fix the device counts as moving.
     */
    private boolean checkStill ()
    {
        GpsFixData fixData = LocationService.getLastFix();
        if (fixData == null) {
            return false;
        }

        long iNow = SystemClock.elapsedRealtime();
        if (m_stillFix != null) {
            float[] faDistance = new float[1];
            Location.distanceBetween(Double.parseDouble(m_stillFix.getLatitude()),
                                     Double.parseDouble(m_stillFix.getLongitude()),
                                     Double.parseDouble(fixData.getLatitude()),
                                     Double.parseDouble(fixData.getLongitude()),
                                     faDistance);
            if (faDistance[0] <= m_fSensitivityDistance) {
                return iNow - m_iStillSince >= m_iTriggerMillis;
            }
        }

        m_stillFix = fixData;
        m_iStillSince = iNow;
        return false;
    }

    @Override
    public void onDestroy ()
    {
        m_handler.removeCallbacks(m_checkRunnable);
        super.onDestroy();
    }
}
