/*
 * Shows one checkbox field on an Android form, either as a single box or, when the field's
 * isGreenRed attribute is "true", as a yes/no pair of boxes. getView inflates a tablet or phone
 * layout on its first call and wires listeners that keep the pair exclusive and call the form's
 * updateAllFields after each change. setValue and getValueDisplay translate between the boxes and
 * strings: they read "yes"/"true"/"no"/"false" and report "Yes"/"No". Both depend on getView
 * having run first, because the boxes stay null until then.
 */
package com.lorvaFen.airMobility.client.android;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.field.CheckboxAirMobilityField;
import com.lorvaFen.airMobility.client.utils.StringUtils;

/**
 * Checkbox field for Android.
 */
public class AndroidCheckboxAirMobilityField extends CheckboxAirMobilityField implements AndroidAirMobilityField {

   /** layout */
   private LinearLayout m_layout;
   /** checkbox */
   private CheckBox m_checkbox;
   /** checkbox (no) */
   private CheckBox m_checkbox_no;
   /** label */
   private TextView m_labelTextView;
   /** isGreenRed */
   private boolean m_isGreenRed = false;
   /** set while setValue sets the boxes, so a required pair does not check one box again */
   private boolean m_isSettingValue = false;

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
   public AndroidCheckboxAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired,
      String sDefaultValue) {
      super(iTemplateId, iId, sPrompt, isRequired, sDefaultValue);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public View getView() {
      // The flag is reread on every call, but the layout below is inflated only on the first call,
      // so a later change of the attribute does not pick a new layout.
      String sIsGreenRed = getAttribute("isGreenRed");
      m_isGreenRed = (sIsGreenRed != null && sIsGreenRed.equalsIgnoreCase("true"));

      if (m_layout == null) {
         // There are four layouts: tablet or phone, each plain or green-red, and the form's
         // context decides the tablet case.
         int iLayout = 0;
         if (AndroidAirMobilityApplication.isTablet(((AndroidAirMobilityForm) m_form).getContext())) {
            if (m_isGreenRed) {
               iLayout = R.layout.am_tablet_checkbox_green_red;
            } else {
               iLayout = R.layout.am_tablet_checkbox;
            }
         } else {
            if (m_isGreenRed) {
               iLayout = R.layout.am_checkbox_green_red;
            } else {
               iLayout = R.layout.am_checkbox;
            }
         }

         // Inflating with a null parent returns the layout's root view, which is cast to
         // LinearLayout, so every one of the four layout resources must have a LinearLayout at its
         // root.
         m_layout = (LinearLayout) ((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(iLayout, null);

         m_labelTextView = (TextView) m_layout.findViewById(R.id.label);
         String sPrompt = m_sPrompt;
         if (sPrompt == null) {
            sPrompt = "";
         }
         // A colon is added only when missing: a null prompt gives ":", "Name" gives "Name:", and
         // "Name:" stays as it is.
         if (!sPrompt.endsWith(":")) {
            sPrompt += ":";
         }
         m_labelTextView.setText(sPrompt);

         if (m_isGreenRed) {
            m_checkbox = (CheckBox) m_layout.findViewById(R.id.checkbox_yes);
            m_checkbox_no = (CheckBox) m_layout.findViewById(R.id.checkbox_no);

            m_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

               @Override
               public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                  // Checking one box clears the other, so at most one is checked. Clearing it
                  // fires the other listener only if that box was checked, since CompoundButton
                  // reports only real state changes, which keeps the two listeners from calling
                  // each other endlessly.
                  if (isChecked) {
                     m_checkbox_no.setChecked(false);
                  }
                  // When required, a user clearing one box checks the other, so exactly one stays
                  // checked once either was set; setChecked here fires the other listener, which
                  // then sees its partner already in the right state. Boxes set by setValue are
                  // left as set.
                  if (!isChecked && m_isRequired && !m_isSettingValue) {
                     m_checkbox_no.setChecked(true);
                  }

                  ((AndroidAirMobilityForm) m_form).updateAllFields();
               }
            });
            // This listener mirrors the yes listener with the two boxes swapped.
            m_checkbox_no.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

               @Override
               public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                  if (isChecked) {
                     m_checkbox.setChecked(false);
                  }
                  if (!isChecked && m_isRequired && !m_isSettingValue) {
                     m_checkbox.setChecked(true);
                  }

                  ((AndroidAirMobilityForm) m_form).updateAllFields();
               }
            });

         } else {
            m_checkbox = (CheckBox) m_layout.findViewById(R.id.checkbox);
            // As with the pair, a change updates the form's rules and marks it for saving.
            m_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

               @Override
               public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                  ((AndroidAirMobilityForm) m_form).updateAllFields();
               }
            });
         }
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
      String sDisplayValue;

      // In the pair form, a state with neither box checked gives an empty string, which the
      // single-box form never returns.
      if (m_isGreenRed) {
         sDisplayValue = "";
         if (m_checkbox != null && m_checkbox.isChecked()) {
            sDisplayValue = "Yes";
         } else if (m_checkbox_no != null && m_checkbox_no.isChecked()) {
            sDisplayValue = "No";
         }
      } else {
         if (m_checkbox != null) {
            sDisplayValue = (m_checkbox.isChecked()) ? "Yes" : "No";
         } else {
            // Before getView has run, the single-box form falls back to the default value, or to
            // "No" when that value is empty.
            sDisplayValue = StringUtils.isEmpty(m_sDefaultValue) ? "No" : m_sDefaultValue;
         }
      }

      return sDisplayValue;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void initialize() {
      super.initialize();
      // This uses the same parse as getView, so only "true" in any letter case turns on the pair
      // form, and getValueDisplay and setValue know the form before the view exists.
      String sIsGreenRed = getAttribute("isGreenRed");
      m_isGreenRed = (sIsGreenRed != null && sIsGreenRed.equalsIgnoreCase("true"));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setValue(final String sNewValue) {
      boolean isYes = false;
      // Example: "TRUE" sets isYes, "False" sets isNo, and any other string or null leaves both
      // false, which clears every box below.
      if (sNewValue != null && (sNewValue.equalsIgnoreCase("yes") || sNewValue.equalsIgnoreCase("true"))) {
         isYes = true;
      }
      boolean isNo = false;
      if (sNewValue != null && (sNewValue.equalsIgnoreCase("no") || sNewValue.equalsIgnoreCase("false"))) {
         isNo = true;
      }

      // Before getView has created the boxes, neither branch runs, so the value reaches no box.
      if (m_isGreenRed && m_checkbox != null && m_checkbox_no != null) {
         // The flag stops the required rule in the listeners while a value is applied. Without it,
         // setting "" on a required pair whose yes box was checked would end with a box checked
         // again instead of both cleared.
         m_isSettingValue = true;
         m_checkbox.setChecked(isYes);
         m_checkbox_no.setChecked(isNo);
         m_isSettingValue = false;
      } else if (!m_isGreenRed && m_checkbox != null) {
         m_checkbox.setChecked(isYes);
      }
   }
}
