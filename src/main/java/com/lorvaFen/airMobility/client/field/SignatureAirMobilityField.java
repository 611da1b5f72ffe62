/*
 * Signature field type that only passes its constructor arguments to AirMobilityField.
 */
package com.lorvaFen.airMobility.client.field;

public abstract class SignatureAirMobilityField extends AirMobilityField {
	public SignatureAirMobilityField(long templateId, long  fieldId, String prompt, boolean required) {
		super(templateId, fieldId, prompt, required);
	}
}
