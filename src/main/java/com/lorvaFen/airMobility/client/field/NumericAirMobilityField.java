package com.lorvaFen.airMobility.client.field;

/*
 *  This is base abstract class for numeric airMobility field types. 
 *  It has methods primarily dealing with getting and setting attributes supported 
 *  by these fields.
 */

public abstract class NumericAirMobilityField extends AirMobilityField {
	protected int m_iMaxLength;
	protected int m_iPrecision;
	/**
	 * Negative values are off unless the constructor argument turns them on.
	 */
	protected boolean m_allowNegativeValues = false;

	
	
	/**
	 * The setters run after super(), so the values passed here override anything the base
	 * constructor set.
	 */
	public NumericAirMobilityField(long iTemplateId, long iId, String sPrompt,
			boolean isRequired, String sDefaultValue, int iMaxLength,
			int iPrecision, boolean allowNegatives) {
		super(iTemplateId, iId, sPrompt, isRequired);
		setDefaultValue(sDefaultValue);
		setMaxLength(iMaxLength);
		setPrecision(iPrecision);
		setAllowNegativeValues(allowNegatives);
	}

	public int getMaxLength() {
		return m_iMaxLength;
	}

	public void setMaxLength(int maxLength) {
		this.m_iMaxLength = maxLength;
	}

	public int getPrecision() {
		return m_iPrecision;
	}

	public void setPrecision(int precision) {
		this.m_iPrecision = precision;
	}

	public boolean allowNegativeValues() {
		return m_allowNegativeValues;
	}

	public void setAllowNegativeValues(boolean allowNegativeValues) {
		this.m_allowNegativeValues = allowNegativeValues;
	}

}
