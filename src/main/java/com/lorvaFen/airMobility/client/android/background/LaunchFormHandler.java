package com.lorvaFen.airMobility.client.android.background;

import android.os.Bundle;

import com.lorvaFen.airMobility.client.android.activity.FormActivity;

/**
 * The handler for launching the form in a background thread.
 *
 */
public class LaunchFormHandler extends BackgroundHandler
{
    private FormActivity m_formActivity;
    private Bundle m_launchBundle;
    
    /**
     * The constructor to set up the handler.
     * 
     * @param formActivity The form activity that is handling this class.
     * @param sFormTitle The form title.
     */
    public LaunchFormHandler(FormActivity formActivity, String sFormTitle)
    {
        super(formActivity, sFormTitle, "Initializing...");
        
        m_formActivity = formActivity;
    }
    
    /* (non-Javadoc)
     * @see com.lorvaFen.airMobility.client.android.background.BackgroundHandler#handleEnd(boolean, java.lang.String)
     */
    @Override
    protected void handleEnd(boolean success, String sMessage)
    {
        // The dialog is dismissed before the form UI is built or an error is shown.
        super.handleEnd(success, sMessage);
        
        if (success)
        {
            // The UI is built before the saved bundle is applied to the form.
            m_formActivity.createUi();
            m_formActivity.launchForm(m_launchBundle);
        }
        else
        {
            m_formActivity.showLaunchError(sMessage);
        }
    }

    /**
     * @return the m_launchBundle
     */
    public Bundle getLaunchBundle()
    {
        return m_launchBundle;
    }

    /**
     * @param launchBundle the m_launchBundle to set
     */
    public void setLaunchBundle(Bundle launchBundle)
    {
        m_launchBundle = launchBundle;
    }
}
