/*
 * Keeps an ordered Vector of ListItems that filters can narrow and reset can restore. The first
 * applyFilter after a reset saves the full list in m_unfilteredList, later calls narrow the
 * visible m_list further, and reset swaps the saved list back. Lookups, positions and size all
 * refer to the visible list, so positions shift with filtering. The key, command and validation
 * table are plain properties that the filtering does not use.
 */
package com.lorvaFen.airMobility.client.list;

import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * a key-value pair of vector and key. Optionally contains a command that populates the
 * vector.
 */
public class ListItemCollection {
    /**
     * Full list saved by the first applyFilter; null while no filter has been applied since the
     * last reset.
     */
    protected Vector m_unfilteredList;
    /**
     * Visible list, the one that adds, removals, lookups and size work on.
     */
    protected Vector m_list= new Vector();

    protected String m_sKey;
    protected String m_sCommand;
    protected Hashtable m_validationIndexTable;

    //////////////////////////// data management /////////////////////
    protected synchronized void applyFilter(ListFilter listFilter){
        Vector sourceList;

        // On the first pass the current list becomes the saved full list and is filtered from
        // there; on later passes the already narrowed list is filtered, so filters combine. For
        // example 10 items, a first filter keeps 6, a second keeps 3 of those 6.
        if (m_unfilteredList == null) {
            m_unfilteredList= m_list;
            sourceList= m_unfilteredList;
        } else {
            sourceList= m_list;
        }

        Vector newList= new Vector();
        ListItem listItem;
        for (int iItem=0; iItem < sourceList.size(); iItem++) {
            listItem= (ListItem)sourceList.elementAt(iItem);
            if (listFilter.passesFilter(listItem, iItem)) {
                newList.addElement(listItem);
            }
        }

        // A new Vector replaces m_list, so the saved full list object is left untouched.
        m_list= newList;
    }

    /**
     * Values are removed from both the visible and the saved list so that reset does not bring
     * them back.
     */
    public void removeValues(Vector valueList) {
        if (m_list != null) {
            m_list= removeItems(m_list, valueList);
        }
        if (m_unfilteredList != null) {
            m_unfilteredList= removeItems(m_unfilteredList, valueList);
        }
    }

    private Vector removeItems(Vector list, Vector valueList) {
        Vector newList= new Vector();
        ListItem listItem;
        for (int iItem=0; iItem < list.size(); iItem++) {
            listItem= (ListItem)list.elementAt(iItem);
            // Matching is by getValue through Vector.contains, that is by equals.
            if (!valueList.contains(listItem.getValue())) {
                newList.addElement(listItem);
            }
        }
        return newList;
    }

    /**
     * Items added while filtered went only into the visible list, so reset drops them in favour of
     * the saved list.
     */
    protected void reset() {
        if (m_unfilteredList != null) {
            m_list= m_unfilteredList;
        }
        m_unfilteredList= null;
    }

    public void addListItem(ListItem listItem) {
        m_list.addElement(listItem);
    }

    public void addListItemAt(ListItem listItem, int iPosition) {
        m_list.insertElementAt(listItem, iPosition);
    }

    public ListItem getListItem(int iPosition){
        return (ListItem)m_list.elementAt(iPosition);
    }

    /**
     * Returns the first item whose value equals sValue, or null when sValue is empty or nothing
     * matches.
     */
    public ListItem getListItem(String sValue){
        ListItem thisItem;
        ListItem returnItem= null;

        if (!StringUtils.isEmpty(sValue)) {
            for (int iPosition=0; iPosition < m_list.size(); iPosition++) {
                thisItem= getListItem(iPosition);
                if (sValue.equals(thisItem.getValue())) {
                    returnItem= thisItem;
                    break;
                }
            }
        }

        return returnItem;
    }

    public void removeListItem(int iPosition){
        m_list.removeElementAt(iPosition);
    }

    public void removeListItem(ListItem listItem){
        m_list.removeElement(listItem);
    }

    public String getDisplayText(int iPosition){
        String sDisplay=null;
        // getListItem throws for an out-of-range position rather than returning null, so this null
        // check covers only a stored null item.
        ListItem listItem= getListItem(iPosition);
        if( listItem != null ){
            sDisplay= listItem.getDisplayText();
        }
        return sDisplay;
    }

    public String getValue(int iPosition){
        String sValue=null;
        ListItem listItem= getListItem(iPosition);
        if( listItem != null ){
            sValue= listItem.getValue();
        }
        return sValue;
    }

    /**
     * Same search as getListItem by value but returns the position, or -1 when not found; items
     * with a null value are skipped.
     */
    public int findValue(String sValue){
        String sThisValue;
        int iPosition= -1;
        if( !StringUtils.isEmpty(sValue) ){
            for( int iItem=0; iItem < size(); iItem++ ){
                sThisValue= getListItem(iItem).getValue();
                if( sThisValue != null && sThisValue.equals(sValue) ){
                    iPosition= iItem;
                    break;
                }
            }
        }
        return iPosition;
    }

    public boolean isEmpty(){
        return m_list.isEmpty();
    }

    public int size(){
        return m_list.size();
    }

    ////////////////////////// accessors ////////////////
    public String getKey(){
        return m_sKey;
    }

    public void setKey(String key){
        m_sKey= key;
    }
    public String getCommand(){
        return m_sCommand;
    }

    public void setCommand(String command){
        m_sCommand= command;
    }

    public Hashtable getValidationIndexTable(){
        return m_validationIndexTable;
    }

    public void setValidationIndexTable(Hashtable validationIndexTable){
        m_validationIndexTable= validationIndexTable;
    }

}
