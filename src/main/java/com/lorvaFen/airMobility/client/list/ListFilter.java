/*
 * Base for list filters: passesFilter lets every item through while the filter is inactive and
 * otherwise defers to the subclass test. Subclasses switch m_isActive on when they receive input,
 * and clear switches it off.
 */
package com.lorvaFen.airMobility.client.list;

import java.util.Hashtable;

public abstract class ListFilter {
    protected boolean m_isActive= false;
    protected Hashtable m_attrValueTable;

    public ListFilter(){
    }

    public ListFilter(Hashtable attrValueTable){
        m_attrValueTable= attrValueTable;
    }

    protected boolean passesFilter(ListItem listItem, int iPosition) {
        return (m_isActive ? passesTypeFilter(listItem, iPosition) : true);
    }

    /**
     * Called only while active, with the item and its index in the list being filtered.
     */
    protected abstract boolean passesTypeFilter(ListItem listItem, int iPosition);

    public void clear() {
        m_isActive= false;
    }

    /**
     * properties, used and interpreted by subclasses as necessary.
     */
    public Hashtable getAttrValueTable(){
        return m_attrValueTable;
    }
    public void setAttrValueTable(Hashtable attrValueTable){
        m_attrValueTable= attrValueTable;
    }
    public boolean isActive(){
        return m_isActive;
    }
    public void setActive(boolean isActive){
        m_isActive= isActive;
    }
}
