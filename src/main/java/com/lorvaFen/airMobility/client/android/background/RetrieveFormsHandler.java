package com.lorvaFen.airMobility.client.android.background;

import com.lorvaFen.airMobility.client.android.activity.MainActivity;

/**
 * The handler to retrieve the forms on a background thread.
 *
 */
public class RetrieveFormsHandler extends BackgroundHandler
{
    private MainActivity m_mainActivity;
    
    /**
     * The constructor to init the handler.
     * 
     * @param mainActivity The main activity that initiated the retrieval of the
     *     forms. 
     */
    public RetrieveFormsHandler(MainActivity mainActivity)
    {
        super(mainActivity, "Synchronizing with Server", "Initializing...");
        
        m_mainActivity = mainActivity;
    }
    
    /* (non-Javadoc)
     * @see com.lorvaFen.airMobility.client.android.background.BackgroundHandler#handleEnd(boolean, java.lang.String)
     */
    @Override
    protected void handleEnd(boolean success, String sMessage)
    {
        // The activity is notified before the base class dismisses the dialog.
        m_mainActivity.handleEndRetrieveForms(success, sMessage);
        super.handleEnd(success, sMessage);
    }
}
