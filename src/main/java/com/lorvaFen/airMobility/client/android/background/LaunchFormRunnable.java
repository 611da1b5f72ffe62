package com.lorvaFen.airMobility.client.android.background;

import android.os.Bundle;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.AndroidAirMobilityForm;
import com.lorvaFen.airMobility.client.android.activity.FormActivity;

import org.acra.ACRA;

/**
 * The runnable that launches a form.  This class creates the form that is held 
 * in the FormActivity.  The form is then set in the activity to store the state
 * even if the activity goes away on a config change.  The reason this step
 * is done in this class and not the handler directly is because the initialize
 * method of the form needs to be called on the UI thread since it could adjust 
 * the UI. 
 *
 */
public class LaunchFormRunnable implements Runnable
{
    private FormActivity m_formActivity;
    private AndroidAirMobilityApplication m_application;
    private long m_iFormId;
    private Bundle m_savedFormBundle;
    private LaunchFormHandler m_handler;
    
    /**
     * Constructor to init the class.
     * 
     * @param formActivity The form activity being launched which holds the 
     *     persistent activity data.
     * @param application The main application.
     * @param iFormId The db form id.
     * @param savedFormBundle Information about the saved form.
     * @param handler The handler to drive the launching of the form.
     */
    public LaunchFormRunnable(FormActivity formActivity, AndroidAirMobilityApplication application
        , long iFormId, Bundle savedFormBundle, LaunchFormHandler handler)
    {
        m_formActivity = formActivity;
        m_application = application;
        m_iFormId = iFormId;
        m_savedFormBundle = savedFormBundle;
        m_handler = handler;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        try
        {
            if (m_savedFormBundle != null)
            {
                String saReloadParameters[] = m_savedFormBundle.getStringArray("reloadParameters");
                
                // Only a bundle with exactly three entries, in the order url, fields to preserve,
                // last reload values, triggers a reload; anything else launches from the stored
                // form.
                if (saReloadParameters != null && saReloadParameters.length == 3)
                {
                    String sUrl = saReloadParameters[0];
                    String sFieldsToPreserve = saReloadParameters[1];
                    String sSetLastReloadValues = saReloadParameters[2];
                    
                    // Runs on this background thread; the fetched XML replaces the form before
                    // createForm reads it.
                    final String sFormXml = m_application.getServerUtils().retrieveServerString(m_handler, sUrl);
                    m_savedFormBundle.putString("reloadUrl", sUrl);
                    m_savedFormBundle.putString("fieldsToPreserve", sFieldsToPreserve);
                    m_savedFormBundle.putString("setLastReloadValues", sSetLastReloadValues);
                    m_application.getFormCollection().replaceForm(sFormXml);
                }
            }
            
            final AndroidAirMobilityForm form = m_formActivity.createForm(m_iFormId);
            
            // initialize may change the UI, so it runs on the UI thread while the network work
            // stays here.
            m_formActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        form.initialize();
                        // The bundle is set before end so handleEnd reads it when the END message
                        // is processed.
                        m_handler.setLaunchBundle(m_savedFormBundle);
                        m_handler.end(true, null);
                    }
                    catch (Exception e)
                    {
                        ACRA.getErrorReporter().handleSilentException(e);
                        // Clears the half-built form so a later launch does not reuse it.
                        m_formActivity.setForm(null);
                        m_handler.end(false, "Error loading form.");
                    }
                }
            });
        }
        catch (Throwable t)
        {
            // Catches Throwable so that any failure before posting still calls end and closes the
            // dialog.
            ACRA.getErrorReporter().handleSilentException(t);
            m_formActivity.setForm(null);
            m_handler.end(false, "Error loading form.");
        }
    }
}
