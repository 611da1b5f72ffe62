/*
 * Shows a phone number form field as a labelled EditText on Android, inflating a tablet or phone
 * layout once in getView. The value lives only in the EditText: setValue writes to it when it
 * exists, and getValueDisplay reads from it. launchForm builds the view early so values can be
 * set, and exitForm drops the views so they are rebuilt.
 */
package com.lorvaFen.airMobility.client.android;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.field.PhoneNumberAirMobilityField;

public class AndroidPhoneNumberAirMobilityField extends PhoneNumberAirMobilityField implements AndroidAirMobilityField {

	private TextView m_labelTextView;
	private LinearLayout m_layout;
	private EditText m_editText;
	
	public AndroidPhoneNumberAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired) {
		super(iTemplateId, iId, sPrompt, isRequired);
	}

	public View getView() {

		if (m_layout == null) {

			int iLayout;
			if (AndroidAirMobilityApplication.isTablet(((AndroidAirMobilityForm)m_form).getContext())) {
				iLayout = R.layout.am_tablet_phone_number;
			}
			else {
				iLayout = R.layout.am_phone_number;
			}

			m_layout = (LinearLayout)((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(
					iLayout,
					null
			);	

			m_labelTextView = (TextView)m_layout.findViewById(R.id.label);
			// A null prompt becomes ":"; a prompt without a trailing colon gets one added.
			String sLabel = m_sPrompt == null ?
					"" :
					m_sPrompt;
					if (!sLabel.endsWith(":")) {
						sLabel = sLabel + ":";
					}
					m_labelTextView.setText(sLabel);

					m_editText = (EditText)m_layout.findViewById(R.id.edit_text);
		}

		return m_layout;
	}

	public void exitForm() {
		super.exitForm();
		m_layout = null;
		m_labelTextView = null;
		m_editText = null;
	}

	public void launchForm() {
		super.launchForm();
		// Building the view here gives setValue an EditText to write into.
		getView();
	}

	@SuppressWarnings("unused")
	public void restoreState(Bundle savedInstanceState) {	
	}

	@SuppressWarnings("unused")
	public void saveState(Bundle outState) {		
	}
	
	@Override
	public void setValue(String sValue) {
		// Values set before the view exists are ignored.
		if (!(m_editText == null)) {
			m_editText.setText(sValue);
		}
	}
	
	@Override
	public String getValueDisplay() {
		// Makes sure m_editText is bound before its text is read, re-inflating after exitForm.
		getView();
		String sValue = m_editText.getText().toString();
		if (sValue == null) {
			sValue = "";
		}
		return sValue;
	}
}
