/*
 * Recognizes NFC records that carry form field data as JSON and renders them as an XML display.
 * parse checks the record's TNF, MIME type and payload before building the JSON object, and
 * isAmForm reports whether parse succeeds. getView reads the form id under "i" and the field array
 * under "f", builds an XML Display document of separators and text items, and passes it to
 * AndroidAirMobilityApplication.addXmlDisplay.
 */
package com.lorvaFen.airMobility.client.android.nfc;

import android.app.Activity;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.R;
import com.lorvaFen.airMobility.client.utils.StringUtils;
import com.lorvaFen.airMobility.client.utils.XMLUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A {@link ParsedNdefRecord} that wraps a MIME media record. The payload
 * should be a JSON object containing form field data to fill the
 * currently selected AIRmobility form.
 */
public class AmFormRecord
	implements ParsedNdefRecord 
{
	/**
	 * Holds the parsed payload; getView reads it and getValue returns its JSON text.
	 */
	protected JSONObject m_jsonFormData;

	
	/**
	 * Protected, so callers outside the package and subclasses obtain instances through parse.
	 */
	protected AmFormRecord(JSONObject jsonFormData) 
	{
		m_jsonFormData = jsonFormData;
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
		sbDisplay.append("AIRmobility Form Record");
		sbDisplay.append("</Item>");
		sbDisplay.append("<Item type=\"separator\" />");
		sbDisplay.append("<Item type=\"separator\" />");

		try
		{
			// A missing "i" or "f" key makes getString or getJSONArray throw, and an empty id is
			// forced to throw as well; either way control jumps to the error items.
			String sFormId = m_jsonFormData.getString("i");
			JSONArray ja = m_jsonFormData.getJSONArray("f");
						
			if (StringUtils.isEmpty(sFormId))
			{
				throw new Exception();
			}
			
			sbDisplay.append("<Item type=\"text\" style=\"bold\">");
			sbDisplay.append(XMLUtils.formatXmlString("Form ID: " + sFormId));
			sbDisplay.append("</Item>");
			sbDisplay.append("<Item type=\"text\" style=\"bold\">");
			sbDisplay.append("Form Title: Unknown");
			sbDisplay.append("</Item>");
			sbDisplay.append("<Item type=\"separator\" />");
			sbDisplay.append("<Item type=\"separator\" />");
				
			// An empty field array still produces a display, with one note item in place of the
			// field lines.
			if ((ja == null) || (ja.length() <= 0))
			{
				sbDisplay.append("<Item type=\"text\">");
				sbDisplay.append("No field data encoded for this form.");
				sbDisplay.append("</Item>");
			}
			else
			{
				for (int iField = 0; iField < ja.length(); iField++)
				{
					JSONObject fieldObject = ja.getJSONObject(iField);
					String sFieldValue;

					// Only the first key of each field object is read, and the number shown is its
					// position in the array, so skipped entries leave gaps:
					// [{"a":"x"},{},{"b":"y"}] shows "1: x" and "3: y".
					if (fieldObject.length() > 0)
					{
						JSONArray names = fieldObject.names();
						String sFieldName = names.getString(0);
						sFieldValue =  fieldObject.getString(sFieldName);
				
						if (!StringUtils.isEmpty(sFieldValue))
						{
							sbDisplay.append("<Item type=\"text\">");
							sbDisplay.append(XMLUtils.formatXmlString(Integer.toString(iField + 1) + ": " + sFieldValue));
							sbDisplay.append("</Item>");
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			// Items appended before the failure stay in the document, so the error note can follow
			// a form id or some field lines.
			sbDisplay.append("<Item type=\"text\">");
			sbDisplay.append("Error parsing form data.");
			sbDisplay.append("</Item>");
			sbDisplay.append("<Item type=\"separator\" />");
			sbDisplay.append("<Item type=\"separator\" />");
		}
		
		sbDisplay.append("</Display>");
						
		AndroidAirMobilityApplication.addXmlDisplay
			(xmlLayout, activity, sbDisplay.toString(), 15.0F);
			
		return view;
	}

	
	@Override
	public String getValue()
	{
		return (m_jsonFormData.toString());
	}
	
	
	/**
	 * Every failed check, including a failed UTF-8 decode or JSON parse, is wrapped in a
	 * RuntimeException, so callers see a single unchecked exception type.
	 */
	public static AmFormRecord parse(NdefRecord record) 
	{
        try 
        {
            if (record.getTnf() != NdefRecord.TNF_MIME_MEDIA)
			{
				throw new Exception("Wrong TNF.");
            }

			/*
			 * Check the MIME type of the record and parse it accordingly.
			 */
            if ((record.getType() == null) 
					|| (record.getType().length == 0))
			{
				throw new Exception("No type data.");
			}

        	String sType = new String(record.getType(), "UTF-8");
			
			if ((sType == null) 
					|| (!sType.equals("application/com.lorvaFen.nfcWriter")))
			{
				throw new Exception("Wrong MIME type.");
			}

			if ((record.getPayload() == null) 
					|| (record.getPayload().length == 0))
			{
				throw new Exception("No payload data.");
			}
			
        	String sPayload = new String(record.getPayload(), "UTF-8");
			JSONObject jsonFormData = new JSONObject(sPayload);
			
			return new AmFormRecord(jsonFormData);
		} 
        catch (Exception e) 
        {
            throw new RuntimeException(e);
        }
	}

	
	/**
	 * Detection parses the whole record and discards the result, so a record that passes here is
	 * parsed a second time by NdefMessageParser.
	 */
	public static boolean isAmForm(NdefRecord record)
	{
		boolean isAmForm = false;

		try
		{
			AmFormRecord.parse(record);
			isAmForm = true;
		}
		catch (Throwable t)
		{
		}
		
		return isAmForm;
	}
}
