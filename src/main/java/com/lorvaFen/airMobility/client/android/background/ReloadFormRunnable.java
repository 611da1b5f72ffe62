package com.lorvaFen.airMobility.client.android.background;

import android.content.Context;
import android.util.Log;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.storage.FormStore;
import com.lorvaFen.airMobility.client.android.utils.ErrorUtils;
import com.lorvaFen.airMobility.client.form.AirMobilityFormIndex;

/**
 * The class called by the handler to reload the form from a server database.
 *
 */
public class ReloadFormRunnable implements Runnable
{
    private Context m_context;
    private AirMobilityFormIndex m_index;
    private AndroidAirMobilityApplication m_application;
    private String m_sUrl;
    private BackgroundHandler m_handler;
    
    /**
     * The constructor to init the class.
     * 
     * @param context The context.
     * @param index The form index to update.
     * @param application The application.
     * @param sUrl The url to retrieve by making a server call.
     * @param handler The handler to message when the call is done.
     */
    public ReloadFormRunnable(Context context, AirMobilityFormIndex index, AndroidAirMobilityApplication application
        , String sUrl, BackgroundHandler handler)
    {
        m_context = context;
        m_index = index;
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
            Log.d("ReloadFormRunnable", m_sUrl);
            sResponse = m_application.getServerUtils().retrieveServerString(m_handler, m_sUrl);
            Log.d("ReloadFormRunnable", sResponse);            
            // Throws if the response is null, which sends the run to the failure path before
            // anything is stored.
            Log.d("ReloadFormRunnalbe", "Response Length: " + sResponse.length());
            
            FormStore store = new FormStore(m_context);
            // The in-memory index is updated before the stored copy; if saving fails the index
            // already holds the new XML while success is reported as false.
            m_index.setFormXml(sResponse);
            store.setFormXml(m_index.getId(), sResponse);
        }
        catch (Throwable t)
        {
            success = false;
            sResponse = ErrorUtils.getErrorDisplay(t);
        }
        
        m_handler.end(success, sResponse);
    }
}
