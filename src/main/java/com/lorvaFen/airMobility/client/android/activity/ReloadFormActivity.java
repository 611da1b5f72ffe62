/*
 * Rebuilds an open form from a URL. onCreate reads the form id, URL and reload options from the
 * launching intent, then shows the form layout with an optional group title and a progress dialog.
 * It tears down the current form by finishing its activity, stopping its autosave and clearing the
 * cached XML and form object on its index. A ReloadFormHandler holding the progress dialog then
 * starts a ReloadFormRunnable to fetch the data in the background. Any exception before that start
 * closes the dialog, is reported silently through ACRA and is shown in a dialog whose OK button
 * finishes this activity.
 */
package com.lorvaFen.airMobility.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.AndroidAirMobilityForm;
import com.lorvaFen.airMobility.client.android.CustomApplication;
import com.lorvaFen.airMobility.client.android.R;
import com.lorvaFen.airMobility.client.android.background.ReloadFormHandler;
import com.lorvaFen.airMobility.client.android.background.ReloadFormRunnable;
import com.lorvaFen.airMobility.client.android.utils.ErrorUtils;
import com.lorvaFen.airMobility.client.form.AirMobilityFormIndex;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import org.acra.ACRA;

/**
 *  ReloadFormActivity
 *
 **/
public class ReloadFormActivity
	extends Activity
{
   /**
	 * Restore application.
	 */
	public AndroidAirMobilityApplication getAmApplication()
	{
		return ((CustomApplication)getApplication()).getAmApplication();
	}

   /**
	 * onCreate
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		String sTitle = getIntent().getStringExtra("groupTitle");

		// Tablets get their own layout, and both layouts must contain group_title_text, which is
		// looked up only when a title was passed.
		int iLayout = R.layout.am_form;
		if (AndroidAirMobilityApplication.isTablet( this ))
			iLayout = R.layout.am_tablet_form;

		View formLayout = getLayoutInflater().inflate( iLayout, null );

		if (!StringUtils.isEmpty(sTitle))
		{
      	 TextView textView = (TextView)formLayout.findViewById(R.id.group_title_text);
      	 textView.setText(sTitle);
		}
      setContentView(formLayout);

      /*
       * Maintain a dialog box while loading form data
       */
      String sWaitTitle = getIntent().getStringExtra("waitTitle");
      ProgressDialog pd = ProgressDialog.show(this, sWaitTitle, "Initializing...");

      try
      {
         ReloadFormHandler handler;
         // A missing formId extra comes through as -1 and is still used for the lookups below.
         long iFormId = getIntent().getLongExtra("formId", -1);
         String sUrl = getIntent().getStringExtra("url");
         String sPreserve = getIntent().getStringExtra("preserve");
         String sDisplayGroupKey = getIntent().getStringExtra("displayGroupKey");
         String sReloadFieldKey = getIntent().getStringExtra("reloadFieldKey");
         String sReloadValue = getIntent().getStringExtra("reloadValue");

         // Reset form to initial state (Remove old form XML, clear form activity)
         AirMobilityFormIndex index = getAmApplication().getFormCollection().getIndexById( iFormId );
         // The form is looked up by the same id as the index, and its activity is finished first
         // so the old screen closes before its data is dropped.
         AndroidAirMobilityForm form = (AndroidAirMobilityForm)getAmApplication().getFormCollection().getFormById( getAmApplication(), iFormId, null );
         form.getActivity().finish();
         // The old form is left without exit(), so its autosave is stopped here.
         form.endSaveDataTimer();
         // Clearing both the XML and the form object leaves no old copy on the index that is
         // handed to the runnable below.
         index.setFormXml( null );
         index.setForm(null);
         handler = new ReloadFormHandler(this, getAmApplication(), Long.toString(iFormId), this, sUrl, sPreserve, sDisplayGroupKey, sReloadFieldKey, sReloadValue );
         // The handler is given the dialog here; this activity dismisses it itself only on the
         // failure path below.
         handler.setDialog(pd);

         // Process reload of form data from URL in background thread
         ReloadFormRunnable runnable = new ReloadFormRunnable(this, index, getAmApplication(), sUrl, handler );
         handler.begin( runnable );
      }
      catch( Exception e )
      {
         // A failure before the reload starts closes the wait dialog and is shown.
         pd.dismiss();
         // Reported without crashing, so the user still sees the message and the activity closes
         // through displayError.
         ACRA.getErrorReporter().handleSilentException(e);
         displayError(this, "Error", ErrorUtils.getErrorDisplay(e));
      }
   }

   /**
    * displayError
    *
    */
   public void displayError( Context context, String sTitle, String sErrorMessage )
   {
      new AlertDialog.Builder(context)
         .setIcon(android.R.drawable.ic_dialog_alert)
         .setTitle(sTitle)
         .setMessage(sErrorMessage)
         .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
             // Finishing on OK means a failed reload never leaves this half-built screen open.
             public void onClick(DialogInterface di, int arg1) {
                finish();
             }
         })
         .show();
   }

}
