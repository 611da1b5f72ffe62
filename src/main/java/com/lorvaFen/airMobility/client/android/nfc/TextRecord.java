package com.lorvaFen.airMobility.client.android.nfc;

import android.app.Activity;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.common.base.Preconditions;
import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.R;
import com.lorvaFen.airMobility.client.utils.XMLUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Parser for text records in an NFC record.
 */
public class TextRecord 
	implements ParsedNdefRecord 
{
    private String m_sText;
    private String m_sEncoding;
    private String m_sLanguage;

    
    /**
     * Language and text must be non-null; the encoding may be any string and is only shown in the
     * view.
     */
    private TextRecord(String languageCode, String text, String sEncoding) 
    {
        m_sLanguage = Preconditions.checkNotNull(languageCode);
        m_sText = Preconditions.checkNotNull(text);
        m_sEncoding = sEncoding;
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
		sbDisplay.append("Text Record");
		sbDisplay.append("</Item>");
		sbDisplay.append("<Item type=\"separator\" />");
		sbDisplay.append("<Item type=\"separator\" />");
		sbDisplay.append("<Item type=\"text\" alignment=\"center\">");
		sbDisplay.append(XMLUtils.formatXmlString("Encoding: " + m_sEncoding + "; Language: " + m_sLanguage));
		sbDisplay.append("</Item>");
		sbDisplay.append("<Item type=\"separator\" />");
		sbDisplay.append("<Item type=\"separator\" />");
		sbDisplay.append("</Display>");
						
		AndroidAirMobilityApplication.addXmlDisplay
			(xmlLayout, activity, sbDisplay.toString(), 15.0F);
		
		return view;
    }

    
    public String getText() 
    {
        return m_sText;
    }
    

    @Override
	public String getValue()
    {
    	return (m_sText == null ? "" : m_sText);
    }
    

    public String getLanguageCode() 
    {
        return m_sLanguage;
    }

    
    /**
     * 
     * @param record NFC record to be parsed
     */
    public static TextRecord parse(NdefRecord record) 
    {
        // Wrong type or TNF fails with IllegalArgumentException, which isText relies on to report
        // false.
        Preconditions.checkArgument(record.getTnf() == NdefRecord.TNF_WELL_KNOWN);
        Preconditions.checkArgument(Arrays.equals(record.getType(), NdefRecord.RTD_TEXT));

		try
		{
			byte[] payload = record.getPayload();
			Preconditions.checkArgument((payload != null) && (payload.length > 0));

			/*
			 * payload[0] contains the "Status Byte Encodings" field, per the
			 * NFC Forum "Text Record Type Definition" section 3.2.1.
			 *
			 * bit7 is the Text Encoding Field.
			 *
			 * if (Bit_7 == 0): The text is encoded in UTF-8 if (Bit_7 == 1):
			 * The text is encoded in UTF16
			 *
			 * Bit_6 is reserved for future use and must be set to zero.
			 *
			 * Bits 5 to 0 are the length of the IANA language code.
			 */
			String sEncoding;
			if ((payload[0] & 0200) == 0) 
			{
				sEncoding = "UTF-8";
			} 
			else 
			{
				sEncoding = "UTF-16";
			}
			// The low six bits give the language code length; with a status byte of 0x02 and a
			// five-byte payload, the code is bytes 1-2 and the text is byte 3 onward.
			int languageCodeLength = payload[0] & 0077;
			// The code must fit inside the payload; a length equal to the remaining bytes still
			// leaves an empty text.
			Preconditions.checkArgument(languageCodeLength < payload.length);
			String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
	        String text = new String(payload, languageCodeLength + 1,
					payload.length - languageCodeLength - 1, sEncoding);

			return new TextRecord(languageCode, text, sEncoding);
		} 
		catch (UnsupportedEncodingException e) 
        {
            // should never happen, the encodings used are standard
            throw new IllegalArgumentException(e);
        }
    }

    
    /**
     * Only IllegalArgumentException is caught; any other exception from parse propagates to the
     * caller.
     */
    public static boolean isText(NdefRecord record) 
    {
		boolean isText = false;
		
		try
		{
			TextRecord.parse(record);
			isText = true;
		}
		catch (IllegalArgumentException t)
		{
		}
		
		return isText;
    }
}
