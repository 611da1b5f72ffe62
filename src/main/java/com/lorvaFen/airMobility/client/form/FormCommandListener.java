package com.lorvaFen.airMobility.client.form;

import com.lorvaFen.airMobility.client.field.AirMobilityFieldGroup;

/**
 * Registered with AirMobilityForm.addOnNextListener. Returning true from handleNext consumes the
 * Next command, so the form neither moves to nextGroup nor completes.
 */
public interface FormCommandListener {
	/**
	 * Returning false lets the Next command go ahead as usual.
	 */
	public boolean handleNext(AirMobilityForm form, AirMobilityFieldGroup currentGroup, AirMobilityFieldGroup nextGroup);
}
