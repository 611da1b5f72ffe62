package com.lorvaFen.airMobility.client.android;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.field.LargeTextAirMobilityField;
import com.lorvaFen.airMobility.client.utils.StringUtils;

/**
 * Multi-line text field. Shown either alone or, when m_isStacked is set, below a label inside a
 * layout.
 */
public class AndroidLargeTextAirMobilityField extends LargeTextAirMobilityField implements AndroidAirMobilityField {
	// +------------------------------------------------------------------------------------------+
	// | INSTANCE VARIABLES
	// +------------------------------------------------------------------------------------------+
	protected EditText m_editText;
	protected LinearLayout m_layout;
	

	// +------------------------------------------------------------------------------------------+
	// | CONSTRUCTOR
	// +------------------------------------------------------------------------------------------+
	public AndroidLargeTextAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired, String sDefaultValue) {
		super(iTemplateId, iId, sPrompt, isRequired, sDefaultValue);
	}

	/** Returns the field's view (the stacked layout or the EditText), creating it if needed. */
	synchronized public View getView() {
		// create if needed
		if (m_editText == null) {
			// m_editText is the only creation guard, so m_layout must be set in the same pass
			// whenever the field is stacked.
			if (m_isStacked) {
				// inflate the stacked layout and get the edit view
				int iLayout = R.layout.am_stacked_large_text;
				if (AndroidAirMobilityApplication.isTablet(((AndroidAirMobilityForm) m_form).getContext())) {
					iLayout = R.layout.am_tablet_stacked_large_text;
				}
				m_layout = (LinearLayout) ((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(iLayout, null);
				// get the label view and set it to the prompt
				TextView labelTextView = (TextView) m_layout.findViewById(R.id.label);
				// add field prompt to the view
				String sLabel = m_sPrompt == null ? "" : m_sPrompt; //$NON-NLS-1$
				// Adds a colon only when the prompt lacks one. A null prompt shows just ":".
				sLabel = sLabel.endsWith(":") ? sLabel : sLabel + ":"; //$NON-NLS-1$//$NON-NLS-2$
				labelTextView.setText(sLabel);
				// get the edit text view
				m_editText = (EditText) m_layout.findViewById(R.id.edit_text);
			}
			// else just pull in the stand alone editText
			else {
				m_editText = (EditText) ((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(R.layout.am_large_text, null);
				// capitalize the first letter of sentences?
				String sFormat = getAttribute("format"); //$NON-NLS-1$
				// Sentence capitalisation is on unless format is exactly NO_CAPS after trimming; the
				// text stays multi-line either way. Stacked layouts take their input type from the
				// layout file.
				if (sFormat == null || !sFormat.trim().equals("NO_CAPS")) { //$NON-NLS-1$
					m_editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
				}
			}
		}

		// Returns the outer layout when stacked so the label is shown along with the edit box.
		return m_isStacked ? m_layout : m_editText;

	}

	public void restoreState(Bundle savedInstanceState) {
	}

	public void saveState(Bundle outState) {
	}

	public void exitForm() {
		super.exitForm();
		// Clears both views together so getView() rebuilds them on the next launch.
		m_editText = null;
		m_layout = null;

	}

	/** Gets the field value */
	public String getValueDisplay() {
		// validate
		String sValue = "";
		if (m_editText != null && m_editText.getText() != null) {
			sValue = m_editText.getText().toString();
		}
		// no value?
		if (StringUtils.isEmpty(sValue)) {
			// Empty or null text always comes back as "", never null. Other text is trimmed at
			// both ends.
			sValue = "";
		}
		// trim spaces
		else {
			sValue = sValue.trim();
		}
		// done
		return sValue;
	}

	public void launchForm() {
		super.launchForm();
		// setup the layout
		getView();
	}

	public void setValue(String sValue) {
		// Ignored before the view exists, so a value set before launchForm is lost.
		if (m_editText != null) {
			m_editText.setText(sValue);
		}

	}

}
