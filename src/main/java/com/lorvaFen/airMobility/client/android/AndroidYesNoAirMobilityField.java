package com.lorvaFen.airMobility.client.android;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.field.YesNoAirMobilityField;

/**
 * Yes/no field for Android: a label and a Yes and a No radio button in one radio group, so at most
 * one of them is checked.
 */
public class AndroidYesNoAirMobilityField extends YesNoAirMobilityField implements AndroidAirMobilityField {

   /** layout */
   private LinearLayout m_layout;
   /** Yes button */
   private RadioButton m_yesButton;
   /** No button */
   private RadioButton m_noButton;
   /** label */
   private TextView m_labelTextView;

   /**
    * Constructor.
    * 
    * @param iTemplateId
    *           The template ID
    * @param iId
    *           The field ID
    * @param sPrompt
    *           The field prompt
    * @param isRequired
    *           Whether or not an entry is required
    * @param sDefaultValue
    *           The field default value
    */
   public AndroidYesNoAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired,
      String sDefaultValue) {
      super(iTemplateId, iId, sPrompt, isRequired, sDefaultValue);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public View getView() {
      // The view is inflated once and reused.
      if (m_layout == null) {
         int iLayout = m_isStacked ? R.layout.am_stacked_yes_no : R.layout.am_yes_no;
         m_layout = (LinearLayout) ((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(iLayout, null);

         m_labelTextView = (TextView) m_layout.findViewById(R.id.label);
         String sPrompt = m_sPrompt;
         if (sPrompt == null) {
            sPrompt = "";
         }
         if (!sPrompt.endsWith(":")) {
            sPrompt += ":";
         }
         m_labelTextView.setText(sPrompt);

         m_yesButton = (RadioButton) m_layout.findViewById(R.id.checkbox_yes);
         m_noButton = (RadioButton) m_layout.findViewById(R.id.checkbox_no);

         CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
               ((AndroidAirMobilityForm) m_form).updateAllFields();
            }
         };
         m_yesButton.setOnCheckedChangeListener(listener);
         m_noButton.setOnCheckedChangeListener(listener);
      }

      return m_layout;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void restoreState(final Bundle bundle) {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void saveState(final Bundle bundle) {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getValueDisplay() {
      // With neither button checked the display is empty, which setValueToDefault turns into "Yes".
      String sDisplayValue = "";
      if (m_yesButton != null && m_yesButton.isChecked()) {
         sDisplayValue = "Yes";
      } else if (m_noButton != null && m_noButton.isChecked()) {
         sDisplayValue = "No";
      }

      return sDisplayValue;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setValue(final String sNewValue) {
      // Only "yes"/"true" and "no"/"false" are recognised, ignoring case; any other value,
      // including null, clears both buttons through their radio group (a button unchecked on its
      // own stays the group's checked one, and is unchecked again when it is next checked).
      // Values set before getView has built the buttons are dropped.
      if (m_yesButton != null && m_noButton != null) {
         if (sNewValue != null && (sNewValue.equalsIgnoreCase("yes") || sNewValue.equalsIgnoreCase("true"))) {
            m_yesButton.setChecked(true);
         } else if (sNewValue != null && (sNewValue.equalsIgnoreCase("no") || sNewValue.equalsIgnoreCase("false"))) {
            m_noButton.setChecked(true);
         } else {
            ((RadioGroup) m_yesButton.getParent()).clearCheck();
         }
      }
   }
}
