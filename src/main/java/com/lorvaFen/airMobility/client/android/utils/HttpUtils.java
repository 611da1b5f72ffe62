package com.lorvaFen.airMobility.client.android.utils;

import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils
{

		
	static public String getDataString(String sUrl, String sInput, String sMIMEType)throws Exception
	{
		return getDataString(sUrl, sInput, "POST", sMIMEType);
	}
	 
	
	static public String getDataString(String sUrl)throws Exception
	{
		return getDataString(sUrl, null, "POST", null);
	}
	
	static public String getDataString(String sUrl, String sMethod)throws Exception
	{
		return getDataString(sUrl, null, sMethod, null);
	}

	/**
	 * Posts or sends sInput and returns the response body with each line ending in a newline,
	 * including the last.
	 */
	static public String getDataString(String sUrl, String sInput, String sMethod, String sMIMEType)throws Exception
	{
		URL url = new URL(sUrl);

		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        // Output is enabled only when a body is written, since Android sends a GET with output
        // enabled as a POST.
        urlConn.setDoOutput(!StringUtils.isEmpty(sInput));
        urlConn.setUseCaches (false);
        urlConn.setRequestMethod(sMethod);
        if (!StringUtils.isEmpty(sInput))
        {
        	if (!StringUtils.isEmpty(sMIMEType)){
        		urlConn.setRequestProperty("Content-Type", sMIMEType);
        	}
        	// Length in bytes of the default charset, which the writer below also uses
        	urlConn.setRequestProperty("Content-Length",  Integer.toString(sInput.getBytes().length));
        	BufferedWriter output = new BufferedWriter( new OutputStreamWriter( urlConn.getOutputStream()));
        	output.write(sInput);
        	output.flush();
        	// Closing the writer closes the connection output stream, so the request body is
        	// finished before the response is read.
        	output.close();
        	
        	
        }
        else
        {
        	// An empty or null input sends no body at all, and the MIME type is ignored.
        	urlConn.setRequestProperty("Content-Length", "0");
        }

        BufferedReader br = null;
        try
        {
        	// Throws on error status codes, so callers get an exception rather than the error body.
        	InputStreamReader isr = new InputStreamReader(urlConn.getInputStream());
        	br = new BufferedReader(isr);
        	StringBuffer sbResponse = new StringBuffer();
        
        	while (true)
        	{
        		String sLine = br.readLine();
        		if (sLine == null)
        		{
        			break;
        		}
        		sbResponse.append(sLine);
        		sbResponse.append("\n");
        	}
        	return sbResponse.toString();
        }
        finally
        {
        	// The reader is closed and the connection released also when the status or the read
        	// throws.
        	if (br != null) br.close();
        	urlConn.disconnect();
        }
        
	}
	
	
	 
}
