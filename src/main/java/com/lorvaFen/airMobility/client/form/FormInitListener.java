package com.lorvaFen.airMobility.client.form;

/**
 * Told about a form right after getFormFromXml creates it, before its attributes, pages and
 * fields are read.
 */
public interface FormInitListener {
	/**
	 * Any exception thrown here passes out to the caller of beforeInitialize.
	 */
	public void beforeInitialize(AirMobilityForm form) throws Exception;
}
