package com.lorvaFen.airMobility.client.field;

/**
 * Defines any field that can surface some form of checkbox data
 * to an airMobility field.  Platform-specific checkbox input
 * mechanisms should subclass this object to obtain the handling
 * described.
 */
public abstract class CheckboxAirMobilityField extends AirMobilityField
{

    /**
     * Build a new field that behaves as a checkbox object.
     * @param iTemplateId field template id
     * @param iId field id
     * @param sPrompt view prompt
     * @param isRequired if response is mandatory
     * @param sDefaultValue initial field value
     */
    public CheckboxAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired, String sDefaultValue) {
        super(iTemplateId, iId, sPrompt, isRequired);
        // The default value is stored through the base field setter right after the base
        // constructor runs.
        setDefaultValue(sDefaultValue);
    }

}
