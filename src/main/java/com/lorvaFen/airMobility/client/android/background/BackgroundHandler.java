package com.lorvaFen.airMobility.client.android.background;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.lorvaFen.airMobility.client.utils.StringUtils;

/**
 * The base class for a handler to do work off the main UI thread.
 *
 */
public class BackgroundHandler extends Handler
{
    /**
     * These codes travel in arg1, not Message.what, so handleMessage must dispatch on arg1.
     */
    protected static final int BEGIN_MESSAGE = 1;
    protected static final int UPDATE_STATUS_MESSAGE = 2;
    protected static final int END_MESSAGE = 3;
    protected static final int PROCESS_COMPLETE_MESSAGE = 4;
    
    protected Activity m_activity;
    protected ProgressDialog m_dialog;
    protected String m_sProgressTitle;
    protected String m_sInitialStatus;
    protected Runnable m_runnable;
    
    /**
     * The constructor to init the handler.
     * 
     * @param activity The calling activity.
     * @param sProgressTitle The progress dialog title.
     * @param sInitialStatus The initial status message.
     */
    public BackgroundHandler(Activity activity, String sProgressTitle
        , String sInitialStatus)
    {
        m_activity = activity;
        m_sProgressTitle = sProgressTitle;
        m_sInitialStatus = sInitialStatus;
    }
    
    /**
     * Call this method from a UI thread to begin the background work.
     * 
     * @param runnable The runnable to use to retrieve the data and process it.
     */
    public void begin(Runnable runnable)
    {
        // Reuses an existing dialog, such as one handed over with setDialog, instead of stacking a
        // second one.
        if (m_dialog == null)
        {
            m_dialog = ProgressDialog.show(m_activity, m_sProgressTitle
                , m_sInitialStatus, true, false);
        }
        
        m_runnable = runnable;
        
        // Starting the thread through the message queue means handleBegin runs on this handler's
        // looper after the dialog is shown, not inside begin.
        Message msg = Message.obtain(this);
        msg.arg1 = BEGIN_MESSAGE;
        msg.sendToTarget();
    }
    
    /**
     * Signals the handler to end because the task is complete.  This can be 
     * called from non-UI threads.
     * 
     * @param success True when successfully completed, false otherwise.
     * @param sMessage The message to display to the user (error message on 
     *     failure or possibly a success message.  Can be null.
     */
    public void end(boolean success, String sMessage)
    {
        Message msg = Message.obtain(this);
        msg.arg1 = END_MESSAGE;
        // Success travels as 1 or 0 in arg2, and only exactly 1 reads back as success.
        msg.arg2 = (success ? 1 : 0);
        
        // An empty message is not attached, so handleEnd receives null for both null and empty
        // input.
        if (!StringUtils.isEmpty(sMessage))
        {
            msg.obj = sMessage;
        }
        
        msg.sendToTarget();
    }
    
    /**
     * Updates the status message in the progress dialog.  This can be called 
     * from any thread.
     * 
     * @param sStatus The message to display.
     */
    public void updateStatus(String sStatus)
    {
        Message msg = Message.obtain(this);
        msg.arg1 = UPDATE_STATUS_MESSAGE;
        msg.obj = sStatus;
        msg.sendToTarget();
    }
    
    /* (non-Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        
        if (msg.arg1 == BEGIN_MESSAGE)
        {
            handleBegin();
        }
        else if (msg.arg1 == UPDATE_STATUS_MESSAGE)
        {
            handleUpdateStatus((String) msg.obj);
        }
        else if (msg.arg1 == END_MESSAGE)
        {
            boolean success = (msg.arg2 == 1);
            String sMessage = null;
            
            // A non-String obj is dropped and treated as no message.
            if (msg.obj != null && msg.obj instanceof String)
            {
                sMessage = (String) msg.obj;
            }
            
            handleEnd(success, sMessage);
        }
    }
    
    /**
     * @return the m_dialog
     */
    public ProgressDialog getDialog()
    {
        return m_dialog;
    }

    /**
     * @param dialog the m_dialog to set
     */
    public void setDialog(ProgressDialog dialog)
    {
        m_dialog = dialog;
    }

    /**
     * When messaged, starts the retrieval and processing in a new thread.
     */
    protected void handleBegin()
    {
        // Each begin starts a new thread; the runnable is expected to call end, or the dialog
        // stays open.
        new Thread(m_runnable).start();
    }
    
    /**
     * When messaged, updates the status message on the progress dialog.
     * 
     * @param sStatus The status to display.
     */
    protected void handleUpdateStatus(String sStatus)
    {
        // Throws if an update arrives while m_dialog is null.
        m_dialog.setMessage(sStatus);
    }
    
    /**
     * When messaged, ends the handler by finishing the progress dialog.
     * 
     * @param success Whether the operation was successful.
     * @param sMessage The message to display to the user.
     */
    protected void handleEnd(boolean success, String sMessage)
    {
        try
        {
            // Dismissal can fail once the activity is gone; this is ignored so subclass handling
            // still runs.
            m_dialog.dismiss();
        }
        catch (Exception e)
        {
            //Ignore errors closing the dialog
        }
        // Cleared so that a later begin shows a new dialog instead of reusing the dismissed one.
        m_dialog = null;
    }
}
