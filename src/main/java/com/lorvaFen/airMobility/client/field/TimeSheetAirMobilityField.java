/*
 * Holds a time sheet field's category list and array of time values for subclasses. The
 * constructor stores the given objects directly, not copies, so a null argument replaces the empty
 * Vector set at the declaration.
 */
package com.lorvaFen.airMobility.client.field;

import java.util.Vector;

public abstract class TimeSheetAirMobilityField extends AirMobilityField {

	protected Vector m_categoryList = new Vector();
	protected String[] m_saTimeValues;

	public TimeSheetAirMobilityField(long iTemplateId, long  iId, String sPrompt, boolean isRequired, Vector categoryList, String[] saTimeValues)
	{
		super(iTemplateId, iId, sPrompt, isRequired);
		m_categoryList = categoryList;
		m_saTimeValues = saTimeValues;
	}


}
