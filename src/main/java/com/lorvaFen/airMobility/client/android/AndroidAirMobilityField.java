package com.lorvaFen.airMobility.client.android;

import android.os.Bundle;
import android.view.View;

/**
 * Android-specific part of a field: supplies the view to show and saves and restores its own state
 * across activity recreation.
 */
public interface AndroidAirMobilityField {
	public View getView();
	
	/**
	 * Name is spelled saveSate; implementations must match it exactly to override.
	 */
	public void saveSate(Bundle outState);
	
	public void restoreState(Bundle savedInstanceState);
}
