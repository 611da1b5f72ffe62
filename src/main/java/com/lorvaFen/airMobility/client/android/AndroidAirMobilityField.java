/*
 * Contract for Android fields: supply a View and save or restore state through a Bundle.
 */
package com.lorvaFen.airMobility.client.android;

import android.os.Bundle;
import android.view.View;

public interface AndroidAirMobilityField {
	public View getView();
	
	public void saveState(Bundle outState);
	
	public void restoreState(Bundle savedInstanceState);
}
