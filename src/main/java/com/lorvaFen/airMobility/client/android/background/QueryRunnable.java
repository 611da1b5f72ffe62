package com.lorvaFen.airMobility.client.android.background;

import android.util.Log;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.utils.ErrorUtils;

/**
 * The class called by the handler to retrieve query data from the server.
 *
 */
public class QueryRunnable implements Runnable
{
    private AndroidAirMobilityApplication m_application;
    private String m_sUrl;
    private BackgroundHandler m_handler;
    
    /**
     * The constructor to init the class.
     * 
     * @param application The application.
     * @param sUrl The url to retrieve by making a server call.
     * @param handler The handler to message when the call is done.
     */
    public QueryRunnable(AndroidAirMobilityApplication application, String sUrl, BackgroundHandler handler)
    {
        m_application = application;
        m_sUrl = sUrl;
        m_handler = handler;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        boolean success = true;
        String sResponse = null;
        
        try
        {
            Log.d("QueryRunnable", m_sUrl);
            // The handler is passed so status updates can reach the dialog during the call.
            sResponse = m_application.getServerUtils().retrieveServerString(m_handler, m_sUrl);
            // A null response would make this log call throw, and the query would be reported as
            // failed.
            Log.d("QueryRunnable", sResponse);
        }
        catch (Throwable t)
        {
            // On failure the response carries the display text of the error, which the listener
            // receives in place of data.
            success = false;
            sResponse = ErrorUtils.getErrorDisplay(t);
        }
        
        // Always called, so the dialog is always closed whatever the outcome.
        m_handler.end(success, sResponse);
    }
}
