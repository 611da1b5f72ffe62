/*
 * An abstract text field that passes its ids, prompt and required flag to the base class and
 * stores the given default value.
 */
package com.lorvaFen.airMobility.client.field;

public abstract class LargeTextAirMobilityField extends AirMobilityField {
	public LargeTextAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired, String sDefaultValue) {
		super(iTemplateId, iId, sPrompt, isRequired);
		setDefaultValue(sDefaultValue);
	}
}
