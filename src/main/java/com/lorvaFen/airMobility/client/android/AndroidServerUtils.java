/*
 * Talks to the AirMobility Server over HTTP. Every request is an empty-bodied POST whose
 * parameters ride on the URL query string, and the whole reply is read as text.
 * testConnectionToServer is a static probe that swallows every error and answers only true or
 * false. The instance methods instead throw on failure and rely on the application given to the
 * constructor for the server URL, submission parameters, form list and config values.
 * retrieveServerData is the main path: it builds the request, parses the XML reply, pushes
 * messages, the user's name and config changes back into the application, and returns the form
 * list and URL definitions in a map.
 */
package com.lorvaFen.airMobility.client.android;

import android.content.Context;
import android.util.Log;

import com.lorvaFen.airMobility.client.UrlDefinition;
import com.lorvaFen.airMobility.client.android.background.BackgroundHandler;
import com.lorvaFen.airMobility.client.android.background.RetrieveFormsHandler;
import com.lorvaFen.airMobility.client.form.AirMobilityForm;
import com.lorvaFen.airMobility.client.utils.StringUtils;
import com.lorvaFen.airMobility.client.xml.Document;
import com.lorvaFen.airMobility.client.xml.Node;
import com.lorvaFen.airMobility.client.xml.NodeList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.acra.ACRA;

/**
 * Utility methods used to communicate with the AirMobility Server.
 */
public class AndroidServerUtils 
{
	/**
	 * Map key under which retrieveServerData stores a List of String[] pairs, each holding a
	 * form's id and command attributes.
	 */
	public static final String FORMS_KEY = "form";
	/**
	 * Map key under which retrieveServerData stores a Vector of UrlDefinition objects.
	 */
	public static final String URL_DEFINITIONS_KEY = "urlDefinitions";
	public static final String CONFIG_VALUES_KEY = "configValues";
	/**
	 * Source of the server URL, request parameters, form list and config values for the instance
	 * methods, and the target for the messages and username that retrieveServerData produces.
	 */
	private AndroidAirMobilityApplication m_application = null;
	
	/**
	 * A constructor that stores the AndroidAirMobilityApplication.
	 */
	public AndroidServerUtils(AndroidAirMobilityApplication application)
	{
		m_application = application;
	}
	
	/**
	 * Make a test connection to the AirMobility Server.
	 */
	public static boolean testConnectionToServer(String sBaseUrl)
	{
		// Stays false unless the reply parses and contains a SuccessfulConnection node, so every
		// error path reports failure.
		boolean result = false;
		HttpURLConnection urlConn = null;

		try
		{
			String sUrl = sBaseUrl;
			sUrl = StringUtils.addURLParameter(sUrl, "command", "testConnection");
			URL url = new URL(sUrl);
			urlConn = (HttpURLConnection)url.openConnection();
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestMethod("POST");
			
			//this is essentially your POST data - you are telling the server your sending nothing.
			urlConn.setRequestProperty("Content-Length", "0");
			// Five-second limits keep a probe against an unreachable server from blocking for
			// long.
			urlConn.setConnectTimeout(5000);
			urlConn.setReadTimeout(5000);

			int iResponseCode = urlConn.getResponseCode();
			// A non-200 status is turned into an exception so it lands in the catch below and
			// yields false.
			if (iResponseCode != HttpURLConnection.HTTP_OK) 
			{
				throw(new ConnectException("HTTP Response Code: " + Integer.toString(iResponseCode)));
			}
			
			InputStreamReader isr = new InputStreamReader(urlConn.getInputStream());
			BufferedReader br = new BufferedReader(isr);

			StringBuffer sbResponse = new StringBuffer();
			//grab the response
			while (true) 
			{
				String sLine = br.readLine();
				if (sLine == null)
				{
					break;
				}
				sbResponse.append(sLine);
				// readLine strips line terminators, so each line gets a newline back; the text is
				// rebuilt with Unix endings and a trailing newline.
				sbResponse.append("\n");
			}
			br.close();
			
			String sResponse = sbResponse.toString();
			// The double negation means an empty reply takes the empty branch and leaves the
			// result false; only a non-empty reply is parsed as XML.
			if (!StringUtils.isEmpty(sResponse) == false)
			{
			}
			else
			{
				Document document = new Document();
				document.initialize(sResponse);
				NodeList resultNodeList = document.getNodeList("/AirMobilityServerMessage/SuccessfulConnection");
				if (resultNodeList != null && resultNodeList.size() > 0)
				{
					result = true;
				}
			}
		}
		catch(Throwable t)
		{
			// Every failure, malformed XML included, is recorded as ACRA custom data and logged
			// rather than rethrown, so callers see only false.
			ACRA.getErrorReporter().putCustomData("testConnectionError", Log.getStackTraceString(t));
			Log.e(AndroidServerUtils.class.getName(), t.getMessage(), t);
		}
		finally
		{
			// Releases the connection on every path, a failed status or read included.
			if (urlConn != null) urlConn.disconnect();
		}
		
		return(result);
	}
	
	/**
	 * Retrieve the response from the server as a String.
	 */
	public String retrieveServerString(BackgroundHandler handler, String sUrl) throws Exception
	{
		// The handler is optional here; when given, it shows progress for each phase.
		if (handler != null) handler.updateStatus("Connecting...");
		
		URL url = new URL(sUrl);
		HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		urlConn.setRequestMethod("POST");
		
		//this is essentially your POST data - you are telling the server your sending nothing.
		urlConn.setRequestProperty("Content-Length", "0");
		// Two-minute connect and read limits allow for slow, large replies.
		urlConn.setConnectTimeout(120000);
		urlConn.setReadTimeout(120000);
		
		BufferedReader br = null;
		try
		{
			int iResponseCode = urlConn.getResponseCode();
			if (iResponseCode != HttpURLConnection.HTTP_OK) 
			{
				throw(new ConnectException("HTTP Response Code: " + Integer.toString(iResponseCode)));
			}
		
			InputStreamReader isr = new InputStreamReader(urlConn.getInputStream());
			br = new BufferedReader(isr);
			StringBuilder sbResponse = new StringBuilder();
			int iByte;
		
			if (handler != null) handler.updateStatus("Retrieving data...");
		
			//grab the response
			while(true)
			{
				// Reading one char at a time keeps the reply exactly as sent, line endings
				// included, unlike the readLine loops in the other methods.
				iByte = br.read();
				if (iByte == -1) break;
				sbResponse.append((char)iByte);
			}
		
			return(sbResponse.toString());
		}
		finally
		{
			// The reader is closed and the connection dropped whether the read succeeds or throws,
			// the non-200 case included.
			if (br != null) br.close();
			urlConn.disconnect();
		}
	}
	
	
	/**
	 * Retrieve the server response.
	 * @param handler RetrieveFormsHandler 
	 * @return HashMap The forms and url definitions
	 */
	public HashMap retrieveServerData(Context context, RetrieveFormsHandler handler) throws Exception
	{
		// Version "1" selects the application-based command, list parameter and XML path; any
		// other version string selects the form-based ones, so "2" sends getAuthorizedFormSummary
		// with formIdList and reads Forms/Form nodes.
		String sApiVersion = AirMobilityForm.getApiVersion(m_application);
		String sGetCommand = null;
		if (sApiVersion.equals("1"))
		{
			sGetCommand = "getAuthorizedAppSummary";
		}
		else
		{
			sGetCommand = "getAuthorizedFormSummary";
		}
		String sListParam = null;
		if (sApiVersion.equals("1"))
		{
			sListParam = "appIdList";
		}
		else
		{
			sListParam = "formIdList";
		}
		
		// Unlike the other methods, this one needs a handler: a null one throws
		// NullPointerException here.
		handler.updateStatus("Connecting...");
		HashMap serverDataMap = new HashMap();
		
		// Create the url
		String sUrl = m_application.getServerUrl();
		sUrl = StringUtils.addURLParameter(sUrl, "command", sGetCommand);
		
		// Add the submission parameters
		Vector parameterList = m_application.getSubmissionParameters();
		// Each element is a String[] of name then value, appended in list order as a query
		// parameter.
		for(int iParam = 0; iParam < parameterList.size(); iParam++)
		{
			String[] saParam = (String[])parameterList.elementAt(iParam);
			sUrl = StringUtils.addURLParameter(sUrl, saParam[0], saParam[1]);
		}
		
		// If the installation has a list of forms, add that
		String sFormList = m_application.getCurrentFormList();
		// The list parameter is sent only when the installation has a non-empty form list.
		if (StringUtils.isEmpty(sFormList) == false)
		{
			sUrl = StringUtils.addURLParameter(sUrl, sListParam, sFormList);
		}

		Log.d("AndroidServerUtils.retrieveServerData", sUrl);


		// Connect to the server
		BufferedReader br = null;
		HttpURLConnection urlConn = null;
		StringBuilder sbResponse = new StringBuilder();
		try
		{
			URL url = new URL(sUrl);
			urlConn = (HttpURLConnection)url.openConnection();
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestMethod("POST");
			
			//this is essentially your POST data - you are telling the server your sending nothing.
			urlConn.setRequestProperty("Content-Length", "0");
			// Twenty-second limits apply both to connecting and to each read.
			urlConn.setConnectTimeout(20000);
			urlConn.setReadTimeout(20000);
			
			int iResponseCode = urlConn.getResponseCode();
			if (iResponseCode != HttpURLConnection.HTTP_OK) 
			{
				throw(new ConnectException("HTTP Response Code: " + Integer.toString(iResponseCode)));
			}
			
			InputStreamReader isr = new InputStreamReader(urlConn.getInputStream());
			br = new BufferedReader(isr);

			int iByte;
			
			handler.updateStatus("Retrieving data...");
			
			//grab the response
			while(true)
			{
				iByte = br.read();
				if (iByte == -1) break;
				sbResponse.append((char)iByte);
			}
		}
		finally
		{
			// The connection is released before parsing begins, so all the work below runs on the
			// buffered text alone.
			if (br != null) br.close();
			if (urlConn != null) urlConn.disconnect();
		}
		
		
		String sResponse = sbResponse.toString();
		if (sResponse == null)
		{
			throw(new ConnectException("Unable to connect at this time."));
		}
		// An empty body is rejected before XML parsing so the caller gets a connection message
		// instead of a parse failure.
		if (sResponse.length() == 0)
		{
			throw(new ConnectException("Zero-length response from server."));
		}
		
		Log.d("AndroidServerUtils.retrieveServerData", sResponse);
		Log.d("AndroidServerUtils.retrieveServerData", "Length: " + sResponse.length());
		
		Document doc = new Document();
		doc.initialize(sResponse);
		
		// A ProcessingError message aborts the whole retrieval; its trimmed text is appended to
		// the display, so " Bad user " becomes "Processing Error: Bad user".
		NodeList errorNodeList = doc.getNodeList("/AirMobilityServerMessage/ProcessingError/ErrorMessage");
		if (errorNodeList.size() > 0)
		{
			Node errorNode = errorNodeList.getNode(0);
			String sErrorDisplay = "Processing Error";
			String sError = errorNode.getCData();
			if (StringUtils.isEmpty(sError) == false)
			{
				sErrorDisplay += ": ";
				sErrorDisplay += sError.trim();
			}
			
			throw(new Exception(sErrorDisplay));
		}
		
		// Only the first ClientMessage is shown, and only when it has text.
		NodeList clientMessageNodeList = doc.getNodeList("/AirMobilityServerMessage/ClientMessage");
		if (clientMessageNodeList.size() > 0)
		{
			Node node = clientMessageNodeList.getNode(0);
			String sMessage = node.getCData();
			if (!StringUtils.isEmpty(sMessage)) {
				m_application.displayServerMessage(sMessage.trim());
			}
		}
		
		// The names are pulled from the raw response text with StringUtils.getSubstring, searching
		// after the UserInfo tag, rather than from the parsed document.
		String sFirstName = StringUtils.getSubstring(sResponse, new String[] {"<UserInfo", "firstName=\""}, "\"");
		String sLastName = StringUtils.getSubstring(sResponse, new String[] {"<UserInfo", "lastName=\""}, "\"");
		// With neither name present, a warning is shown only in secure mode and the stored
		// username is left unchanged.
		if (StringUtils.isEmpty(sFirstName) && StringUtils.isEmpty(sLastName))
		{
			if (m_application.isSecureMode())
			{
				m_application.displayServerMessage("Authentication failed. You cannot access secure applications.");
			}
		}
		else
		{
			// A space follows only a non-empty first name and the result is trimmed: "Ann" and
			// "Lee" give "Ann Lee", only "Lee" gives "Lee", only "Ann" gives "Ann".
			String sName = "";
			if (StringUtils.isEmpty(sFirstName) == false)
			{
				sName += sFirstName.trim();
			}
			if (sName.length() > 0)
			{
				sName += " ";
			}
			if (StringUtils.isEmpty(sLastName) == false)
			{
				sName += sLastName.trim();
			}
			sName = sName.trim();
			m_application.setUsername(sName);
		}
		
		// Forms
		String sFormsPath = null;
		if (sApiVersion.equals("1"))
		{
			sFormsPath = "/AirMobilityServerMessage/Applications/Application";
		}
		else
		{
			sFormsPath = "/AirMobilityServerMessage/Forms/Form";
		}
		NodeList nodeList = doc.getNodeList(sFormsPath);
		List<String[]> formList = new ArrayList<String[]>();
		// Every form node is kept, even when its id or command attribute is missing.
		for (int iNode = 0; iNode < nodeList.size(); iNode++)
		{
			Node node = nodeList.getNode(iNode);
			String sFormId = node.getAttribute("id");
			String sCommand = node.getAttribute("command");
			formList.add(new String[] {sFormId, sCommand});
		}
		serverDataMap.put(FORMS_KEY, formList);
		
		// URL definitions
		Vector urlList = new Vector();
		nodeList = doc.getNodeList("/AirMobilityServerMessage/UrlDefinitions/UrlDefinition");
		for (int iNode = 0; iNode < nodeList.size(); iNode++)
		{
			Node node = nodeList.getNode(iNode);
			String sTitle = node.getAttribute("title");
			String sAppUrl = node.getCData();
			// URL definitions lacking a title or URL text are skipped.
			if (StringUtils.isEmpty(sTitle) == false && StringUtils.isEmpty(sAppUrl) == false)
			{
				UrlDefinition urlDef = new UrlDefinition(sTitle, sAppUrl);
				urlList.add(urlDef);
			}
		}
		serverDataMap.put(URL_DEFINITIONS_KEY, urlList);

		
		// Configuration values
		Vector configList = new Vector();
		nodeList = doc.getNodeList("/AirMobilityServerMessage/ConfigurationValues/ConfigurationValue");
		for (int iNode = 0; iNode < nodeList.size(); iNode++)
		{
			Node node = nodeList.getNode(iNode);
			String sKey = node.getAttribute("key");
			String sValue = node.getAttribute("value");
			// Config pairs with an empty key or value are dropped.
			if (StringUtils.isEmpty(sKey) == false && StringUtils.isEmpty(sValue) == false)
			{
				String[] saConfig = new String[] {sKey, sValue};
				configList.addElement(saConfig);
			}
		}
		// Config values are updated only when at least one pair arrived, and the change handler
		// runs only when update reports changed entries.
		if (configList.isEmpty() == false)
		{
			AndroidConfigValues configValues = (AndroidConfigValues)m_application.getConfigValues();
			Vector changedList = configValues.update(configList, context);
			if (changedList != null && changedList.isEmpty() == false)
			{
				m_application.handleChangedConfigList(changedList);
			}
		}
		
		return(serverDataMap);
	}
	
	/**
	 * Retrieve the application update.
	 * Throw an exception if a server error occurred.
	 * @param handler BackgroundHandler
	 */
	public String getApplicationUpdate(AndroidAirMobilityApplication application, BackgroundHandler handler) throws Exception
	{
		if (handler != null) handler.updateStatus("Connecting...");

		// The update URL comes from the applicationUpdateUrl config value of the application
		// passed in, not from the server URL.
		String sUrl = application.getConfigValues().getValue("applicationUpdateUrl");
		URL url = new URL(sUrl);
		HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		urlConn.setRequestMethod("POST");
		
		//this is essentially your POST data - you are telling the server your sending nothing.
		urlConn.setRequestProperty("Content-Length", "0");
		urlConn.setConnectTimeout(40000);
		urlConn.setReadTimeout(40000);
		
		BufferedReader br = null;
		try
		{
			int iResponseCode = urlConn.getResponseCode();
			if (iResponseCode != HttpURLConnection.HTTP_OK) 
			{
				throw(new ConnectException("HTTP Response Code: " + Integer.toString(iResponseCode)));
			}
		
			InputStreamReader isr = new InputStreamReader(urlConn.getInputStream());
			br = new BufferedReader(isr);
			StringBuffer sbResponse = new StringBuffer();
		
			if (handler != null) handler.updateStatus("Retrieving data...");
		
			//grab the response
			while (true) 
			{
				// As in the connection test, the text is rebuilt line by line with newline endings
				// and a trailing newline.
				String sLine = br.readLine();
				if (sLine == null) break;
				sbResponse.append(sLine);
				sbResponse.append("\n");
			}
		
			return(sbResponse.toString());
		}
		finally
		{
			if (br != null) br.close();
			urlConn.disconnect();
		}
	}
}
