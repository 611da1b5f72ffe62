/*
 * Yes/no field that falls back to "Yes" when resetting to the default leaves nothing to display.
 */
package com.lorvaFen.airMobility.client.field;

import com.lorvaFen.airMobility.client.utils.StringUtils;

public abstract class YesNoAirMobilityField extends AirMobilityField {

    public YesNoAirMobilityField(long iTemplateId, long  iId, String sPrompt, boolean isRequired, String sDefaultValue)
    {
        super(iTemplateId, iId, sPrompt, isRequired);
        setDefaultValue(sDefaultValue);
    }

	public void setValueToDefault() {
		super.setValueToDefault();
		// Runs after the parent reset, so "Yes" applies only when that reset left an empty
		// display.
		if(StringUtils.isEmpty(getValueDisplay())) {	
			setValue("Yes");	
		}
	}

}
