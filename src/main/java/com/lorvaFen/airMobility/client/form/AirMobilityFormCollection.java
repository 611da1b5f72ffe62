/*
 * Keeps form indexes built from form XML in two structures: a table keyed by Long id and a Vector
 * of ids giving their order. The constructor sends indexes whose command is "remove" to a separate
 * list instead. getForm parses a form's XML only on first use, then caches the form in its index
 * and drops the XML. purgeExpiredForms removes expired indexes from both structures and returns
 * their ids.
 */
package com.lorvaFen.airMobility.client.form;

import com.lorvaFen.airMobility.client.AirMobilityApplication;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AirMobilityFormCollection {
	/**
	 * Maps each Long id to its index.
	 */
	private Hashtable m_formIndexTable = new Hashtable(); 
	/**
	 * Long ids in position order, used by getFormIndex, insertForm and removeIndexById.
	 */
	private Vector m_formIndexOrderList = new Vector();
	/**
	 * Indexes marked "remove", never placed in the table or order list.
	 */
	private Vector m_removeIndexList = new Vector();
	private AirMobilityApplication m_application;

	
	public AirMobilityFormCollection(Vector formXmlList, AirMobilityApplication application){
		m_application = application;
		for(int iXml = 0; iXml < formXmlList.size(); iXml++) {
			String sFormXml = (String)formXmlList.elementAt(iXml);
			AirMobilityFormIndex index = new AirMobilityFormIndex(sFormXml, application);
			
			// The null check comes first because equals is called on the command.
			if (index.getCommand()!=null && index.getCommand().equals("remove")){
				m_removeIndexList.addElement(index);
			}
			else{
				addIndex(index);				
			}
		}
	}
	
	/**
	 * Swaps in the new index under its id without touching the order list.
	 */
	public void replaceForm(String sFormXml) {
		AirMobilityFormIndex index = new AirMobilityFormIndex(sFormXml, m_application);
		replaceFormIndex(index);
	}
	
	/**
	 * Returns the form's position in the order list, or -1 if absent. The id is removed from both
	 * the table and the order list.
	 */
	public int removeIndexById(long iFormId){
		int iRemovedIndex = -1;
		for (int iIndex = 0; iIndex < m_formIndexOrderList.size(); iIndex++){
			if (((Long)m_formIndexOrderList.elementAt(iIndex)).longValue()==iFormId){
				iRemovedIndex = iIndex;
				// Stops at the first match, since removing shifts later ids down one position.
				m_formIndexOrderList.removeElementAt(iIndex);
				break;
			}
		}
		// Runs even when the id was not in the order list, so a table-only entry is still removed.
		m_formIndexTable.remove(new Long(iFormId));
		return iRemovedIndex;
	}
		
	public void insertForm(String sFormXml, int iIndexPosition) {
		AirMobilityFormIndex index = new AirMobilityFormIndex(sFormXml, m_application);
		m_formIndexTable.put(new Long(index.getId()), index);
		// The position must be from 0 to the order list's size, or Vector throws.
		m_formIndexOrderList.insertElementAt(new Long(index.getId()), iIndexPosition);
	}
	
	
	public void replaceFormIndex(AirMobilityFormIndex index) {
		m_formIndexTable.put(new Long(index.getId()), index);
	}
	
	/**
	 * Returns null rather than an empty array when nothing expired or the table is empty.
	 */
	public synchronized long[] purgeExpiredForms(){
		long[] iaExpired = null;		
		
		if(!m_formIndexTable.isEmpty()) {
			// Ids are gathered first and removed afterwards, so the table is not changed while its
			// Enumeration is in use.
			Vector expiredIndexList = new Vector();
			Enumeration en = m_formIndexTable.elements();
			while(en.hasMoreElements()) {
				AirMobilityFormIndex index = (AirMobilityFormIndex)en.nextElement();
				if (index.isExpired()) {
					expiredIndexList.addElement(new Long(index.getId()));
				}
			}		
			if(!expiredIndexList.isEmpty()){				
				iaExpired = new long[expiredIndexList.size()];
				for(int iIndex =0; iIndex < expiredIndexList.size(); iIndex++) {
					Long idLong = (Long)expiredIndexList.elementAt(iIndex);
					m_formIndexTable.remove(idLong);
					m_formIndexOrderList.removeElement(idLong);
					iaExpired[iIndex] = idLong.longValue();
				}
			}
		}
		return iaExpired;
	}
	
	/**
	 * Leaves the application null, which replaceForm and insertForm then pass on when building
	 * indexes.
	 */
	public AirMobilityFormCollection(){
		
	}
	
	public void addIndex(AirMobilityFormIndex index) {
		m_formIndexTable.put(new Long(index.getId()), index);
		// Appends to the end of the order.
		m_formIndexOrderList.addElement(new Long(index.getId()));
	}
	
	/**
	 * Counts table entries, which can differ from the order list after replaceFormIndex with a new
	 * id.
	 */
	public int size(){
		return m_formIndexTable.size();
	}
	
	public boolean isEmpty(){
		return m_formIndexTable.isEmpty();
	}
	
	/**
	 * Returns null for a position past the end. A negative position throws.
	 */
	public AirMobilityFormIndex getFormIndex(int iIndex){
		AirMobilityFormIndex index = null;
		
		// A position at or past the size skips the lookup and returns null.
		if(m_formIndexOrderList.size() > iIndex){
			Long idLong = (Long)m_formIndexOrderList.elementAt(iIndex);
			index = (AirMobilityFormIndex)m_formIndexTable.get(idLong);
		}
	
		return index;
	}
	
	/**
	 * The position must be below the order list's size, since getForm calls index.getForm() on the
	 * index it receives.
	 */
	public AirMobilityForm getForm(AirMobilityApplication application, int iIndex, FormInitListener listener) throws Exception{
		AirMobilityFormIndex index = this.getFormIndex(iIndex);
		return getForm(application, index, listener);
		
	}
	
	/**
	 * Unlike getForm, returns null for an unknown id.
	 */
	public AirMobilityForm getFormById(AirMobilityApplication application, long iId, FormInitListener listener) throws Exception {
		AirMobilityForm form = null;
		AirMobilityFormIndex index = getIndexById(iId);
		if(index != null) {
			form = getForm(application, index, listener);
		}
			
		return form;
		
	}
	
	public AirMobilityFormIndex getIndexById(long iId) {
		return (AirMobilityFormIndex)m_formIndexTable.get(new Long(iId));
	}

	
	/**
	 * Synchronized so concurrent callers don't parse the same XML twice.
	 */
	public synchronized AirMobilityForm getForm(AirMobilityApplication application,  AirMobilityFormIndex index, FormInitListener listener) throws Exception{
		AirMobilityForm form = index.getForm();	
		
		if(form == null) {
			
			form = AirMobilityForm.getFormFromXml(application, index.getFormXml(), listener);
			// The XML is cleared only after parsing succeeds, so if parsing throws, the XML is
			// kept for a later call.
			index.setFormXml(null);
			index.setForm(form);	
		}
	
		return form;
		
	}
	
	public Vector getRemoveIndexList(){
		// Returns the live Vector, not a copy.
		return m_removeIndexList;
	}

}
