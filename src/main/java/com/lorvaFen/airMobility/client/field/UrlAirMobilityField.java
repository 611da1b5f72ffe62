/*
 * Records whether a link field was clicked, and at initialize reads the link's label, address and
 * type from attributes.
 */
package com.lorvaFen.airMobility.client.field;

public class UrlAirMobilityField extends AirMobilityField {
	protected String m_sUrlLabel;
	protected String m_sUrl;
	protected String m_sUrlType;
	protected boolean m_wasClicked = false;

    public UrlAirMobilityField(long iTemplateId, long  iId, String sPrompt, boolean isRequired)
    {
        super(iTemplateId, iId, sPrompt, isRequired);
    }

    public void initialize (){
    	super.initialize();
    	this.m_sUrlLabel = this.getAttribute("urlLabel");
    	this.m_sUrl = this.getAttribute("url");
    	this.m_sUrlType = this.getAttribute("urlType");
    }
    
    public void setValue(String sValue) {
    	// "yes" or "true", trimmed and in any case, marks the link clicked; anything else,
    	// including null, clears it, e.g. " YES " gives true and "no" gives false.
    	this.m_wasClicked = (sValue != null && (sValue.trim().equalsIgnoreCase("yes") || sValue.trim().equalsIgnoreCase("true")));
    	
    }
    
	public String getValueDisplay(){
		// Display is always "Yes" or "No", whatever spelling setValue received.
		return (this.m_wasClicked ? "Yes" : "No");
	}
	
}
