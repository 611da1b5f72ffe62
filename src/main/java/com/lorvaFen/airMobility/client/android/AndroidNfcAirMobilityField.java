/*
 * Renders an NFC form field on Android and fills it from tag reads. getView inflates the stacked
 * or plain layout once and wires the read and clear buttons. doRead registers this field as the
 * activity's current NFC field and starts ReadNfcActivity for a result. processTagContent takes
 * the parsed record list held by the application, sends the first non-empty value to
 * receiveNfcValue and lists a view for each record. reportSuccessfulRead and reportFailedRead show
 * the outcome, and exitForm drops the views and unregisters the field, so getView builds them
 * again next time.
 */
package com.lorvaFen.airMobility.client.android;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.activity.MainActivity;
import com.lorvaFen.airMobility.client.android.activity.ReadNfcActivity;
import com.lorvaFen.airMobility.client.android.nfc.ParsedNdefRecord;
import com.lorvaFen.airMobility.client.android.utils.RegexUtils;
import com.lorvaFen.airMobility.client.field.NfcAirMobilityField;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AndroidNfcAirMobilityField extends NfcAirMobilityField implements AndroidAirMobilityField {

	protected LinearLayout m_layout;
	protected TextView m_nfcValueView;
	protected TextView m_tagInfoLabelView;
	protected LinearLayout m_tagListLayout;

	public AndroidNfcAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired) {
		super(iTemplateId, iId, sPrompt, isRequired);
	}

	public void processTagContent() {

		List<View> viewList = new ArrayList<View>();
		String sNfcValue = null;
		// The list is read and then cleared on the application, so a later call does not process
		// the same records again.
		List<ParsedNdefRecord> pnrList = ((AndroidAirMobilityApplication)m_form.getApplication()).getParsedNdefRecordList();
		((AndroidAirMobilityApplication)m_form.getApplication()).setParsedNdefRecordList(null);
		for (int iRecord = 0; iRecord < pnrList.size(); iRecord++) {
			ParsedNdefRecord record = pnrList.get(iRecord);
			// Only the first record with a non-empty value is read into the field (below). Later
			// records are still shown in the tag list.
			if (StringUtils.isEmpty(sNfcValue)) {
				sNfcValue = record.getValue();
			}
			
			AndroidAirMobilityForm androidForm = (AndroidAirMobilityForm)m_form;
			// Each record builds its own view inside the tag list; its index iRecord is passed
			// along with it.
			viewList.add(record.getView(androidForm.getActivity(), androidForm.getActivity().getLayoutInflater(), m_tagListLayout, iRecord));
		}
		// Checked against verifyRegex and kept as multiValue says, as every read is.
		receiveNfcValue(sNfcValue);
		
		// With no records, the label and the previous tag views stay as they were, though
		// receiveNfcValue above has still been called with null.
		if (!viewList.isEmpty()) {
			m_tagInfoLabelView.setVisibility(View.VISIBLE);
			m_tagListLayout.removeAllViews();
			for (View view : viewList) {
				m_tagListLayout.addView(view);
			}
		}
	}
	
	public View getView() {
		if (m_layout == null) {
			
			// Inflation happens only while m_layout is null, so the listeners below are attached
			// once per layout.
			m_layout = (LinearLayout)((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(
					m_isStacked ? R.layout.am_stacked_nfc : R.layout.am_nfc,
					null
			);	
			
			if (m_isStacked) {	
				TextView tv = (TextView)m_layout.findViewById(R.id.nfc_label);
				// A null prompt gives the label ":"; "Tag" becomes "Tag:", and "Tag:" is left
				// unchanged.
				String sLabel = m_sPrompt == null ?
						"" :
						m_sPrompt;
				if (!sLabel.endsWith(":")) {
					sLabel = sLabel + ":";
				}
				tv.setText(sLabel);
			}	
			
			m_nfcValueView = (TextView)m_layout.findViewById(R.id.current_nfc_value);

			m_tagInfoLabelView = (TextView)m_layout.findViewById(R.id.tag_info_label);
			m_tagListLayout = (LinearLayout)m_layout.findViewById(R.id.nfc_tag_list);

			Button readButton = (Button)m_layout.findViewById(R.id.read_button);
			readButton.setOnClickListener(new Button.OnClickListener () {
				public void onClick(View v) {
					doRead();
				}
			});
			
			Button clearButton = (Button)m_layout.findViewById(R.id.clear_button);
			clearButton.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clearing empties the value and the tag list and hides the tag label,
					// matching the state before any read.
					setValue("");
					m_nfcValueView.setText("Nothing read.");	
					m_tagInfoLabelView.setVisibility(View.GONE);
					m_tagListLayout.removeAllViews();
				}
				
			});

			// Runs only on first inflation, after all view fields above have been bound.
			setValueToDefault();
		}

		return m_layout;
	}

	public void doRead() {
		((AndroidAirMobilityForm)m_form).getActivity().setCurrentNfcField(this);
		try {
			Intent readNfcIntent = new Intent(Intent.ACTION_MAIN);
			readNfcIntent.setComponent(
				new ComponentName(
						(((AndroidAirMobilityForm)m_form).getActivity().getPackageName()),
						ReadNfcActivity.class.getName()
				)
			);
			((AndroidAirMobilityForm)m_form).getActivity().startActivityForResult(readNfcIntent, MainActivity.READ_NFC_REQUEST_CODE);
		}
		catch (Throwable t) {
			new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getContext())
			.setTitle("Error")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(StringUtils.getErrorDisplay(t))
			.setNegativeButton("OK", null)
			.show();
		}
	}
	
	/**
	 * Nulling the views makes the next getView inflate a fresh layout.
	 */
	public void exitForm() {
		super.exitForm();
		((AndroidAirMobilityForm)m_form).getActivity().setCurrentNfcField(null);
		m_layout = null;
		m_nfcValueView = null;
		m_tagInfoLabelView = null;
		m_tagListLayout = null;
	}
	
	@SuppressWarnings("unused")
	public void saveState(Bundle outState) {
		
	}

	@SuppressWarnings("unused")
	public void restoreState(Bundle savedInstanceState) {	
	}
	
	@SuppressWarnings("unused")
	protected boolean matchesRegex(String sNfcValue, String sRegex) {
		return RegexUtils.matches(sNfcValue, sRegex);
	}
	
	@SuppressWarnings("unused")
	public void reportSuccessfulRead(String sNfcValue) {
		m_nfcValueView.setText(sNfcValue);
	}
	
	@SuppressWarnings("unused")
	public void reportFailedRead(String sNfcValue, String sErrorMessage) {
		// For value "ABC" and error "Bad" the message is "Value: ABC\nBad"; an empty value leaves
		// out the first line.
		StringBuffer sbMessage = new StringBuffer();
		if (!StringUtils.isEmpty(sNfcValue)) {
			sbMessage.append("Value: " + sNfcValue + "\n");
		}
		sbMessage.append(sErrorMessage);
		
		new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getActivity())
		.setTitle("Error")
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(sbMessage.toString())
		.setPositiveButton("Read Again", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int iWhichButton) {
				// "Read Again" repeats the whole read through doRead, including the activity
				// launch.
				doRead();
			}
		})
		.setNegativeButton("Cancel", null)
		.show();
		
		m_nfcValueView.setText("Last scan failed.");
	}
}
