/*
 * Holds a form command's label, ordering number and an int function code. AirMobilityFormCommands
 * builds its command set from these.
 */
package com.lorvaFen.airMobility.client.form;

public class AirMobilityCommand {
	/**
	 * Stored as given with no range check; AirMobilityFormCommands passes 2 or 4.
	 */
	protected int m_iMIDPFunction;
	protected int m_iOrder;
	protected String m_sDisplay;

	public AirMobilityCommand(String sDisplay, int iOrder, int  iMIDPFunction){
		setDisplay(sDisplay);
		setOrder(iOrder);
		setMIDPFunction(iMIDPFunction);
	}
	
	public int getMIDPFunction() {
		return m_iMIDPFunction;
	}
	public void setMIDPFunction(int function) {
		m_iMIDPFunction = function;
	}
	public int getOrder() {
		return m_iOrder;
	}
	public void setOrder(int priority) {
		m_iOrder = priority;
	}
	public String getDisplay() {
		return m_sDisplay;
	}
	public void setDisplay(String display) {
		m_sDisplay = display;
	}
	
}
