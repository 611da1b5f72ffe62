package com.lorvaFen.airMobility.client.android;

import android.os.Bundle;
import android.view.View;

import com.lorvaFen.airMobility.client.field.DateTimeAirMobilityField;

/**
 * Android date-time field with no UI: getView() and getValueDisplay() return null, and setValue
 * ignores its input.
 */
public class AndroidDateTimeAirMobilityField extends DateTimeAirMobilityField implements AndroidAirMobilityField {

    public AndroidDateTimeAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired) {
        super(iTemplateId, iId, sPrompt, isRequired);
    }

    public View getView() {
        return null;
    }

    public void restoreState(Bundle savedInstanceState) {
        
    }

    public void saveSate(Bundle outState) {
        
    }

    @Override
    public String getValueDisplay() {
        return null;
    }

    public void initialize() {
    }

    public void setValue(String sValue) {
        
    }
}
