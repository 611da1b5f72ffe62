/*
 * Abstract date-time field that adds nothing beyond forwarding its constructor arguments to
 * AirMobilityField.
 */
package com.lorvaFen.airMobility.client.field;

public abstract class DateTimeAirMobilityField extends AirMobilityField {

    public DateTimeAirMobilityField(long iTemplateId, long iId, String sPrompt,
            boolean isRequired)
    {
        super(iTemplateId, iId, sPrompt, isRequired);
    }
}
