/*
 * Progress handler for saving a form record, showing "Saving..." through BackgroundHandler. On
 * failure it shows a Submission Error dialog on the UI thread. When a message whose arg1 is
 * EXIT_FORM_MESSAGE arrives, it runs the form's after-submission step, exits the form, clears the
 * saved record and starts the outbox service, in that order.
 */
package com.lorvaFen.airMobility.client.android.background;

import android.os.Message;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityForm;
import com.lorvaFen.airMobility.client.android.service.OutboxService;
import com.lorvaFen.airMobility.client.form.AirMobilityCommand;
import com.lorvaFen.airMobility.client.form.AirMobilityFormCommands;

import org.acra.ACRA;

public class SaveRecordHandler extends BackgroundHandler
{
    /**
     * Value that SaveRecordRunnable puts in arg1 once the record is stored in the outbox.
     */
    protected static final int EXIT_FORM_MESSAGE = 100;

    private AndroidAirMobilityForm m_saveForm;

    public SaveRecordHandler(AndroidAirMobilityForm saveForm)
    {
        super(saveForm.getActivity(), saveForm.getTitle(), "Saving...");
        m_saveForm = saveForm;
    }

    protected void handleEnd(boolean success, final String sMessage)
    {
        // The base end handling runs first, and the error dialog is then queued on the UI thread.
        super.handleEnd(success, sMessage);

        if (!success)
        {
            m_saveForm.getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The dialog offers only the current-OK command.
                    m_saveForm.displayMessage("Submission Error", sMessage, new AirMobilityCommand[] {AirMobilityFormCommands.FORM_COMMAND_CURRENT_OK });
                }
            });
        }
    }

    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);

        // Messages with any other arg1 get only the base handling.
        if (msg.arg1 == EXIT_FORM_MESSAGE)
        {
            m_saveForm.getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    m_saveForm.afterSubmission();
                    m_saveForm.exit();

                    // A failure to clear is reported silently through ACRA and does not prevent
                    // the outbox service from starting.
                    try
                    {
                        m_saveForm.clearSavedRecord();
                    }
                    catch (Throwable t)
                    {
                        ACRA.getErrorReporter().handleSilentException(new Exception("Failed to clear saved record.", t));
                    }

                    OutboxService.startOutboxService(m_saveForm.getContext());
                }
            });
        }
    }
}
