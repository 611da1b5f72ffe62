/*
 * Builds and caches the Android view for a one-line text field, choosing a layout from the device
 * type, whether the field's group has a repeating sequence, and a form attribute "cust1", then
 * applying capitalisation and a length limit from field attributes. A text watcher marks the field
 * changed on each edit, and when the edit box then loses focus the form is asked to update all its
 * fields once. launchForm builds the views and exitForm drops them, so the next getView inflates
 * fresh ones; setValue only takes effect while a view exists.
 */
package com.lorvaFen.airMobility.client.android;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.field.TextAirMobilityField;

public class AndroidTextAirMobilityField extends TextAirMobilityField implements AndroidAirMobilityField
{   
    /**
     * These view references stay null until getView runs and are set back to null by exitForm.
     */
    private LinearLayout m_layout;
    private TextView m_labelTextView;
    private EditText m_editText;
    /**
     * Set by the text watcher and cleared by the focus listener; volatile so each listener reads
     * the latest write.
     */
    private volatile boolean m_isChanged = false;
    
    // ************************************************************
    // Public Methods
    // ************************************************************
    public AndroidTextAirMobilityField(long iTemplateId,
                                       long iId,
                                       String sPrompt,
                                       boolean isRequired,
                                       String sDefaultValue,
                                       int iMaxLength)
    {
        super(iTemplateId,
              iId,
              sPrompt,
              isRequired,
              sDefaultValue,
              iMaxLength);
    }
    
    /**
     * Inflates and wires the views only on the first call after construction or exitForm; later
     * calls return the cached layout.
     */
    public synchronized View getView()
    {
        if (m_layout == null)
        {
            // Later matches override earlier ones, so "cust1" wins over a repeating sequence,
            // which wins over a tablet. For example, a tablet form whose group repeats uses
            // am_rs_text.
            int iLayout = R.layout.am_text;
            if (AndroidAirMobilityApplication.isTablet(((AndroidAirMobilityForm) m_form).getContext()))
                iLayout = R.layout.am_tablet_text;
            if (this.m_group.getRepeatingSequence() != null)
                iLayout = R.layout.am_rs_text;
            // Counts only when the attribute, trimmed, equals "true" in any letter case, such as "
            // TRUE "; a missing attribute leaves the flag false.
            String sCust1 = m_form.getAttribute("cust1");
            boolean isCust1 = false;
            if (sCust1 != null)
                if (sCust1.trim().equalsIgnoreCase("true"))
                    isCust1 = true;
            if (isCust1)
                iLayout = R.layout.am_tablet_cust1_text;
            m_layout = (LinearLayout) ((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(iLayout, null);
            m_labelTextView = (TextView) m_layout.findViewById(R.id.label);
            // A colon is added only when missing: "Name" shows as "Name:", "Name:" stays as it is,
            // and a null prompt shows as ":".
            String sPrompt = m_sPrompt;
            if (sPrompt == null)
                sPrompt = "";
            if (!sPrompt.endsWith(":"))
                sPrompt += ":";
            m_labelTextView.setText(sPrompt);
            m_editText = (EditText) m_layout.findViewById(R.id.edit_text);
            // Any other format value, or none, keeps the input type the layout gives.
            String sFormat = this.getAttribute("format");
            if (sFormat != null && sFormat.trim().equals("CAP_WORDS"))
                m_editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            else if (sFormat != null && sFormat.trim().equals("CAP_SENTENCES"))
                m_editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            // A limit of zero or less adds no filter; a positive limit replaces any filters the
            // layout set.
            if (m_iMaxLength > 0)
            {
                InputFilter[] aFilter = {new InputFilter.LengthFilter(m_iMaxLength)};
                m_editText.setFilters(aFilter);
            }
            m_editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                public void onFocusChange(View v, boolean hasFocus)
                {
                    // The flag is cleared before the update, so losing focus again without new
                    // edits does not trigger a second update.
                    if (hasFocus == false && m_isChanged)
                    {
                        m_isChanged = false;
                        ((AndroidAirMobilityForm) m_form).updateAllFields();
                    }
                }
            });
            m_editText.addTextChangedListener(new TextWatcher()
            {
                public void afterTextChanged(Editable editable)
                {
                    // This also runs for setText in setValue, so a value set in code counts as a
                    // change at the next focus loss.
                    m_isChanged = true;
                }

                public void beforeTextChanged(CharSequence cs, int iStart, int iCount, int iAfter){}
                public void onTextChanged(CharSequence cs, int start, int before, int count){}
            });
        }
        return m_layout;
    }
    
    /**
     * Drops the views so the next getView inflates new ones against the form as it is then.
     */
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
        // Builds the views at once so getValueDisplay and setValue have an edit box to work with.
        this.getView();
    }
    
    public void saveState(Bundle outState) {}
    public void restoreState(Bundle savedInstanceState) {}
    
    public String getValueDisplay()
    {
        // Builds the view first if needed, so the text can be read even before launchForm; the
        // result is the edit box's current text.
        this.getView();
        String sValue = m_editText.getText().toString();
        if (sValue == null)
            sValue = "";
        return sValue;
    }

    public void setValue(String sValue)
    {
        // Ignored while no view exists, that is before getView or after exitForm.
        if (m_editText != null)
            m_editText.setText(sValue);
    }

}
