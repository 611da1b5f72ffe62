/*
 * Holds one list entry: display text, type, info and a default flag, plus tables of string
 * attributes, data tags, note lists by key and nested IndexedListItems keyed by id value. Its
 * value is the display text unless a subclass overrides getValue, and collection lookups and value
 * removal all go through getValue. Data tags group string values under a tag type and are what
 * StartsWithListFilter searches when it has a tag type set.
 */
package com.lorvaFen.airMobility.client.list;

import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

public class ListItem {
    protected String m_sDisplayText;
    protected String m_sType;
    protected String m_sInfo;
    protected boolean m_isDefault= false;

    protected Hashtable m_attrTable= new Hashtable();
    protected Hashtable m_fieldTable= new Hashtable();  // holds field choice values indexed by their value
    /**
     * Maps a tag type to a Vector of distinct string values; filled only by addDataTag.
     */
    protected Hashtable m_dataTagTable= new Hashtable();
    protected Hashtable m_noteListTable= new Hashtable();

    public ListItem(){
    }

    public ListItem(String sDisplayText){
        setDisplayText(sDisplayText);
    }

    public ListItem(String sDisplayText, String sType){
        setDisplayText(sDisplayText);
        setType(sType);
    }

    public String getAttribute(String sName){
        return (String)m_attrTable.get(sName);
    }

    public void setAttribute(String sName, String sValue){
        m_attrTable.put(sName, sValue);
    }

    /**
     * Exact, case-sensitive membership test; false for a null or empty type or value, or a type
     * with no tags.
     */
    public boolean hasDataTag(String sType, String sValue) {
        boolean hasTag= false;
        if (!StringUtils.isEmpty(sType) && !StringUtils.isEmpty(sValue)) {
            Vector valueList= (Vector)m_dataTagTable.get(sType);
            if (valueList != null) {
                if (valueList.contains(sValue)){
                    hasTag= true;
                }
            }
        }
        return hasTag;
    }

    /**
     * Case-insensitive prefix test over every value of the type, stopping at the first match; for
     * example a tag value Boston matches bo.
     */
    public boolean hasDataTagStartsWith(String sType, String sStartsWith) {
        String sValue;
        boolean isMatch= false;
        if (!StringUtils.isEmpty(sType) && !StringUtils.isEmpty(sStartsWith)) {
            Vector valueList= (Vector)m_dataTagTable.get(sType);
            if (valueList != null) {
                for (int iValue=0; iValue < valueList.size(); iValue++) {
                    sValue= (String)valueList.elementAt(iValue);
                    if (sValue.toLowerCase().startsWith(sStartsWith.toLowerCase())) {
                        isMatch= true;
                        break;
                    }
                }
            }
        }
        return isMatch;
    }

    /**
     * The value vector is created on the first use of a type and duplicates are skipped, so each
     * value appears once per type; an empty type or value is ignored.
     */
    public synchronized void addDataTag(String sType, String sValue) {
        Vector valueList;
        if (!StringUtils.isEmpty(sType) && !StringUtils.isEmpty(sValue)) {
            valueList= (Vector)m_dataTagTable.get(sType);
            if (valueList == null) {
                valueList= new Vector();
                m_dataTagTable.put(sType, valueList);
            }
            if (!valueList.contains(sValue)) {
                valueList.addElement(sValue);
            }
        }
    }

    public void setNoteList(String sKey, Vector noteList) {
        m_noteListTable.put(sKey, noteList);
    }

    public Vector getNoteList(String sKey) {
        return (Vector)m_noteListTable.get(sKey);
    }

    public void addFieldItem(IndexedListItem fieldItem) {
        // Keyed by the item's getValue, which for an IndexedListItem is its id or an empty string,
        // so items without an id share one entry and replace each other.
        m_fieldTable.put(fieldItem.getValue(), fieldItem);
    }

    public IndexedListItem getFieldItem(String sIdValue) {
        return (IndexedListItem)m_fieldTable.get(sIdValue);
    }

    public void removeFieldItem(IndexedListItem fieldItem) {
        m_fieldTable.remove(fieldItem.getValue());
    }

    public void removeFieldItem(String sIdValue) {
        m_fieldTable.remove(sIdValue);
    }

    /**
     * The display text doubles as the value; IndexedListItem overrides this to return its id
     * instead.
     */
    public String getValue(){
        return getDisplayText();
    }

    public String getDisplayText(){
        return m_sDisplayText;
    }
    public void setDisplayText(String displayText){
        m_sDisplayText= displayText;
    }

    public String getType(){
        return m_sType;
    }
    public void setType(String type){
        m_sType= type;
    }

    public String getInfo(){
        return m_sInfo;
    }
    public void setInfo(String info){
        m_sInfo= info;
    }
    public Hashtable getFieldTable(){
        return m_fieldTable;
    }

    public void setFieldTable(Hashtable fieldTable){
        m_fieldTable= fieldTable;
    }
    public boolean isDefault(){
        return m_isDefault;
    }
    public void setDefault(boolean isDefault){
        m_isDefault= isDefault;
    }
}
