/*
 * Lets the user tap an NFC tag and hands the parsed content back to the caller. onCreate checks
 * that the device has NFC and that it is switched on, and keeps m_adapter only when both hold.
 * onResume and onPause turn foreground dispatch on and off around that adapter so tags reach this
 * screen while it is in front. Each scanned tag arrives in onNewIntent, where its NDEF records are
 * parsed and stored on the shared application object before the activity finishes with RESULT_OK;
 * a tag without records leaves the screen open with an error.
 */
package com.lorvaFen.airMobility.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.CustomApplication;
import com.lorvaFen.airMobility.client.android.R;
import com.lorvaFen.airMobility.client.android.nfc.NdefMessageParser;
import com.lorvaFen.airMobility.client.android.nfc.NfcUtils;
import com.lorvaFen.airMobility.client.android.nfc.ParsedNdefRecord;

import java.util.ArrayList;
import java.util.List;

/**
 *  ReadNfcActivity
 * 
 **/
public class ReadNfcActivity extends Activity
{
	/**
	 * Null when the device lacks NFC or has it switched off, and the lifecycle methods then skip
	 * foreground dispatch entirely.
	 */
	private NfcAdapter m_adapter;
	private PendingIntent m_pendingIntent;
	private IntentFilter[] m_aTagFilters;
	private TextView m_nfcMessageTextView;
	private String m_sCurrentNfcValue;
   
	/**
	 * Restore of application.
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
		super.onCreate(savedInstanceState);
		
		setTitle("Read NFC Tag");
		// Set first so that backing out, or any path that never reads records, reports
		// RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);

		// Default prompt, replaced below by one of two explanations when NFC can't be used;
		// whichever text is chosen is what the screen shows.
		String sNfcMessage = "Ready to read content. Tap an NFC compatible item with the back of your device.";

		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC))
		{
			m_adapter = NfcAdapter.getDefaultAdapter(this);
			if (!m_adapter.isEnabled()) {
				sNfcMessage = "NFC is not currently enabled.";
				m_adapter = null;
			}
		}
		else
			sNfcMessage = "NFC is not supported on this device.";

		// Create a PendingIntent object so the Android system can
		// populate it with the details of the tag when it is scanned.
		m_pendingIntent = PendingIntent.getActivity(this,0,new Intent(this,getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);

		// Declare intent filters to handle the intents that the developer
		// wishes to intercept. In this case, the developer is interested
		// in handling all ACTION_NDEF_DISCOVERED intents.
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
			ndef.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("fail", e);
		}
		m_aTagFilters = new IntentFilter[] {ndef, };

		View tagListView = getLayoutInflater().inflate(R.layout.nfc_read, null);
		m_nfcMessageTextView = (TextView) tagListView.findViewById( R.id.nfc_message );
		m_nfcMessageTextView.setText(sNfcMessage);
		setContentView(tagListView);
	}
	
	   
	/**
	 * onPause
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if (m_adapter != null)
			m_adapter.disableForegroundDispatch(this);
	}

	/**
	 * onResume
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Dispatch is on only while the activity is in front and is undone in onPause; with null
		// filters and tech lists this activity is offered tags of any kind.
		if (m_adapter != null)
			m_adapter.enableForegroundDispatch(this, m_pendingIntent, null, null);
	}

	/**
	 * onNewIntent
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Intents with either action are processed, and any other action is ignored.
		if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)
				|| intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) 
		{
			List<ParsedNdefRecord> pnrList = new ArrayList<ParsedNdefRecord>();

			// Pull the NDEF messages from the intent
			List<NdefMessage> ndefMessageList = NfcUtils.getMessagesFromIntent(intent);

			// Parse the records of each message
			if (ndefMessageList != null && !ndefMessageList.isEmpty()) {
				for (NdefMessage message : ndefMessageList) {
					List<ParsedNdefRecord> records = NdefMessageParser.parse(message);
					pnrList.addAll(records);
				}
			}
			
			// Records from every message are pooled, so a tag with two messages of three records
			// each yields six entries. The list is stored on the application before finishing so
			// the caller can read it after RESULT_OK.
			if (!pnrList.isEmpty()) 
			{
				getAmApplication().setParsedNdefRecordList(pnrList);	
				setResult(RESULT_OK);
				finish();
			}
			else
				displayError("No data found.");
		}
	}

	/**
	 * displayError
	 */
	public void displayError( String sMessage )
	{
		// The OK button has no listener, so the dialog just closes and the activity stays ready
		// for another tap.
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Error")
		.setMessage(sMessage)
		.setPositiveButton("Ok", null)
		.show();
	}
}
