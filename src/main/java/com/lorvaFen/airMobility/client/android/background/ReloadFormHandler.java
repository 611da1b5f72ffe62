package com.lorvaFen.airMobility.client.android.background;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.activity.FormActivity;
import com.lorvaFen.airMobility.client.android.activity.ReloadFormActivity;
import com.lorvaFen.airMobility.client.android.utils.ErrorUtils;

import org.acra.ACRA;

/**
 * The handler that is used to reload a form from the server.
 *
 */
public class ReloadFormHandler extends BackgroundHandler
{
    private ReloadFormActivity m_reloadFormActivity;
    private String m_sFormId;
    private String m_sUrl;
    private AndroidAirMobilityApplication m_application;
    private String m_sPreserve;
    private String m_sDisplayGroupKey;
    private String m_sReloadValue;
    private String m_sReloadFieldKey;
    
    /**
     * The constructor to init the handler.
     * 
     * @param activity The calling activity.
     * @param application The application.
     * @param sFormId The form id to reload.
     * @param reloadFormActivity The form that is reloading the other form.
     * @param sUrl The url to call to get a URL to the new form.
     * @param sPreserve Fields to preserve.
     * @param sDisplayGroupKey
     * @param sReloadFieldKey The key of the reload field.
     * @param sReloadValue
     */
    public ReloadFormHandler(Activity activity, AndroidAirMobilityApplication application,
        String sFormId, ReloadFormActivity reloadFormActivity, String sUrl, String sPreserve,
        String sDisplayGroupKey, String sReloadFieldKey, String sReloadValue)
    {
        super(activity, "Retrieving Store List", "Initializing...");
        
        m_sUrl = sUrl;
        m_application = application;
        m_sFormId = sFormId;
        m_reloadFormActivity = reloadFormActivity;
        m_sPreserve = sPreserve;
        m_sDisplayGroupKey = sDisplayGroupKey;
        m_sReloadFieldKey = sReloadFieldKey;
        m_sReloadValue = sReloadValue;
    }
    
    /* (non-Javadoc)
     * @see com.lorvaFen.airMobility.client.android.background.BackgroundHandler#handleEnd(boolean, java.lang.String)
     */
    @Override
    protected void handleEnd(final boolean success, final String sMessage)
    {
        // Everything is posted, so the dismiss in the base class runs only after the next activity
        // is started or the error is shown.
        post(new Runnable()
        {
            /* (non-Javadoc)
             * @see java.lang.Runnable#run()
             */
            public void run()
            {
                if (success)
                {
                    try
                    {
                        Intent formIntent = new Intent(Intent.ACTION_MAIN); 
                        formIntent.setComponent(new ComponentName(m_reloadFormActivity.getPackageName()
                            , FormActivity.class.getName()));
                        // The form id goes in the URI path and the reload details go in extras
                        // under the keys that FormActivity reads.
                        formIntent.setData(Uri.parse("form://launch/" + m_sFormId));
                        formIntent.putExtra("reloadUrl", m_sUrl);
                        formIntent.putExtra("fieldsToPreserve", m_sPreserve);
                        formIntent.putExtra("displayGroupKey", m_sDisplayGroupKey);
                        
                        // Joined as "<key>;<value>", e.g. key "store" and value "5" give
                        // "store;5". A semicolon inside the key would make the split ambiguous.
                        String sLastReloadValues = m_sReloadFieldKey + ";" + m_sReloadValue;
                        formIntent.putExtra("setLastReloadValues", sLastReloadValues);
                        m_activity.startActivity(formIntent);
                        // The reloading activity finishes only after the new form activity starts
                        // successfully; on error it stays open to show the message.
                        m_reloadFormActivity.finish();
                    }
                    catch (Exception e)
                    {
                        ACRA.getErrorReporter().handleSilentException(e);
                        m_reloadFormActivity.displayError(m_reloadFormActivity, "Error" , ErrorUtils.getErrorDisplay(e));
                    }
                }
                else
                {
                    m_reloadFormActivity.displayError(m_reloadFormActivity, "Error", sMessage);
                }
                
                ReloadFormHandler.super.handleEnd(success, sMessage);
            }
        });
    }
}
