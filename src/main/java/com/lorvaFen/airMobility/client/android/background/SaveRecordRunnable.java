/*
 * Submits a form on a background thread. It runs the form's submission tasks, adds an outbox item
 * built from the form, links pending photos to the new item id, refreshes the main menu if a
 * MainActivity instance exists, then sends the exit message and ends successfully. Any Throwable
 * ends the handler with failure and a displayable error, and the exit message is not sent if the
 * failure comes first.
 */
package com.lorvaFen.airMobility.client.android.background;

import android.os.Message;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityForm;
import com.lorvaFen.airMobility.client.android.activity.MainActivity;
import com.lorvaFen.airMobility.client.android.storage.OutboxItem;
import com.lorvaFen.airMobility.client.android.storage.OutboxStore;
import com.lorvaFen.airMobility.client.utils.StringUtils;

public class SaveRecordRunnable implements Runnable
{
	private AndroidAirMobilityForm m_saveForm;
	private SaveRecordHandler m_handler;

	public SaveRecordRunnable(AndroidAirMobilityForm saveForm, SaveRecordHandler handler)
	{
		m_saveForm = saveForm;
		m_handler = handler;
	}

	public void run()
	{
		try
		{
			m_saveForm.doSubmissionTasks();

			OutboxItem item = new OutboxItem(m_saveForm);
			OutboxStore outboxStore = new OutboxStore(m_saveForm.getContext());
			Integer outboxItemIdInteger = outboxStore.addItem(item);

			// addItem can return null, in which case photos are left unmarked.
			if (outboxItemIdInteger != null)
			{
			    //update pending photos
			    m_saveForm.markPhotosSaved(outboxItemIdInteger);
			}

			final MainActivity mainActivity = MainActivity.getLastInstance();

			if (mainActivity != null)
			{
			    mainActivity.runOnUiThread(new Runnable()
			    {
			        public void run()
			        {
			            mainActivity.updateMainMenu();
			        }
			    });
			}

		    // Queued before end(true), so the handler gets the exit message as well as the success
		    // result.
		    Message msg = Message.obtain(m_handler);
		    msg.arg1 = SaveRecordHandler.EXIT_FORM_MESSAGE;
		    m_handler.sendMessage(msg);

			m_handler.end(true, null);
		}
		catch (Throwable t)
		{
	        // StringUtils.getErrorDisplay turns the caught Throwable into the text shown in the
	        // Submission Error dialog.
	        m_handler.end(false, StringUtils.getErrorDisplay(t));
		}
	}
}
