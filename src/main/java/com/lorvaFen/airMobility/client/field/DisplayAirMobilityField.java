package com.lorvaFen.airMobility.client.field;

import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Shows one of several keyed values chosen by another field's value, and may offer a query action
 * when configured.
 */
public abstract class DisplayAirMobilityField
		extends AirMobilityField
{

	/** The current value map key. */
	protected String m_sCurrentValueKey;
	/** The default current value map key. */
	protected String m_sDefaultValueKey;
	/** The display type. */
	protected String m_sDisplayType;
	/** Flag indicating if the field is in query mode. */
	protected boolean m_isQueryMode = false;
	/** The key query parameter. */
	protected String m_sKeyQueryParam;
	/** The optional command to associate with when querying. */
	protected String m_sQueryCommand;
	/** The query URL. */
	protected String m_sQueryUrl;
	/** The value table. */
	protected Hashtable m_valueTable = new Hashtable();

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param iTemplateId
	 *            the template ID
	 * @param iId
	 *            the field ID
	 * @param sPrompt
	 *            the prompt text
	 * @param sDefaultValue
	 *            the default field value
	 */
	public DisplayAirMobilityField(long iTemplateId, long iId, String sPrompt,
			String sDefaultValue)
	{
		super(iTemplateId, iId, sPrompt, false);
		setDefaultValue(sDefaultValue);
	}

	/**
	 * Initializes the field data.
	 */
	@Override
	public void initialize()
	{
		super.initialize();
		m_sDisplayType = getAttribute("displayType");
		if (StringUtils.isEmpty(m_sDisplayType))
		{
			// The display type defaults to "text" when the attribute is missing or empty.
			m_sDisplayType = "text";
		}
		// See if we are query mode; if we are, set up accordingly...
		String sQueryUrl = getAttribute("queryUrl");
		if (!StringUtils.isEmpty(sQueryUrl))
		{
			// Query mode is on only when queryUrl is set; command and key parameter are read only
			// then, and an empty key parameter leaves the previous one.
			m_isQueryMode = true;
			m_sQueryUrl = sQueryUrl;
			m_sQueryCommand = getAttribute("queryCommand");
			String sKeyQueryParam = getAttribute("keyQueryParameter");
			if (!StringUtils.isEmpty(sKeyQueryParam))
			{
				m_sKeyQueryParam = sKeyQueryParam;
			}
		}
	}

	/**
	 * Returns the additional (field-specific) actions supported by this field:
	 * a query action if a query command is set, otherwise null.
	 * 
	 * @return a vector containing the field-specific actions, or null.
	 */
	@Override
	public Vector getAdditionalActions()
	{
		Vector actionList = null;
		if (!StringUtils.isEmpty(m_sQueryCommand))
		{
			// The action array is the action name, the command and a null third entry.
			String[] saAction =
			{
			"performQuery",
			m_sQueryCommand,
			null
			};
			actionList = new Vector();
			actionList.addElement(saAction);
		}
		return actionList;
	}

	/**
	 * Adds a value to the value table under the specified key. The first key
	 * added becomes the default and current value key.
	 * 
	 * @param sKey
	 *            the key for the value.
	 * @param sValue
	 *            the value.
	 */
	public void addKeyedValue(String sKey, String sValue)
	{
		// The first key added becomes both default and current key; later keys never replace the
		// default.
		if (m_valueTable.isEmpty())
		{
			m_sDefaultValueKey = sKey;
			m_sCurrentValueKey = sKey;
		}
		m_valueTable.put(sKey, sValue);
	}

	/**
	 * Selects the value for the specified key and sets it into the field. If
	 * no value exists for the key, the field is set to its default value.
	 * 
	 * @param sKey
	 *            the key of the value to select.
	 */
	public void selectKeyedValue(String sKey)
	{
		// Change the displayed value if there is a change.
		if (StringUtils.isEmpty(m_sCurrentValueKey)
				|| !sKey.equals(m_sCurrentValueKey))
		{
			// Remember value being set.
			m_sCurrentValueKey = sKey;
			// Find display text associated with the specified value key.
			String sValue = (String) m_valueTable.get(sKey);
			// An unknown key still becomes the current key, but the field shows its default value.
			if (sValue != null)
			{
				// Value found for key; set so it appears on panel.
				setValue(sValue); // Changes panel display.
			}
			else
			{
				// Value not found for key; set to default so it appears on panel.
				setValueToDefault();
			}
		}
	}

	/**
	 * Performs actions to update the field for a change to other data on the
	 * form.
	 */
	@Override
	public void updateForChangedData()
	{
		//
		// If we've been told to update ourself when another field in the
		// current form is updated,
		// select the value keyed by that field's value.
		//
		String sSelectOnValue = getAttribute("selectOnValue");
		if (!StringUtils.isEmpty(sSelectOnValue))
		{
			String sKey = m_form.queryValue(sSelectOnValue);
			if (!StringUtils.isEmpty(sKey))
			{
				// Empty keys are skipped, so the shown value stays as it was.
				selectKeyedValue(sKey);
			}
		}
	}

	/**
	 * Resets the field to an "empty" state.
	 */
	@Override
	public void reset()
	{
		// Clearing the current key first makes the next selectKeyedValue always set a value, even
		// for the same key.
		m_sCurrentValueKey = null;
		super.reset();
	}

	/**
	 * Returns the value string associated with the field for the purpose of
	 * display. This field always returns an empty string.
	 * 
	 * @return an empty string.
	 */
	@Override
	public String getValueDisplay()
	{
		// Display fields never contribute to the displayed form value.
		return "";
	}

	/**
	 * Returns the value table.
	 * 
	 * @return the value table.
	 */
	public Hashtable getValueTable()
	{
		return m_valueTable;
	}

	/**
	 * Sets the value table.
	 * 
	 * @param valueTable
	 *            the value table.
	 */
	public void setValueTable(Hashtable valueTable)
	{
		m_valueTable = valueTable;
	}

	/**
	 * Returns the current value key.
	 * 
	 * @return the current value key for the field.
	 */
	public String getCurrentValueKey()
	{
		return m_sCurrentValueKey;
	}
}
