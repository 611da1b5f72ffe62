/*
 * Abstract date field whose constructor forwards all its arguments unchanged to AirMobilityField.
 */
package com.lorvaFen.airMobility.client.field;

public abstract class DateAirMobilityField extends AirMobilityField {

    public DateAirMobilityField(long iTemplateId, long iId, String sPrompt,
            boolean isRequired)
    {
        super(iTemplateId, iId, sPrompt, isRequired);
    }

    /**
     * Concrete subclasses define how the current date becomes the field's value.
     */
    public abstract void setValueToCurrentDate();
}
