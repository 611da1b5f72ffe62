package com.lorvaFen.airMobility.client.android.background;

import android.app.Activity;

/**
 * The handler to do work off the main UI thread.  This work will eventually 
 * pass a response back to an activity.
 *
 */
public class QueryHandler extends BackgroundHandler
{
    private QueryListener m_listener;
    
    /**
     * The constructor to init the handler.
     * 
     * @param activity The calling activity.
     * @param sProgressTitle The progress dialog title.
     * @param listener The listener to receive the query response.
     */
    public QueryHandler(Activity activity, String sProgressTitle, QueryListener listener)
    {
        super(activity, sProgressTitle, "Initializing...");
        
        m_listener = listener;
    }
    
    /* (non-Javadoc)
     * @see com.lorvaFen.airMobility.client.android.background.BackgroundHandler#handleEnd(boolean, java.lang.String)
     */
    @Override
    protected void handleEnd(final boolean success, final String sMessage)
    {
        // The listener call and the second dismiss are queued after the dismiss at the bottom, so
        // the dialog is already closed when the listener runs.
        post(new Runnable()
        {
            public void run()
            {
                if (m_listener != null)
                {
                    m_listener.handleQueryResponse(success, sMessage);
                }
                
                QueryHandler.super.handleEnd(success, sMessage);
            }
        });
        
        super.handleEnd(success, sMessage);
    }
}
