/*
 * Shows a numeric form field as an EditText on Android. getView inflates the layout once, picking
 * the tablet or phone variant, or the cust1 variant when the form's cust1 attribute is "true". It
 * then sets the label, an optional length limit and optional descriptions. Typing marks the field
 * changed, and losing focus after a change makes the form update all fields. launchForm builds the
 * view early because setValue only writes into an existing EditText, and exitForm drops the views.
 */
package com.lorvaFen.airMobility.client.android;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.field.NumericAirMobilityField;
import com.lorvaFen.airMobility.client.utils.StringUtils;

public class AndroidNumericAirMobilityField extends NumericAirMobilityField implements AndroidAirMobilityField {

	private TextView m_labelTextView;
	private LinearLayout m_layout;
	/**
	 * Set by the text watcher and cleared when focus leaves, so one edit causes at most one form
	 * update.
	 */
	private volatile boolean m_isChanged = false;
	private EditText m_editText;
	
	public AndroidNumericAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired, String sDefaultValue, int iMaxLength, int iPrecision, boolean allowNegatives) {
		super(iTemplateId, iId, sPrompt, isRequired, sDefaultValue, iMaxLength, iPrecision, allowNegatives);
	}

	public synchronized View getView() {

		if (m_layout == null) {

			int iLayout;
			if (AndroidAirMobilityApplication.isTablet(((AndroidAirMobilityForm)m_form).getContext())) {
				iLayout = R.layout.am_tablet_numeric;
			}
			else {
				iLayout = R.layout.am_numeric;
			}

			String sCust1 = m_form.getAttribute("cust1");
			// Trimmed and case-insensitive, so " TRUE " counts; a missing attribute counts as
			// false.
			boolean isCust1 = ((sCust1 != null) && sCust1.trim().equalsIgnoreCase("true"));

			// cust1 overrides the tablet-or-phone choice made just above.
			if (isCust1) {
				iLayout = R.layout.am_tablet_cust1_numeric;
			}
			
			m_layout = (LinearLayout)((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(
					iLayout,
					null
			);	

			m_labelTextView = (TextView)m_layout.findViewById(R.id.label);
			String sLabel = m_sPrompt == null ?
					"" :
					m_sPrompt;
					if (!sLabel.endsWith(":")) {
						sLabel = sLabel + ":";
					}
					m_labelTextView.setText(sLabel);

					m_editText = (EditText)m_layout.findViewById(R.id.edit_text);
					
					// A max length of zero or less leaves the text unlimited.
					if (m_iMaxLength > 0) {
						InputFilter[] aFilter = new InputFilter[1];
						aFilter[0] = new InputFilter.LengthFilter(m_iMaxLength);
						
						m_editText.setFilters(aFilter);
					}
					
					// The description views are filled only when an attribute is non-empty;
					// otherwise they keep their layout text.
					if (isCust1) {
						String sDesc1 = getAttribute("description1");
						if (!StringUtils.isEmpty(sDesc1)) {
							TextView dtv1 = (TextView)m_layout.findViewById(R.id.desc1);
							dtv1.setText(sDesc1);
						}
						
						String sDesc2 = getAttribute("description2");
						if (!StringUtils.isEmpty(sDesc2)) {
							TextView dtv2 = (TextView)m_layout.findViewById(R.id.desc2);
							dtv2.setText(sDesc2);
						}
					}

					m_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						public void onFocusChange(View v, boolean hasFocus) {
							// The flag is reset before the form update, so a focus change without
							// new typing does not trigger a second update.
							if (!hasFocus && m_isChanged) {
								m_isChanged = false;
								((AndroidAirMobilityForm)m_form).updateAllFields();
							}
						}
					});

					m_editText.addTextChangedListener(new TextWatcher() {
						public void afterTextChanged(Editable editable) {
							m_isChanged = true;
						}

						public void beforeTextChanged(CharSequence s, int iStart, int iCount, int iAfter) {
							;
						}

						public void onTextChanged(CharSequence s, int start, int before, int count) {
							;
						}
					});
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
		getView();
	}

	@SuppressWarnings("unused")
	public void restoreState(Bundle savedInstanceState) {	
	}

	@SuppressWarnings("unused")
	public void saveState(Bundle outState) {		
	}
	
	@Override
	public String getValueDisplay() {
		// Ensures the EditText exists; after exitForm this inflates a new, empty layout, so the
		// value read then is "".
		getView();
		String sValue = null;
		if (!(m_editText == null) && (m_editText.getText() != null)) {
			sValue = m_editText.getText().toString();
		}
		if (sValue == null) {
			sValue = "";
		}
		return sValue;
	}
	
	@Override
	public void setValue(String sValue) {
		// Before the view exists the value is dropped, since the EditText is the only place shown
		// here that holds it.
		if (!(m_editText == null)) {
			m_editText.setText(sValue);
		}
	}
}
