/*
 * Narrows a list to items whose display text, or whose data tags of a set type, start with the
 * typed text, ignoring case. setStartingText turns the filter on for non-empty text and clears it
 * for empty text, returning whether the text changed.
 */
package com.lorvaFen.airMobility.client.list;

import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.Hashtable;

public class StartsWithListFilter extends ListFilter {
    public String m_sStartingText;
    public String m_sDataTagType;

    public StartsWithListFilter(){
    }

    public StartsWithListFilter(Hashtable attrValueTable){
        super(attrValueTable);
        // When the dataTagType attribute is non-empty, matching uses the item's data tags instead
        // of its display text.
        m_sDataTagType= (String)attrValueTable.get("dataTagType");
    }

    public boolean setStartingText(String sStartingText) {
        String sOldStartingText;
        boolean isChanged= true;

        sOldStartingText= m_sStartingText;
        if (StringUtils.isEmpty(sStartingText)) {
            clear();
        } else {
            m_sStartingText= sStartingText;
            m_isActive= true;
        }

        // For example old text ab and new ab returns false; empty new text clears the old text to
        // null and returns true.
        if (StringUtils.areEqual(sOldStartingText, m_sStartingText)) {
            isChanged= false;
        }

        return isChanged;
    }

    public void clear() {
        super.clear();
        m_sStartingText= null;
    }

    protected boolean passesTypeFilter(ListItem listItem, int iPosition) {
        boolean passes;
        String sText;
        passes= true;
        if (!StringUtils.isEmpty(m_sStartingText)) {
            if (!StringUtils.isEmpty(m_sDataTagType)) {
                // An item with no tags of this type fails.
                passes= listItem.hasDataTagStartsWith(m_sDataTagType, m_sStartingText.toLowerCase());
            } else {
                sText= listItem.getDisplayText();
                // An item with null display text fails.
                if ((sText != null) && (sText.toLowerCase().startsWith(m_sStartingText.toLowerCase()))) {
                    passes= true;
                } else {
                    passes= false;
                }
            }
        }
        return passes;
    }

    public String getDataTagType() {
        return m_sDataTagType;
    }

    public void setDataTagType(String dataTagType) {
        m_sDataTagType= dataTagType;
    }
}
