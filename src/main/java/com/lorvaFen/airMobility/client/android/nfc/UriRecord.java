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
 * Parser for URI records in an NFC record: well-known URI records and absolute URI records.
 */
public class UriRecord 
	implements ParsedNdefRecord 
{
    /**
     * The URI identifier codes of the NFC Forum URI Record Type Definition: the first payload byte
     * of a well-known URI record is the index of the prefix that the rest of the URI follows.
     */
    private static final String[] URI_PREFIXES = new String[] {
        "",                           // 0x00
        "http://www.",                // 0x01
        "https://www.",               // 0x02
        "http://",                    // 0x03
        "https://",                   // 0x04
        "tel:",                       // 0x05
        "mailto:",                    // 0x06
        "ftp://anonymous:anonymous@", // 0x07
        "ftp://ftp.",                 // 0x08
        "ftps://",                    // 0x09
        "sftp://",                    // 0x0A
        "smb://",                     // 0x0B
        "nfs://",                     // 0x0C
        "ftp://",                     // 0x0D
        "dav://",                     // 0x0E
        "news:",                      // 0x0F
        "telnet://",                  // 0x10
        "imap:",                      // 0x11
        "rtsp://",                    // 0x12
        "urn:",                       // 0x13
        "pop:",                       // 0x14
        "sip:",                       // 0x15
        "sips:",                      // 0x16
        "tftp:",                      // 0x17
        "btspp://",                   // 0x18
        "btl2cap://",                 // 0x19
        "btgoep://",                  // 0x1A
        "tcpobex://",                 // 0x1B
        "irdaobex://",                // 0x1C
        "file://",                    // 0x1D
        "urn:epc:id:",                // 0x1E
        "urn:epc:tag:",               // 0x1F
        "urn:epc:pat:",               // 0x20
        "urn:epc:raw:",               // 0x21
        "urn:epc:",                   // 0x22
        "urn:nfc:"                    // 0x23
    };

    private String m_sUri;

    
    private UriRecord(String sUri) 
    {
        m_sUri = sUri;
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
		sbDisplay.append("URI Record");
		sbDisplay.append("</Item>");
		sbDisplay.append("<Item type=\"separator\" />");
		sbDisplay.append("<Item type=\"separator\" />");
		sbDisplay.append("<Item type=\"text\" alignment=\"center\">");
		sbDisplay.append(XMLUtils.formatXmlString(m_sUri));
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
    	return m_sUri;
    }
    

    /**
     * A well-known URI record gives its prefix code and the rest of the URI in the payload; an
     * absolute URI record gives the whole URI as its type. Anything else fails with
     * IllegalArgumentException, which isUri relies on to report false.
     * 
     * @param record NFC record to be parsed
     */
    public static UriRecord parse(NdefRecord record) 
    {
		try
		{
			if (record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI)
			{
				return new UriRecord(new String(record.getType(), "UTF-8"));
			}

			Preconditions.checkArgument(record.getTnf() == NdefRecord.TNF_WELL_KNOWN);
			Preconditions.checkArgument(Arrays.equals(record.getType(), NdefRecord.RTD_URI));

			byte[] payload = record.getPayload();
			Preconditions.checkArgument((payload != null) && (payload.length > 0));

			int iPrefix = payload[0] & 0xFF;
			Preconditions.checkArgument(iPrefix < URI_PREFIXES.length);

			return new UriRecord(URI_PREFIXES[iPrefix] + new String(payload, 1, payload.length - 1, "UTF-8"));
		} 
		catch (UnsupportedEncodingException e) 
        {
            // should never happen, UTF-8 is standard
            throw new IllegalArgumentException(e);
        }
    }

    
    public static boolean isUri(NdefRecord record) 
    {
		boolean isUri = false;
		
		try
		{
			UriRecord.parse(record);
			isUri = true;
		}
		catch (IllegalArgumentException t)
		{
		}
		
		return isUri;
    }
}
