/*
 * Abstract field type that only forwards its constructor arguments, including the required flag,
 * to AirMobilityField.
 */
package com.lorvaFen.airMobility.client.field;

/** Field for entering email data. */
public abstract class EmailAirMobilityField extends AirMobilityField {

    public EmailAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired)
    {
        super(iTemplateId, iId, sPrompt, isRequired);
    }
}
