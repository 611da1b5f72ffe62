package com.lorvaFen.airMobility.client.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.CustomApplication;
import com.lorvaFen.airMobility.client.android.gps.GpsFixData;
import com.lorvaFen.airMobility.client.android.storage.GpsStatusStore;
import com.lorvaFen.airMobility.client.android.storage.GpsStore;
import com.lorvaFen.airMobility.client.android.utils.ErrorUtils;
import com.lorvaFen.airMobility.client.android.utils.HttpUtils;
import com.lorvaFen.airMobility.client.android.utils.LooperThread;
import com.lorvaFen.airMobility.client.utils.DateUtils;
import com.lorvaFen.airMobility.client.utils.StringUtils;
import com.lorvaFen.airMobility.client.xml.Document;

import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Takes GPS fixes every gpsHotFixInterval seconds and keeps the last one for submissions. When
 * submitGpsBreadCrumbs is "true", a fix is stored in GpsStore at most every
 * gpsBreadCrumbCaptureInterval seconds, and the stored fixes are sent to the server every
 * gpsBreadCrumbSubmissionInterval seconds. All three intervals are in seconds.
 * Fixes, breadcrumbs and sends are all handled on one LooperThread, so the service never uses the
 * GPS stores from two threads at once.
 */
public class LocationService extends Service implements LocationListener
{
    private static volatile GpsFixData m_lastFix;

    private LooperThread m_looperThread;
    private Handler m_handler;
    private boolean m_isBreadCrumbs = false;
    private long m_iCaptureMillis;
    private long m_iSubmissionMillis;
    private long m_iLastCaptureTime = 0;

    /**
     * Sends the stored fixes, then runs again one submission interval later.
     */
    private Runnable m_sendRunnable = new Runnable() {
        public void run ()
        {
            sendBreadCrumbs();
            m_handler.postDelayed(this, m_iSubmissionMillis);
        }
    };

    /**
     * May return null when no fix has been taken since the process started.
     */
    public static GpsFixData getLastFix ()
    {
        return m_lastFix;
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();

        m_looperThread = new LooperThread();
        m_looperThread.start();
        m_handler = new Handler(m_looperThread.getLooper());
    }

    /**
     * Each start reads the settings again, so a start after an Options change applies them. GPS
     * tracking must be authorized by the user ("enabledAlways", "enabledAppOnly" or the older
     * "true"); otherwise the service stops.
     */
    @Override
    public void onStart (Intent intent, int idNum)
    {
        super.onStart(intent, idNum);

        AndroidAirMobilityApplication application = ((CustomApplication) getApplication()).getAmApplication();

        String sGpsTracking = application.getConfigValues().getValue("gpsAuthorizedByUser");
        if ((sGpsTracking == null) ||
            !(sGpsTracking.trim().startsWith("enabled") || sGpsTracking.trim().equalsIgnoreCase("true")))
        {
            stopSelf();
            return;
        }

        int iHotFixSeconds = getSeconds(application, "gpsHotFixInterval", 60);
        String sBreadCrumbs = application.getConfigValues().getValue("submitGpsBreadCrumbs");
        m_isBreadCrumbs = (sBreadCrumbs != null) && sBreadCrumbs.trim().equalsIgnoreCase("true");
        m_iCaptureMillis = getSeconds(application, "gpsBreadCrumbCaptureInterval", 60) * 1000L;
        m_iSubmissionMillis = getSeconds(application, "gpsBreadCrumbSubmissionInterval", 300) * 1000L;

        // A new request with the same listener replaces the earlier one. The first send comes one
        // submission interval after the start.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, iHotFixSeconds * 1000L, 0, this,
                                               m_looperThread.getLooper());
        m_handler.removeCallbacks(m_sendRunnable);
        if (m_isBreadCrumbs) {
            m_handler.postDelayed(m_sendRunnable, m_iSubmissionMillis);
        }
    }

    /**
     * An empty setting gives the default; a value that is not a number throws.
     */
    private int getSeconds (AndroidAirMobilityApplication application, String sKey, int iDefault)
    {
        int iSeconds = iDefault;
        String sSeconds = application.getConfigValues().getValue(sKey);
        if (!StringUtils.isEmpty(sSeconds)) {
            iSeconds = Integer.parseInt(sSeconds.trim());
        }
        return iSeconds;
    }

    public void onLocationChanged (Location location)
    {
        GpsFixData fixData = new GpsFixData(location.getTime(),
                                            Double.toString(location.getLatitude()),
                                            Double.toString(location.getLongitude()));
        if (location.hasAltitude()) {
            fixData.setAltitude(Double.toString(location.getAltitude()));
        }
        if (location.hasSpeed()) {
            fixData.setSpeed(Float.toString(location.getSpeed()));
        }
        if (location.hasBearing()) {
            fixData.setCourse(Float.toString(location.getBearing()));
        }
        m_lastFix = fixData;

        String sStatus = "Fix: " + fixData.getLatitude() + ", " + fixData.getLongitude();

        // A breadcrumb is stored when a capture interval has passed since the last one.
        long iNow = System.currentTimeMillis();
        if (m_isBreadCrumbs && (iNow - m_iLastCaptureTime >= m_iCaptureMillis)) {
            new GpsStore(this).addGpsFixData(fixData);
            m_iLastCaptureTime = iNow;
            sStatus += " (stored)";
        }

        new GpsStatusStore(this).updateStatus(sStatus);
    }

    public void onStatusChanged (String provider, int status, Bundle extras)
    {
    }

    public void onProviderEnabled (String provider)
    {
    }

    public void onProviderDisabled (String provider)
    {
    }

    /**
     * Sends up to GpsStore.MAX_ITEMS_PER_SEND stored fixes in one POST to serverUrl with
     * command=submitGpsData and the submission parameters; the body holds one GpsFix element per
     * fix under the root element. The fixes are removed only when the reply holds a
     * ProcessingResult; otherwise they stay for the next interval.
     */
    private void sendBreadCrumbs ()
    {
        GpsStore gpsStore = new GpsStore(this);
        List<GpsFixData> fixes = gpsStore.getFixesToSend();
        if (fixes.isEmpty()) {
            return;
        }

        AndroidAirMobilityApplication application = ((CustomApplication) getApplication()).getAmApplication();

        String sUrl = application.getServerUrl();
        sUrl = StringUtils.addURLParameter(sUrl, "command", "submitGpsData");
        Vector parameterList = application.getSubmissionParameters();
        for (int iParam = 0; iParam < parameterList.size(); iParam++) {
            String[] saParam = (String[]) parameterList.elementAt(iParam);
            sUrl = StringUtils.addURLParameter(sUrl, saParam[0], saParam[1]);
        }

        StringBuffer sbXml = new StringBuffer();
        sbXml.append("<?xml version=\"1.0\"?>");
        sbXml.append("\r\n<AirMobilityClientMessage clientVersion=\"" + application.getClientVersion().trim() + "\" deviceManufacturer=\"" + application.getDeviceManufacturer() + "\">");
        for (int iFix = 0; iFix < fixes.size(); iFix++) {
            GpsFixData fixData = fixes.get(iFix);
            sbXml.append("\r\n\t<GpsFix fixId=\"" + fixData.getFixId() + "\"");
            sbXml.append(" gpsTimestamp=\"" + DateUtils.getFullDateTimeString(new Date(fixData.getTimestamp())) + "\"");
            sbXml.append(" latitude=\"" + fixData.getLatitude() + "\"");
            sbXml.append(" longitude=\"" + fixData.getLongitude() + "\"");
            if (fixData.getAltitude() != null) {
                sbXml.append(" altitude=\"" + fixData.getAltitude() + "\"");
            }
            if (fixData.getSpeed() != null) {
                sbXml.append(" speed=\"" + fixData.getSpeed() + "\"");
            }
            if (fixData.getCourse() != null) {
                sbXml.append(" course=\"" + fixData.getCourse() + "\"");
            }
            sbXml.append("/>");
        }
        sbXml.append("\r\n</AirMobilityClientMessage>");

        String sStatus;
        try {
            String sResponse = HttpUtils.getDataString(sUrl, sbXml.toString(), "text/xml");

            Document document = new Document();
            document.initialize(sResponse);
            if (document.getNodeList("/AirMobilityServerMessage/ProcessingResult").size() == 0) {
                throw new Exception("Invalid server response. No processing result.");
            }

            gpsStore.removeItems(fixes);
            sStatus = "Sent " + fixes.size() + " fixes to server.";
        } catch (Throwable t) {
            Log.e("LocationService", "Error sending GPS data.", t);
            sStatus = "Sending " + fixes.size() + " fixes failed: " + ErrorUtils.getErrorDisplay(t);
        }

        new GpsStatusStore(this).updateStatus(sStatus);
    }

    @Override
    public void onDestroy ()
    {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        m_handler.removeCallbacks(m_sendRunnable);
        m_looperThread.terminate();
        super.onDestroy();
    }
}
