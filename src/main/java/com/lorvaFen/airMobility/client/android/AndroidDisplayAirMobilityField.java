/*
 * Shows a field's value in a single display container, as a query button or empty message when
 * there is no value, as an inflated XML display when the display type is "xml", or as styled text
 * otherwise. Keyed values are also recorded in an index map with their text size, so the XML
 * branch can rebuild a display for a key later. In query mode, the button runs performAction,
 * which builds the URL and starts a QueryRunnable through a QueryHandler with this field as
 * listener; handleQueryResponse then stores and shows the result or an error. Field data is saved
 * to and restored from a Bundle as one serializable HashMap, and exitForm drops the views so that
 * getView inflates them again.
 */
package com.lorvaFen.airMobility.client.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.background.QueryHandler;
import com.lorvaFen.airMobility.client.android.background.QueryListener;
import com.lorvaFen.airMobility.client.android.background.QueryRunnable;
import com.lorvaFen.airMobility.client.android.utils.AppUtils;
import com.lorvaFen.airMobility.client.field.DisplayAirMobilityField;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;

public class AndroidDisplayAirMobilityField
	extends DisplayAirMobilityField
	implements AndroidAirMobilityField, QueryListener
{
	private static final int 		TEXT_DISPLAY_INDEX = 0;
	private static final int 		BUTTON_DISPLAY_INDEX = 1;


	/**
	 * Container whose only child is swapped by displayView(View); null until getView runs and
	 * again after exitForm.
	 */
	private LinearLayout			m_displayLayout;
	private View					m_layout;

	/**
	 * Each entry maps a value key to {String value, Float text size or null}, and
	 * displayView(String) reads those two positions back by cast; saveState stores the map as it
	 * is.
	 */
	private Map<String,Object[]>	m_xmlIndexMap = new HashMap<String,Object[]>();

	public AndroidDisplayAirMobilityField(long iTemplateId, long iId, String sPrompt, String sDefaultValue)
	{
		super(iTemplateId,iId,sPrompt,sDefaultValue);
	}	

	/**
	 * Records the value in the superclass and also in the XML index map with the text size in
	 * effect now.
	 */
	@Override
	public void addKeyedValue(String sKey, String sValue)
	{
		super.addKeyedValue(sKey,sValue);
		addXmlView(sKey,sValue,getTextSizeFloat());
	}

	/**
	 * Uses the field's androidTextSize attribute, falling back to the form's
	 * androidDisplayTextSize; for example "18" gives 18.0f, both empty give null, and a
	 * non-numeric string makes parseFloat throw NumberFormatException.
	 */
	protected Float getTextSizeFloat()
	{
		Float textSizeFloat = null;
		String sTextSize = getAttribute("androidTextSize");
		if (StringUtils.isEmpty(sTextSize))
			sTextSize = getForm().getAttribute("androidDisplayTextSize");
		if (!StringUtils.isEmpty(sTextSize))
			textSizeFloat = new Float(Float.parseFloat(sTextSize));
		
		return textSizeFloat;
	}
	
	private void addXmlView(String sKey, String sValue, Float textSizeFloat)
	{
		m_xmlIndexMap.put(sKey,new Object[]{sValue,textSizeFloat});
	}
	
	/**
	 * A key with no index entry shows nothing and leaves the current child in place.
	 */
	private void displayView(String sKey)
	{
		Object[] oaView = m_xmlIndexMap.get(sKey);
		if (oaView != null) {
			String sValue = (String)oaView[0];
			Float textSizeFloat = (Float)oaView[1];

			View xmlDisplayView = ((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(R.layout.xml_display_layout,null);
			LinearLayout layout = (LinearLayout)xmlDisplayView.findViewById(R.id.xml_layout);
			AndroidAirMobilityApplication.addXmlDisplay(layout,((AndroidAirMobilityForm)m_form).getContext(),sValue,textSizeFloat);
			displayView(xmlDisplayView);
		}
	}
	/**
	 * Clearing first keeps the container at exactly one child.
	 */
	private void displayView(View view)
	{
		m_displayLayout.removeAllViews();
		m_displayLayout.addView(view);
	}
	
	/**
	 * Only "performQuery" is handled, and saAction must hold at least one element; the query runs
	 * when no key parameter is configured, or when a current key exists to fill it.
	 */
	public void performAction(String[] saAction)
	{
		if (saAction[0].equals("performQuery")) {
			if (StringUtils.isEmpty(m_sKeyQueryParam) || !StringUtils.isEmpty(m_sCurrentValueKey)) {
				String sUrl = m_sQueryUrl;
				if (!StringUtils.isEmpty(m_sKeyQueryParam))
					sUrl = StringUtils.addURLParameter(sUrl,m_sKeyQueryParam,m_sCurrentValueKey);
	
				QueryHandler handler = new QueryHandler(((AndroidAirMobilityForm)m_form).getActivity(),m_sQueryCommand,this);
				QueryRunnable runnable = new QueryRunnable(((AndroidAirMobilityForm)m_form).getActivity().getAmApplication(),sUrl,handler);
				handler.begin(runnable);
			}
		}
	}

	/**
	 * On failure the display goes back to its empty state, which is the query button again in
	 * query mode, and the result text is shown by the form as the error.
	 */
	public void handleQueryResponse(boolean success, String sResult)
	{
		if (success) {
			// The result is stored under the current key, or "DEFAULT" as setValue keys a value
			// without one, before setValue so the xml branch can find it in the index map.
			addKeyedValue(StringUtils.isEmpty(m_sCurrentValueKey) ? "DEFAULT" : m_sCurrentValueKey,sResult);
			setValue(sResult);
		} else {
			setValue(null);
			m_form.displayError(sResult);
		}
	}

	/**
	 * Inflated once: when stacked, the form attribute cust1 equal to "true" (case and outer spaces
	 * ignored) picks the cust1 layout, and the header takes the prompt minus one trailing colon,
	 * so "Status:" becomes "Status"; when not stacked, the root view itself is the display
	 * container.
	 */
	public synchronized View getView()
	{
        if (m_layout == null) {
			if (m_isStacked) {
				int iLayout = R.layout.am_stacked_display;
				String sCust1 = m_form.getAttribute("cust1");
				boolean isCust1 = ((sCust1 != null) && sCust1.trim().equalsIgnoreCase("true"));
				if (isCust1) {
					iLayout = R.layout.am_stacked_cust1_display;
				}
	        	m_layout = ((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(iLayout,null);

	        	m_displayLayout = (LinearLayout)m_layout.findViewById(R.id.am_display_layout);
	        	
	        	TextView tv = ((TextView)m_layout.findViewById(R.id.display_header));

	        	String s = (m_sPrompt == null) ? "" : m_sPrompt;
	        	if (s.endsWith(":"))
	        		s = s.substring(0,s.length() - 1);
	        	
	        	tv.setText(s);
	        } else {
				m_layout = ((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(R.layout.am_stacked_display,null);
	        	m_displayLayout = (LinearLayout)m_layout;
			}
		}
		
		return m_layout;
	}
	
	/**
	 * The key "field_data_" + templateId + "_" + id keeps several fields apart in one Bundle;
	 * restoreState reads under the same key.
	 */
	public void saveState(Bundle outState)
	{
		HashMap dataMap = new HashMap();
		dataMap.put("queryUrl",m_sQueryUrl);
		dataMap.put("keyQueryParam",m_sKeyQueryParam);
		dataMap.put("queryCommand",m_sQueryCommand);
		dataMap.put("displayType",m_sDisplayType);
		dataMap.put("defaultValueKey",m_sDefaultValueKey);
		dataMap.put("currentValueKey",getCurrentValueKey());
		dataMap.put("valueTable",getValueTable());
		dataMap.put("xmlIndexMap", getXmlIndexMap());
				
		outState.putSerializable("field_data_" + getTemplateId() + "_" + getId(),dataMap);		
	}
	
	/**
	 * Any Throwable while reading is reported silently through ACRA and leaves the field as it
	 * was; the current key is selected last, after the value table and index map are back.
	 */
	public void restoreState(Bundle savedInstanceState)
	{
		HashMap dataMap = null;
		try {
			dataMap = (HashMap)savedInstanceState.getSerializable("field_data_" + getTemplateId() + "_" + getId());
		}
		catch (Throwable t) {
			ACRA.getErrorReporter().handleSilentException(t);
		}
		if (dataMap != null) {
			m_sQueryUrl = (String)dataMap.get("queryUrl");
			m_sKeyQueryParam = (String)dataMap.get("keyQueryParam");
			m_sQueryCommand = (String)dataMap.get("queryCommand");
			m_sDisplayType = (String)dataMap.get("displayType");
			m_sDefaultValueKey = (String)dataMap.get("defaultValueKey");
			setValueTable(AppUtils.makeHashtable(dataMap.get("valueTable")));
			
			setXmlIndexMap((Map<String,Object[]>)dataMap.get("xmlIndexMap"));

			String sCurrentValueKey = (String)dataMap.get("currentValueKey");
			if (!StringUtils.isEmpty(sCurrentValueKey)) 
				selectKeyedValue(sCurrentValueKey);
		}

	}
	
	public void exitForm()
	{
		super.exitForm();

		m_layout = null;
		m_displayLayout = null;
	}

	/**
	 * After the superclass launch the display is refreshed from the current key or the default.
	 */
	@Override
	public void launchForm()
	{
		super.launchForm();
		
		setValueToDefault();
	}

	/**
	 * The value of the current key stays shown: after a restart the group gives this field, whose
	 * value display is always empty, its default after restoreState has selected the key.
	 */
	@Override
	public void setValueToDefault()
	{
		// The value table is consulted only when a key is current; a key missing from the table
		// gives null and falls back to the superclass default.
		String sValue = StringUtils.isEmpty(m_sCurrentValueKey) ? null : (String)m_valueTable.get(m_sCurrentValueKey);
		if (sValue != null) {
			setValue(sValue);
		} else {
			super.setValueToDefault();
		}
	}

	@Override
	public void setValue(String sValue)
	{
		// Builds the views first so that m_displayLayout exists before any displayView call.
		getView();

		Float textSizeFloat = getTextSizeFloat();

		// A null or empty value shows the empty state instead of a value.
		if (StringUtils.isEmpty(sValue)) {
			if (m_isQueryMode) {
				View queryView = ((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(R.layout.am_display_query,null);
				Button queryButton = (Button)queryView.findViewById(R.id.button);

				queryButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{	
						String[] saAction = {"performQuery"};
						performAction(saAction);
					}
				});
	
				if (!StringUtils.isEmpty(m_sQueryCommand))
					queryButton.setText(m_sQueryCommand);
				
				displayView(queryView);
			} else {
				// The field's emptyMessage attribute is used when set, otherwise the fixed
				// fallback text.
				String sEmptyMessage = getAttribute("emptyMessage");
				if (StringUtils.isEmpty(sEmptyMessage))
					sEmptyMessage = "No data to display.";

				TextView tv = ((TextView)((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(R.layout.am_simple_text_view,null));
				tv.setText(sEmptyMessage);
				displayView(tv);
			}
		} else if (m_sDisplayType.equals("xml")) {
			// The value is stored under the current key, or under "DEFAULT", which then becomes
			// current, so keyed values set through setValueTable are shown as well.
			if (StringUtils.isEmpty(m_sCurrentValueKey)) {
				m_sCurrentValueKey = "DEFAULT";
			}
			// Overwrites any earlier entry for this key with the new value and the current text
			// size.
			addXmlView(m_sCurrentValueKey,sValue,textSizeFloat);

			displayView(m_sCurrentValueKey);
		} else {
			// Indent, alignment, style and text size attributes are passed to configureTextView
			// for the plain text display.
			TextView tv = ((TextView)((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(R.layout.am_simple_text_view,null));
			AndroidAirMobilityApplication.configureTextView(tv,sValue,getAttribute("indent"),getAttribute("alignment"),getAttribute("style"),textSizeFloat);				

			displayView(tv);
		}
	}
	
	public Map<String, Object[]> getXmlIndexMap()
	{
		return m_xmlIndexMap;
	}

	/**
	 * Replaces the whole map, as restoreState does with the map read from the Bundle.
	 */
	public void setXmlIndexMap(Map<String, Object[]> xmlIndexMap)
	{
		m_xmlIndexMap = xmlIndexMap;
	}

}
