/*
 * Gives an email field an Android view of a label and an edit text, built lazily, with the value
 * read from and written to the edit text; no state is saved.
 */
package com.lorvaFen.airMobility.client.android;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.field.EmailAirMobilityField;

public class AndroidEmailAirMobilityField 
	extends EmailAirMobilityField
    implements AndroidAirMobilityField
{
	private LinearLayout	m_layout;
	private TextView		m_labelTextView;
	private EditText		m_editText;

	public AndroidEmailAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired)
	{
		super(iTemplateId,iId,sPrompt,isRequired);
	}	

    /**
     * A tablet gets the tablet layout, but a group with a repeating sequence always gets the rs
     * layout, which overrides the tablet choice.
     */
    public synchronized View getView()
	{
        if (m_layout == null) {
        	int iLayout = R.layout.am_text;
    		
    		if (AndroidAirMobilityApplication.isTablet(((AndroidAirMobilityForm)m_form).getContext()))
    			iLayout = R.layout.am_tablet_text;

			if (m_group.getRepeatingSequence() != null)
				iLayout = R.layout.am_rs_text;

        	m_layout = (LinearLayout)((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(iLayout,null);
        	m_labelTextView = (TextView)m_layout.findViewById(R.id.label);
        	String s = (m_sPrompt == null) ? "" : m_sPrompt;
        	// Adds a colon when missing, so "Email" shows as "Email:".
        	if (!s.endsWith(":"))
        		s = s + ":";
        	m_labelTextView.setText(s);

        	m_editText = (EditText)m_layout.findViewById(R.id.edit_text);
        }
		return m_layout;
	}
	
	public void restoreState(Bundle savedInstanceState)
	{
		
	}
	
	public void saveState(Bundle outState)
	{
		
	}
	
	public void exitForm()
	{
		super.exitForm();

		m_layout = null;
        m_labelTextView = null;
    	m_editText = null;
	}

	public void launchForm()
	{
		super.launchForm();
		
		// Building the view on launch makes m_editText exist before setValue is called.
		getView();
	}
	
	@Override
	public String getValueDisplay()
	{
		getView();
		String sValue = m_editText.getText().toString();
		return (sValue == null) ?  "" : sValue;
	}
	
	/**
	 * Before the view is built, or after exitForm, the value is dropped silently.
	 */
	public void setValue(String sValue)				
	{
		if (m_editText != null)
			m_editText.setText(sValue);
	}
}
