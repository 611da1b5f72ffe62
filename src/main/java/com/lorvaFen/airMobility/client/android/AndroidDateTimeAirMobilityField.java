package com.lorvaFen.airMobility.client.android;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorvaFen.airMobility.client.field.DateTimeAirMobilityField;
import com.lorvaFen.airMobility.client.utils.DateUtils;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The Date field with a time of day: "Change" opens the date picker and then the time picker. Shows
 * the value as MM/dd/yyyy HH:mm and stores and reads it as DateUtils.getFullDateTimeString writes
 * it, e.g. 2020/03/07 14:05:00.000 is displayed as 03/07/2020 14:05.
 */
public class AndroidDateTimeAirMobilityField extends DateTimeAirMobilityField implements AndroidAirMobilityField, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private static final String DISPLAY_DATE_TIME_FORMAT = "MM/dd/yyyy HH:mm";
    private static final String OUTPUT_DATE_TIME_FORMAT  = "yyyy/MM/dd HH:mm:ss.SSS";

    private LinearLayout m_dateLayout;
    private Calendar m_calendar = Calendar.getInstance();
    private TextView m_labelTextView;
    private TextView m_dateTextView;

    public AndroidDateTimeAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired) {
        super(iTemplateId, iId, sPrompt, isRequired);
    }

    /**
     * The date is kept and shown at once; the time picker then opens on the time held so far.
     */
    public void onDateSet(DatePicker view, int iYear, int iMonthOfYear, int iDayOfMonth) {
        m_calendar.set(Calendar.YEAR, iYear);
        m_calendar.set(Calendar.MONTH, iMonthOfYear);
        m_calendar.set(Calendar.DAY_OF_MONTH, iDayOfMonth);
        m_dateTextView.setText(new SimpleDateFormat(DISPLAY_DATE_TIME_FORMAT).format(m_calendar.getTime()));
        int iHour = m_calendar.get(Calendar.HOUR_OF_DAY);
        int iMinute = m_calendar.get(Calendar.MINUTE);
        new TimePickerDialog(((AndroidAirMobilityForm)m_form).getContext(), this, iHour, iMinute, true).show();
    }

    /**
     * The picker has no seconds, so a picked time is on the minute.
     */
    public void onTimeSet(TimePicker view, int iHourOfDay, int iMinute) {
        m_calendar.set(Calendar.HOUR_OF_DAY, iHourOfDay);
        m_calendar.set(Calendar.MINUTE, iMinute);
        m_calendar.set(Calendar.SECOND, 0);
        m_calendar.set(Calendar.MILLISECOND, 0);
        m_dateTextView.setText(new SimpleDateFormat(DISPLAY_DATE_TIME_FORMAT).format(m_calendar.getTime()));
    }

    /**
     * Uses the Date field's layouts, the tablet one on a tablet. The result is cached until
     * exitForm().
     */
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
            String sLabelText = (m_sPrompt == null) ? "" : m_sPrompt;
            if (!(sLabelText.endsWith(":"))) {
                sLabelText = sLabelText + ":";
            }
            m_labelTextView.setText(sLabelText);
            m_dateTextView = (TextView)m_dateLayout.findViewById(R.id.date_text);
            Button button = (Button)m_dateLayout.findViewById(R.id.change_button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int iYear = m_calendar.get(Calendar.YEAR);
                    int iMonth = m_calendar.get(Calendar.MONTH);
                    int iDay = m_calendar.get(Calendar.DAY_OF_MONTH);
                    new DatePickerDialog(((AndroidAirMobilityForm)m_form).getContext(), AndroidDateTimeAirMobilityField.this, iYear, iMonth, iDay).show();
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
        // Builds the view up front so setValue finds m_dateTextView ready.
        super.launchForm();
        getView();
    }

    public void restoreState(Bundle savedInstanceState) {
        
    }

    public void saveState(Bundle outState) {
        
    }

    @Override
    public String getValueDisplay() {
        // As with the Date field, the calendar starts at the current time, so an unset field
        // reports the time the form was built.
        return DateUtils.getFullDateTimeString(m_calendar.getTime());
    }

    public void setValue(String sValue) {
        if (!(StringUtils.isEmpty(sValue))) {
            getView();
            try {
                // Unparseable input is ignored, and both the calendar and the display keep their
                // previous date and time.
                m_calendar.setTime(new SimpleDateFormat(OUTPUT_DATE_TIME_FORMAT).parse(sValue));
                m_dateTextView.setText(new SimpleDateFormat(DISPLAY_DATE_TIME_FORMAT).format(m_calendar.getTime()));
            }
            catch (Exception ae) {
            }
        }
    }
}
