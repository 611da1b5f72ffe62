/*
 * Android binding for the query-indexed list field in which every override does nothing or returns
 * a fixed value: no view, index 0, a null whittled list, no saved state.
 */
package com.lorvaFen.airMobility.client.android;

import android.os.Bundle;
import android.view.View;

import com.lorvaFen.airMobility.client.field.QueryIndexedListAirMobilityField;

import java.util.Vector;

public class AndroidQueryIndexedListAirMobilityField
    extends QueryIndexedListAirMobilityField implements AndroidAirMobilityField {

	public AndroidQueryIndexedListAirMobilityField(long iTemplateId, long iId, String sPrompt) {
    	super(iTemplateId, iId, sPrompt);
	}

	@Override
	public void reloadForm(String sUrl, String sPreserve, String sDisplayGroupKey) {
	}

	@Override
	public View getView() {
		// A null view means this field has nothing to show on screen.
		return null;
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
	}

	@Override
	public void saveState(Bundle outState) {
	}

	@Override
	public void addToWhittleValueList(String sValue) {
		//  not implemented
	}

	@Override
	public int getCurrentIndexValue() {
		//  not implemented
		return 0;
	}

	@Override
	public Vector getWhittledValueList() {
		//  not implemented
		return null;
	}

	@Override
	public void populateList() {
		//  not implemented
	}

	@Override
	public void setCurrentIndexValue(int iIndex) {
		//  not implemented
	}

	@Override
	public void showAdditionalInfo() {
		//  not implemented
	}
}
