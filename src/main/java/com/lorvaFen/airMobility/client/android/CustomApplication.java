package com.lorvaFen.airMobility.client.android;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application class named in the manifest. It starts ACRA, which the annotation enables with
 * no report destination, and owns the one AndroidAirMobilityApplication that every activity uses.
 */
@ReportsCrashes(formKey = "")
public class CustomApplication extends Application {
    protected AndroidAirMobilityApplication m_amApplication;

    /**
     * ACRA is initialised first, because the AndroidAirMobilityApplication constructor already
     * reports to ACRA.getErrorReporter().
     */
    @Override
    public void onCreate() {
        super.onCreate();

        ACRA.init(this);

        m_amApplication = new AndroidAirMobilityApplication(this);
    }

    public AndroidAirMobilityApplication getAmApplication() {
        return m_amApplication;
    }
}
