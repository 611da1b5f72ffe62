package com.lorvaFen.airMobility.client.field;

/*
 *  This is base abstract class for text airMobility field types. 
 *  It has methods primarily dealing with getting and setting attributes supported 
 *  by these fields.
 */

public abstract class TextAirMobilityField extends AirMobilityField {
	
	protected int m_iMaxLength;
	
	/**
	 * The default value is stored before the maximum length is set.
	 */
	public TextAirMobilityField(long iTemplateId, long  iId, String sPrompt, boolean isRequired, String sDefaultValue, int iMaxLength)
	{
		super(iTemplateId, iId, sPrompt, isRequired);
		setDefaultValue( sDefaultValue);
		setMaxLength(iMaxLength);
	}

	
	
	public int getMaxLength() {
		return m_iMaxLength;
	}

	public void setMaxLength(int maxLength) {
		this.m_iMaxLength = maxLength;
	}
	
	/**
	 * Reads the m_sDefaultValue field directly, with no fallback when it is null.
	 */
	public String getDefaultValue()
	{
		return this.m_sDefaultValue;
	}

	public void setDefaultValue(String sDefaultValue) {
		this.m_sDefaultValue=sDefaultValue;  
	}

}
