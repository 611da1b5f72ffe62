package com.lorvaFen.airMobility.client.list;

/**
 * list item whose value is an id value kept apart from the display text.
 */
public class IndexedListItem extends ListItem {
	protected String m_sIdValue;

	/**
	 * Leaves the id value null, so getValue() returns an empty string until setIdValue is called.
	 */
	public IndexedListItem() {
		super();
	}

	public IndexedListItem(String sIdValue, String sDisplayText) {
		setIdValue(sIdValue);
		setDisplayText(sDisplayText);
	}

	public IndexedListItem(String sIdValue, String sDisplayText, String sType) {
		setIdValue(sIdValue);
		setDisplayText(sDisplayText);
		setType(sType);
	}

	/**
	 * overrides ListItem. Always use to get index/id value; returns an empty string when no id
	 * value is set.
	 */
	public String getValue() {
		// Never returns null, so callers can compare or use the value as a hashtable key without a
		// null check.
		String sValue = getIdValue();
		if (sValue == null) {
			sValue = "";
		}
		return sValue;
	}

	/**
	 * getValue() is overridden to always use the getIdValue() accessor. However, if the raw value
	 * accessor is needed, it is called getIdValue()
	 */
	public String getIdValue() {
		return m_sIdValue;
	}
	/**
	 * A null id is allowed here; getValue() turns it into an empty string.
	 */
	public void setIdValue(String idValue) {
		m_sIdValue = idValue;
	}
}
