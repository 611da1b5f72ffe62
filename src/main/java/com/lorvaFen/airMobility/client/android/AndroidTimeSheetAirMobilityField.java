/*
 * Shows a time sheet with one label and one spinner per category, all spinners offering the same
 * time-value strings, and keeps a running total in minutes that each spinner selection refreshes.
 * Each category is a String array whose entry 0 is an id and entry 1 is a label, and each time
 * value is an "H:MM" string that getMinutes turns into minutes. Spinners are found again by id,
 * the category's index plus 2000, so updateTimeValues, getValueDisplay, setValue and
 * getSubmissionDisplay all need getView to have run (launchForm calls it) and exitForm not to have
 * run since. The field value is a TimeSheet XML string listing each category's id and minutes,
 * which setValue reads back into the spinners.
 */
package com.lorvaFen.airMobility.client.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.field.TimeSheetAirMobilityField;
import com.lorvaFen.airMobility.client.utils.StringUtils;
import com.lorvaFen.airMobility.client.xml.Document;
import com.lorvaFen.airMobility.client.xml.NodeList;

import java.util.Hashtable;
import java.util.Vector;

public class AndroidTimeSheetAirMobilityField extends TimeSheetAirMobilityField implements AndroidAirMobilityField
{
    /**
     * Null until getView builds the views; exitForm sets it back to null, and the next getView
     * builds it again.
     */
    private LinearLayout m_timesheetLayout;
    private TextView m_displayTextView;
    private LinearLayout m_catLayout;
    /**
     * Cached total, refreshed only by updateTimeValues and read by getValueDisplay and
     * getSubmissionDisplay as it stands.
     */
    private int m_iTotalMinutes;
    
    // ************************************************************
    // Public Methods
    // ************************************************************
    
    public AndroidTimeSheetAirMobilityField(long iTemplateId,
                                            long iId,
                                            String sPrompt,
                                            boolean isRequired,
                                            Vector categoryList,
                                            String[] saTimeValues)
    {
        super(iTemplateId, iId, sPrompt, isRequired, categoryList, saTimeValues);
        // The value is a <TimeSheet> node, submitted as XML rather than escaped text.
        setXmlFormattedValue(true);
    }

    public void launchForm()
    {
        super.launchForm();
        getView();
    }
    
    /**
     * Sums the minutes of each spinner's selected time value. For example, two categories set to
     * "1:30" and "0:45" give 90 + 45 = 135, shown as "Total Hours: 2:15".
     */
    public void updateTimeValues()
    {
        // Compute the total minutes
        int iMinutes = 0;
        for (int iCat = 0; iCat < m_categoryList.size(); iCat++)
        {
            Spinner spinner = (Spinner) m_catLayout.findViewById(iCat + 2000);
            int iPosition = spinner.getSelectedItemPosition();
            iMinutes += this.getMinutes(m_saTimeValues[iPosition]);
        }
        m_iTotalMinutes = iMinutes;
        m_displayTextView.setText("Total Hours: " + getTimeDisplay(m_iTotalMinutes));
        
    }
    
    /**
     * Builds the views only when none are cached, adding one label and one spinner per category in
     * list order.
     */
    public synchronized View getView()
    {
        if (m_timesheetLayout != null)
        {
            return m_timesheetLayout;
        }
        LayoutInflater inflater = ((AndroidAirMobilityForm) m_form).getLayoutInflater();
        m_timesheetLayout = (LinearLayout) inflater.inflate(R.layout.am_timesheet, null);
        m_displayTextView = (TextView) m_timesheetLayout.findViewById(R.id.display_text);
        m_catLayout = (LinearLayout) m_timesheetLayout.findViewById(R.id.category_layout);
        
        for (int iCat = 0; iCat < m_categoryList.size(); iCat++)
        {
            String[] saCategory = (String[]) m_categoryList.elementAt(iCat);
        
            TextView textView = (TextView) inflater.inflate(R.layout.am_timesheet_text, null);
            // Ids are offset by the category index: category 3 gets label id 1003 and spinner id
            // 2003, which the other methods rely on to find its spinner.
            textView.setId(iCat + 1000);
            textView.setText(saCategory[1]);
            m_catLayout.addView(textView);
            
            Spinner spinner = (Spinner) inflater.inflate(R.layout.am_timesheet_spinner, null);
            spinner.setId(iCat + 2000);
            m_catLayout.addView(spinner);
            
            // Every spinner lists the same m_saTimeValues array, so a selected position is also an
            // index into that array.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(((AndroidAirMobilityForm) m_form).getContext(),
                                                                    android.R.layout.simple_spinner_item,
                                                                    m_saTimeValues);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // Starts every category at the first time value. The listener comes after, as a
            // selection can be reported at once, before the later categories have spinners.
            spinner.setSelection(0);            
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> parent,
                                           View view,
                                           int position,
                                           long id)
                {
                    updateTimeValues();
                }

                public void onNothingSelected(AdapterView<?> parent)
                {
                    // With nothing selected the spinner goes back to the first time value.
                    spinner.setSelection(0);
                }
            });
        }
        return m_timesheetLayout;
    }
    
    // ************************************************************
    // Private Methods
    // ************************************************************
    
    private int getMinutes(String sTimeDisplay)
    {
        // Hours times 60 plus minutes: "2:05" gives 125; a part that is not an integer makes
        // parseInt throw NumberFormatException.
        String[] saTime = StringUtils.split(sTimeDisplay, ':');
        return (Integer.parseInt(saTime[0]) * 60) + Integer.parseInt(saTime[1]);
    }
    
    private String getTimeDisplay(int iMinutes)
    {
        // Hours are not padded, but minutes are padded to two digits: 135 gives "2:15", 65 gives
        // "1:05" and 600 gives "10:00".
        int iHours = iMinutes / 60;
        int iExtraMinutes = iMinutes % 60;
        
        StringBuffer sbDisplay = new StringBuffer();
        sbDisplay.append(iHours);
        sbDisplay.append(":");
        if (iExtraMinutes < 10)
            sbDisplay.append("0");
        sbDisplay.append(iExtraMinutes);
        
        return sbDisplay.toString();
    }
    
    public void exitForm()
    {
        super.exitForm();
        // The child views are removed and the references dropped, so the next getView builds new
        // spinners that start at the first time value.
        m_timesheetLayout.removeAllViews();
        m_timesheetLayout = null;
        m_catLayout = null;
        m_displayTextView = null;
    }
    
    public void restoreState(Bundle savedInstanceState) {}
    public void saveState(Bundle outState) {}

    /**
     * Builds XML such as <TimeSheet totalMinutes="135"><Category id="7" minutes="90"
     * />...</TimeSheet>. Each category's minutes are read from its spinner now, while the total
     * comes from the last updateTimeValues.
     */
    public String getValueDisplay()
    {
        StringBuffer sbXml = new StringBuffer();
        sbXml.append("<TimeSheet totalMinutes=\"");
        sbXml.append(Integer.toString(m_iTotalMinutes));
        sbXml.append("\">");
        
        for (int iCat = 0; iCat < m_categoryList.size(); iCat++)
        {
            String[] saCategory = (String[]) m_categoryList.elementAt(iCat);
            sbXml.append("<Category id=\"");
            sbXml.append(saCategory[0]);
            sbXml.append("\" minutes=\"");
            
            Spinner spinner = (Spinner) m_catLayout.findViewById(iCat + 2000);
            int iPosition = spinner.getSelectedItemPosition();
            int iMinutes = getMinutes(m_saTimeValues[iPosition]);
            sbXml.append(Integer.toString(iMinutes));
            sbXml.append("\" />");
        }

        sbXml.append("</TimeSheet>");

        return sbXml.toString();
    }

    /**
     * Reads the TimeSheet XML of getValueDisplay back into the spinners, then the total; a
     * category the value does not give starts at the first time value.
     */
    public void setValue(String sValue)
    {
        // Maps each category id to its minutes string as written in the XML. When parsing throws,
        // the table keeps only the entries added before the throw.
        Hashtable minutesTable = new Hashtable();
        try
        {
            Document document = new Document();
            document.initialize(sValue);
            NodeList categoryNodes = document.getNodeList("/TimeSheet/Category");
            for (int iNode = 0; iNode < categoryNodes.size(); iNode++)
                minutesTable.put(categoryNodes.getNode(iNode).getAttribute("id"), categoryNodes.getNode(iNode).getAttribute("minutes"));
        }
        catch (Exception e)
        {
            // An empty value gives no categories.
        }
        for (int iCat = 0; iCat < m_categoryList.size(); iCat++)
        {
            String[] saCategory = (String[]) m_categoryList.elementAt(iCat);
            int iPosition = 0;
            for (int iTime = 0; iTime < m_saTimeValues.length; iTime++)
            {
                // Minutes are compared as strings, so "90" matches a value of "1:30". When several
                // values give the same minutes the last one wins, and with no match the spinner is
                // set to position 0.
                if (Integer.toString(getMinutes(m_saTimeValues[iTime])).equals(minutesTable.get(saCategory[0])))
                    iPosition = iTime;
            }
            Spinner spinner = (Spinner) m_catLayout.findViewById(iCat + 2000);
            spinner.setSelection(iPosition);
        }
        // The total is recomputed once all spinners are set, rather than waiting for each
        // spinner's listener.
        updateTimeValues();
    }
    
    /**
     * Gives readable text: "Total Hours:" with the total, a dashed line, then one "label:  time"
     * line per category, with no newline after the last one. Times appear as the spinner strings,
     * not as minutes.
     */
    public String getSubmissionDisplay()
    {
        StringBuffer sbDisplay = new StringBuffer();
        sbDisplay.append("Total Hours:  ");
        sbDisplay.append(getTimeDisplay(m_iTotalMinutes));
        sbDisplay.append("\n----------------\n");
        
        for (int iCat = 0; iCat < m_categoryList.size(); iCat++)
        {
            String[] saCategory = (String[]) m_categoryList.elementAt(iCat);
            sbDisplay.append(saCategory[1]);
            sbDisplay.append(":  ");
            
            Spinner spinner = (Spinner) m_catLayout.findViewById(iCat + 2000);
            int iPosition = spinner.getSelectedItemPosition();
            sbDisplay.append(m_saTimeValues[iPosition]);
            if (iCat < m_categoryList.size() -1)
                sbDisplay.append("\n");
        }

        return sbDisplay.toString();
    }
    
}
