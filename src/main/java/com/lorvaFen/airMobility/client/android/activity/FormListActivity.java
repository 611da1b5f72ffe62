package com.lorvaFen.airMobility.client.android.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.CustomApplication;
import com.lorvaFen.airMobility.client.form.AirMobilityFormCollection;

import java.util.ArrayList;
import java.util.List;

/**
 *  FormListActivity
 *
 **/
public class FormListActivity
	extends ListActivity
{
   /**
	 * Restore of application.
	 */
	public AndroidAirMobilityApplication getAmApplication()
	{
		// The cast assumes the application object declared for this package is a
		// CustomApplication; any other type throws ClassCastException.
		return ((CustomApplication)getApplication()).getAmApplication();
	}

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		/*
		 * If we have forms, display them in the list.
		 */
		AirMobilityFormCollection formCollection = getAmApplication().getFormCollection();
		// A null or empty collection falls through to the error dialog, leaving the list with no
		// adapter.
		if (formCollection != null && !formCollection.isEmpty())
		{
			List<String> formList = new ArrayList<String>();
			// List positions match collection indexes one to one, which onListItemClick relies on
			// when it passes the position on.
			for (int iForm = 0; iForm < formCollection.size(); iForm++)
				formList.add(formCollection.getFormIndex(iForm).getTitle());
			setListAdapter(new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1, formList ));
		}
		/*
		 * Otherwise show an error and close the activity when dismissed.
		 */
		else
		{
			// The activity stays open behind the dialog until Ok is pressed.
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Error")
				.setMessage("There are no forms assigned to this device.")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	finish();
	                    }
	            	})
				.show();
		}
	}

   /**
	 * onListItemClick
	 */
	@Override
	protected void onListItemClick( ListView list, View view, int iPosition, long id )
	{
		/*
		 * Launch the form activity with the current selection.
		 */
		Intent formIntent = new Intent(Intent.ACTION_MAIN);
		formIntent.setComponent(new ComponentName(getPackageName(), FormActivity.class.getName()));
		formIntent.setData(Uri.parse("form://launch/" + Integer.toString(iPosition)));
		// The request code must match the check in onActivityResult.
		startActivityForResult( formIntent, MainActivity.VIEW_FORM_REQUEST_CODE );
	}

	/**
	 * onActivityResult
	 */
	@Override
	protected void onActivityResult( int iRequestCode, int iResultCode, Intent data )
	{
		/*
		 * Handle result code from form activity.
		 */
		if (iRequestCode == MainActivity.VIEW_FORM_REQUEST_CODE)
		{
			/*
			 * If manual sync was requested, finish out.
			 */
			if (iResultCode == FormActivity.FORM_COMPLETED_RESULT_CODE)
				finish();
		}
	}
}
