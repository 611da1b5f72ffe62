/*
 * Holds several ListItemCollections in a table keyed by string, with one current key selecting the
 * collection that every delegated read and write goes to. A shared list of filters is applied to
 * the current collection only: refreshFilters resets it to its unfiltered items and then narrows
 * it by each filter in turn. setStartingText and updateMatchValues push new input into the
 * StartsWith and MatchingValue filters and report whether any of them changed; they do not
 * refilter the list themselves, which is what refreshFilters does. setCurrentKey swaps
 * collections, creating an empty one through the application's client factory when the key is new.
 */
package com.lorvaFen.airMobility.client.list;

import com.lorvaFen.airMobility.client.AirMobilityApplication;
import com.lorvaFen.airMobility.client.form.AirMobilityForm;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * ListItemCollections indexed by key, with the filters applied to the current one. Optionally
 * keeps commands paired with the keys of the collections they populate.
 *
 * Used by ListFields that implement KeyedList. Allows for keyed values for lists on the fly.
 */
public class ListFieldDataSet {
    /**
     * Key of the collection all delegated calls use; while it is null or empty there is no current
     * collection, so those calls do nothing or return null, 0 or -1.
     */
    protected String m_sCurrentKey;
    /**
     * Set to the first key ever added unless set explicitly; setCurrentKey does not read it.
     */
    protected String m_sDefaultKey;

    /**
     * Maps each key to its ListItemCollection; adding a collection under an existing key replaces
     * the old entry.
     */
    protected Hashtable m_listTable= new Hashtable();
    /**
     * Each element is a two-string array holding a command and then its key, added only when
     * addCollection gets a non-empty command.
     */
    protected Vector m_commandList= new Vector();
    /**
     * Filters in the order refreshFilters applies them; each one narrows the result of the one
     * before.
     */
    protected Vector m_filterList= new Vector();

    ////////////////////////// filters ///////////////////////////////
    public void refreshFilters() {
        ListItemCollection list= getCurrentList();
        if (list != null) {
            // The reset must come first: applyFilter filters whatever list is current, so without
            // it the new pass would narrow an already filtered list instead of the full one.
            list.reset();
            ListFilter listFilter;
            for (int iFilter=0; iFilter < m_filterList.size(); iFilter++) {
                listFilter= (ListFilter)m_filterList.elementAt(iFilter);
                list.applyFilter(listFilter);
            }
        }
    }

    public void clearFilters() {
        ListFilter listFilter;
        for (int iFilter=0; iFilter < m_filterList.size(); iFilter++) {
            listFilter= (ListFilter)m_filterList.elementAt(iFilter);
            // Each filter is deactivated and drops its input, but the current list stays as
            // filtered until refreshFilters runs again.
            listFilter.clear();
        }
    }

    public int size() {
        int iSize= 0;
        ListItemCollection list= getCurrentList();
        if (list != null) iSize= list.size();
        return iSize;
    }

    public int numberOfCollections(){
        return m_listTable.size();
    }

    public boolean hasNoCollections(){
        return m_listTable.isEmpty();
    }

    /**
     * Only StartsWithListFilter instances are updated, and every one is visited even after a
     * change is found, so all get the same text; returns false when there are none.
     */
    public boolean setStartingText(String sStartingText) {
        boolean anyChanged= false;
        ListFilter listFilter;
        for (int iFilter=0; iFilter < m_filterList.size(); iFilter++) {
            listFilter= (ListFilter)m_filterList.elementAt(iFilter);
            if (listFilter instanceof StartsWithListFilter) {
                if (((StartsWithListFilter)listFilter).setStartingText(sStartingText)) {
                    anyChanged= true;
                }
            }
        }
        return anyChanged;
    }

    public void setDataTagType(String sDataTagType) {
        ListFilter listFilter;
        for (int iFilter=0; iFilter < m_filterList.size(); iFilter++) {
            listFilter= (ListFilter)m_filterList.elementAt(iFilter);
            // A non-empty tag type switches the filter from display-text matching to matching on
            // data tags of that type.
            if (listFilter instanceof StartsWithListFilter) {
                ((StartsWithListFilter)listFilter).setDataTagType(sDataTagType);
            }
        }
    }

    /**
     * Each MatchingValueListFilter rereads its source field from the form; returns true if any of
     * their match-value arrays differ from before.
     */
    public boolean updateMatchValues(AirMobilityForm form) {
        boolean anyChanged= false;
        ListFilter listFilter;
        for (int iFilter=0; iFilter < m_filterList.size(); iFilter++) {
            listFilter= (ListFilter)m_filterList.elementAt(iFilter);
            if (listFilter instanceof MatchingValueListFilter) {
                if (((MatchingValueListFilter)listFilter).updateMatchValues(form)) {
                    anyChanged= true;
                }
            }
        }
        return anyChanged;
    }

    //////////////// delegated ListItemCollection functions ////////////////////
    public void removeListItem(int iPosition) {
        ListItemCollection list= getCurrentList();
        if (list != null) list.removeListItem(iPosition);
    }

    public void removeListItem(ListItem listItem) {
        ListItemCollection list= getCurrentList();
        if (list != null) list.removeListItem(listItem);
    }

    public void removeValues(Vector valueList) {
        ListItemCollection list= getCurrentList();
        if (list != null) list.removeValues(valueList);
    }

    /**
     * Counts only the filtered current list, so this is also true when there is no current
     * collection or the filters removed every item.
     */
    public boolean isEmpty() {
        return (size() == 0);
    }

    public Hashtable getValidationIndexTable() {
        Hashtable validationIndexTable=null;
        ListItemCollection list= getCurrentList();
        if (list != null) validationIndexTable= list.getValidationIndexTable();
        return validationIndexTable;
    }

    public ListItem getListItem(int iPosition) {
        ListItem listItem=null;
        ListItemCollection list= getCurrentList();
        if (list != null) listItem= list.getListItem(iPosition);
        return listItem;
    }

    public ListItem getListItem(String sValue) {
        ListItem listItem=null;
        ListItemCollection list= getCurrentList();
        if(list != null) listItem= list.getListItem(sValue);
        return listItem;
    }

    public String getDisplayText(int iPosition) {
        String sDisplayText=null;
        ListItemCollection list= getCurrentList();
        if (list != null) sDisplayText= list.getDisplayText(iPosition);
        return sDisplayText;
    }

    public String getValue(int iPosition){
        String sValue=null;
        ListItemCollection list= getCurrentList();
        if(list != null ) sValue= list.getValue(iPosition);
        return sValue;
    }

    /**
     * Returns -1 when there is no current collection as well as when the value is not found.
     */
    public int findValue(String sValue){
        int iPosition= -1;
        ListItemCollection list= getCurrentList();
        if (list != null) iPosition= list.findValue(sValue);
        return iPosition;
    }


    /////////// collection management //////////////////////////////////
    protected ListItemCollection getCurrentList() {
        ListItemCollection list= null;
        // A null or empty key skips the lookup; a key with no table entry also yields null.
        if (!StringUtils.isEmpty(m_sCurrentKey)) {
            list= (ListItemCollection)m_listTable.get(m_sCurrentKey);
        }
        return list;
    }

    /**
     * The first key added becomes both default and current when those are unset, and later keys do
     * not move the current key; for example adding A then B leaves A current with both in the
     * table. The validation table argument is not stored.
     */
    public void addCollection(String sKey, ListItemCollection list, String sCommand,
            Hashtable validationIndexTable){
        if (StringUtils.isEmpty(m_sDefaultKey)) {
            m_sDefaultKey= sKey;
        }
        if (StringUtils.isEmpty(m_sCurrentKey)) {
            m_sCurrentKey= sKey;
        }
        m_listTable.put(sKey, list);
        if (!StringUtils.isEmpty(sCommand)) {
            m_commandList.addElement(new String[]{sCommand, sKey});
        }
    }

    public void addListFilter(ListFilter listFilter){
        m_filterList.addElement(listFilter);
    }

    public void removeListFilter(ListFilter listFilter) {
        m_filterList.removeElement(listFilter);
    }

    public void addListItem(ListItem listItem) {
        ListItemCollection list= getCurrentList();
        if (list != null) list.addListItem(listItem);
    }

    public void addListItemAt(ListItem listItem, int iPosition) {
        ListItemCollection list= getCurrentList();
        if (list != null) list.addListItemAt(listItem, iPosition);
    }

    /**
     * key used to retrieve the current collection.
     */
    public String getCurrentKey() {
        return m_sCurrentKey;
    }

    /**
     * sets the key used to retrieve the current collection and if the key has changed,
     * resets the old collection, creates the new one if missing and reapplies the filters.
     * Returns true if a change was actually made
     */
    public synchronized boolean setCurrentKey(AirMobilityApplication application, String sKey) {
        boolean isChanged;
        // An unchanged key returns false without resetting or refiltering anything; for example
        // current A and sKey A.
        if (StringUtils.areEqual(sKey, m_sCurrentKey)) {
            isChanged= false;
        } else {
            ListItemCollection list= getCurrentList();
            if (list != null) {
                // The old collection gets back its unfiltered items so it is complete if it
                // becomes current again.
                list.reset();
            }

            m_sCurrentKey= sKey;
            // An unknown key gets an empty collection from the client factory; the null command
            // means no command entry is added.
            if (!m_listTable.containsKey(m_sCurrentKey)) {
                addCollection(m_sCurrentKey,
                    application.getClientFactory().createListItemCollection(), null, null);
            }

            // The new collection is narrowed by the same filters the old one had.
            refreshFilters();
            isChanged= true;
        }

        return isChanged;
    }

    public String getDefaultKey() {
        return m_sDefaultKey;
    }

    public void setDefaultKey(String defaultKey){
        m_sDefaultKey= defaultKey;
    }

    public Hashtable getListTable(){
        return m_listTable;
    }

    public void setListTable(Hashtable listTable){
        m_listTable= listTable;
    }

    public Vector getFilterList(){
        return m_filterList;
    }

    public void setFilterList(Vector filterList){
        m_filterList= filterList;
    }

    public Vector getCommandList(){
        return m_commandList;
    }

    public void setCommandList(Vector commandList){
        m_commandList= commandList;
    }
}
