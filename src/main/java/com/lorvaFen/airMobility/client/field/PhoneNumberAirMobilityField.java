/*
 * Phone number field type that only passes its constructor arguments to AirMobilityField.
 */
package com.lorvaFen.airMobility.client.field;

public abstract class PhoneNumberAirMobilityField extends AirMobilityField {

	
	
	public PhoneNumberAirMobilityField(long iTemplateId, long iId,
			String sPrompt, boolean isRequired) {
		super(iTemplateId, iId, sPrompt, isRequired);
	}

}
