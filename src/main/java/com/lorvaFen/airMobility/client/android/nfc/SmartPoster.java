package com.lorvaFen.airMobility.client.android.nfc;

import android.app.Activity;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.common.base.Preconditions;
import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.R;
import com.lorvaFen.airMobility.client.utils.XMLUtils;

import java.util.Arrays;

/**
 * Parser for smart poster records in an NFC record: the payload is an NDEF message holding one URI
 * record and optional text records with the title.
 */
public class SmartPoster 
	implements ParsedNdefRecord 
{
    private UriRecord m_uriRecord;
    private TextRecord m_titleRecord;

    
    /**
     * The title may be null.
     */
    private SmartPoster(UriRecord uriRecord, TextRecord titleRecord) 
    {
        m_uriRecord = uriRecord;
        m_titleRecord = titleRecord;
    }

    
    @Override
    public View getView(Activity activity,
                        LayoutInflater inflater,
                        ViewGroup parent,
                        int offset) 
    {
		View view = inflater.inflate(R.layout.xml_display_layout, null);
		LinearLayout xmlLayout = (LinearLayout) view.findViewById(R.id.xml_layout);
		StringBuffer sbDisplay = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Display>");
			
		sbDisplay.append("<Item type=\"separator\" />");
		sbDisplay.append("<Item type=\"separator\" />");
		sbDisplay.append("<Item type=\"text\" style=\"bold\" alignment=\"center\">");
		sbDisplay.append("Smart Poster");
		sbDisplay.append("</Item>");
		sbDisplay.append("<Item type=\"separator\" />");
		sbDisplay.append("<Item type=\"separator\" />");
		if (m_titleRecord != null)
		{
			sbDisplay.append("<Item type=\"text\" alignment=\"center\">");
			sbDisplay.append(XMLUtils.formatXmlString("Title: " + m_titleRecord.getText()));
			sbDisplay.append("</Item>");
		}
		sbDisplay.append("<Item type=\"text\" alignment=\"center\">");
		sbDisplay.append(XMLUtils.formatXmlString("URI: " + m_uriRecord.getValue()));
		sbDisplay.append("</Item>");
		sbDisplay.append("<Item type=\"separator\" />");
		sbDisplay.append("<Item type=\"separator\" />");
		sbDisplay.append("</Display>");
						
		AndroidAirMobilityApplication.addXmlDisplay
			(xmlLayout, activity, sbDisplay.toString(), 15.0F);
		
		return view;
    }

    
    @Override
	public String getValue()
    {
    	return m_uriRecord.getValue();
    }
    

    /**
     * The first URI record and the first text record of the inner message are kept; a poster
     * without a URI record, or a payload that is no NDEF message, fails with
     * IllegalArgumentException, which isPoster relies on to report false.
     * 
     * @param record NFC record to be parsed
     */
    public static SmartPoster parse(NdefRecord record) 
    {
        Preconditions.checkArgument(record.getTnf() == NdefRecord.TNF_WELL_KNOWN);
        Preconditions.checkArgument(Arrays.equals(record.getType(), NdefRecord.RTD_SMART_POSTER));

		try
		{
			NdefRecord[] records = new NdefMessage(record.getPayload()).getRecords();
			UriRecord uriRecord = null;
			TextRecord titleRecord = null;
			for (NdefRecord innerRecord : records)
			{
				if (uriRecord == null && UriRecord.isUri(innerRecord))
				{
					uriRecord = UriRecord.parse(innerRecord);
				}
				else if (titleRecord == null && TextRecord.isText(innerRecord))
				{
					titleRecord = TextRecord.parse(innerRecord);
				}
			}
			Preconditions.checkArgument(uriRecord != null);

			return new SmartPoster(uriRecord, titleRecord);
		} 
		catch (FormatException e) 
        {
            throw new IllegalArgumentException(e);
        }
    }

    
    public static boolean isPoster(NdefRecord record) 
    {
		boolean isPoster = false;
		
		try
		{
			SmartPoster.parse(record);
			isPoster = true;
		}
		catch (IllegalArgumentException t)
		{
		}
		
		return isPoster;
    }
}
