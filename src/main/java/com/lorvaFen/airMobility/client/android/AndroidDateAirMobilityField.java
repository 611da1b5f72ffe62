/*
 * A date field on Android: a prompt label, the date text and a Change button that opens a
 * DatePickerDialog. m_calendar holds the value. onDateSet, setValue and setValueToCurrentDate
 * write it and show it as MM/dd/yyyy, and getValueDisplay reports it as yyyy/MM/dd. Anything that
 * writes m_dateTextView needs getView to have run first, which launchForm, setValue and
 * setValueToCurrentDate make sure of. exitForm drops the views.
 */
package com.lorvaFen.airMobility.client.android;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.field.DateAirMobilityField;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AndroidDateAirMobilityField extends DateAirMobilityField implements AndroidAirMobilityField, DatePickerDialog.OnDateSetListener {
    private static final String DISPLAY_DATE_FORMAT = "MM/dd/yyyy";
    private static final String OUTPUT_DATE_FORMAT  = "yyyy/MM/dd";

    private LinearLayout m_dateLayout;
    /**
     * Starts at the time the object is created, so an unset field reports that date.
     */
    private Calendar m_calendar = Calendar.getInstance();
    private TextView m_labelTextView;
    private TextView m_dateTextView;
    
    public AndroidDateAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired) {
        super(iTemplateId, iId, sPrompt, isRequired);
    }
    
    /**
     * The month is zero-based, as Calendar uses it, so March arrives as 2. The time of day is left
     * as it was.
     */
    public void onDateSet(DatePicker view, int iYear, int iMonthOfYear, int iDayOfMonth) {
        m_calendar.set(Calendar.YEAR, iYear);
        m_calendar.set(Calendar.MONTH, iMonthOfYear);
        m_calendar.set(Calendar.DAY_OF_MONTH, iDayOfMonth);
        m_dateTextView.setText(new SimpleDateFormat(DISPLAY_DATE_FORMAT).format(m_calendar.getTime()));
    }

    public synchronized View getView() {
        if (m_dateLayout == null) {
            int iLayout;
            if (AndroidAirMobilityApplication.isTablet(((AndroidAirMobilityForm)m_form).getContext())) {
                iLayout = R.layout.am_tablet_date;
            }
            else {
                iLayout = R.layout.am_date;
            }
            m_dateLayout = (LinearLayout)((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(iLayout, null);
            m_labelTextView = (TextView)m_dateLayout.findViewById(R.id.label);
            String sPromptText;
            if (m_sPrompt == null) {
                sPromptText = "";
            }
            else {
                sPromptText = m_sPrompt;
            }
            String sLabelText;
            // "Name" becomes "Name:", "Name:" stays as it is, and a null prompt gives ":".
            if (!(sPromptText.endsWith(":"))) {
                sLabelText = sPromptText + ":";
            }
            else {
                sLabelText = sPromptText;
            }
            m_labelTextView.setText(sLabelText);
            m_dateTextView = (TextView)m_dateLayout.findViewById(R.id.date_text);
            Button button = (Button)m_dateLayout.findViewById(R.id.change_button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int iYear = m_calendar.get(Calendar.YEAR);
                    int iMonth = m_calendar.get(Calendar.MONTH);
                    int iDay = m_calendar.get(Calendar.DAY_OF_MONTH);
                    // The picker opens on the date held so far, and this field receives the result
                    // through onDateSet.
                    new DatePickerDialog(((AndroidAirMobilityForm)m_form).getContext(), AndroidDateAirMobilityField.this, iYear, iMonth, iDay).show();
                }
            });
        }
        return m_dateLayout;
    }

    public void exitForm() {
        super.exitForm();
        m_dateLayout = null;
        m_labelTextView = null;
        m_dateTextView = null;
    }

    public void launchForm() {
        super.launchForm();
        getView();
    }

    /**
     * Nothing is kept in the Bundle, so the date lasts only as long as this object.
     */
    public void restoreState(Bundle savedInstanceState) {
        
    }

    public void saveState(Bundle outState) {
        
    }

    public void setValueToCurrentDate() {
        getView();
        m_calendar.setTime(new Date());
        m_dateTextView.setText(new SimpleDateFormat(DISPLAY_DATE_FORMAT).format(m_calendar.getTime()));
    }

    @Override
    public String getValueDisplay() {
        return new SimpleDateFormat(OUTPUT_DATE_FORMAT).format(m_calendar.getTime());
    }

    public void setValue(String sValue) {
        if (!(StringUtils.isEmpty(sValue))) {
            getView();
            try {
                // "2020/03/07" is shown as "03/07/2020". Unparseable input is ignored and leaves
                // both the calendar and the display unchanged; empty input is skipped before this
                // point.
                m_calendar.setTime(new SimpleDateFormat(OUTPUT_DATE_FORMAT).parse(sValue));
                m_dateTextView.setText(new SimpleDateFormat(DISPLAY_DATE_FORMAT).format(m_calendar.getTime()));
            }
            catch (Exception ae) {
            }
        }
    }
}
