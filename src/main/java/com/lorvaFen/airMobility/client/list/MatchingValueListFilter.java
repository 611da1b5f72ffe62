/*
 * Narrows a list to items whose value or type equals one of a set of match values. Those values
 * come from a source field on the form, read by updateMatchValues, plus a fixed always-show set
 * split on '|'; the constructor reads these settings from the attribute table and defaults both
 * content types to value. The filter is active only while at least one match value exists.
 */
package com.lorvaFen.airMobility.client.list;

import com.lorvaFen.airMobility.client.field.AirMobilityField;
import com.lorvaFen.airMobility.client.form.AirMobilityForm;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

public class MatchingValueListFilter extends ListFilter {
    /**
     * Null when there is nothing to match; the filter is then inactive and lets every item
     * through.
     */
    protected String[] m_saMatchValues;
    protected String m_sSourceField;

    protected String m_sSourceFieldContentType;
    protected String m_sFilterFieldContentType;

    protected String[] m_saAlwaysShow;

    public MatchingValueListFilter(){
    }

    public MatchingValueListFilter(Hashtable attrValueTable){
        super(attrValueTable);
        // Attribute keys read here are sourceField, sourceFieldContentType, filterFieldContentType
        // and alwaysShow.
        m_sSourceField= (String)m_attrValueTable.get("sourceField");
        m_sSourceFieldContentType= (String)m_attrValueTable.get("sourceFieldContentType");
        if (StringUtils.isEmpty(m_sSourceFieldContentType)) {
            m_sSourceFieldContentType= "value";
        }
        m_sFilterFieldContentType= (String)m_attrValueTable.get("filterFieldContentType");
        if (StringUtils.isEmpty(m_sFilterFieldContentType)) {
            m_sFilterFieldContentType= "value";
        }
        String sAlwaysShow= (String)m_attrValueTable.get("alwaysShow");
        if (!StringUtils.isEmpty(sAlwaysShow)) {
            // For example A|B gives always-show values A and B, which are kept in every match set.
            m_saAlwaysShow= StringUtils.split(sAlwaysShow, '|');
        }
    }

    public boolean updateMatchValues(AirMobilityForm form) {
        Vector valueList;
        String[] saMatchValues;
        String sCheckValue;

        // Starts true and is cleared only when the old and new match arrays compare equal.
        boolean isChanged= true;

        String[] saOldMatchValues= m_saMatchValues;
        // get the value from the source field and use it as the filter value
        if (!StringUtils.isEmpty(m_sSourceField)) {
            // If the source field name is empty or the form has no such field, the previous match
            // values are kept.
            AirMobilityField field= form.getFieldByKey(m_sSourceField);
            if (field != null) {
                sCheckValue= null;
                // A content type other than value or type leaves the check value null, so only the
                // always-show values are used.
                if (m_sSourceFieldContentType.equals("value")) {
                    sCheckValue= field.getValueDisplay();
                } else if (m_sSourceFieldContentType.equals("type")) {
                    sCheckValue= field.getType();
                }

                valueList= new Vector();
                if (m_saAlwaysShow != null) {
                    for (int iValue=0; iValue < m_saAlwaysShow.length; iValue++) {
                        valueList.addElement(m_saAlwaysShow[iValue]);
                    }
                }
                if (!StringUtils.isEmpty(sCheckValue)) {
                    valueList.addElement(sCheckValue);
                }
                // For example always-show A|B and a field showing C give A, B, C; an empty field
                // gives A, B; with neither the result is null.
                saMatchValues= null;
                if (!valueList.isEmpty()) {
                    saMatchValues= new String[valueList.size()];
                    valueList.copyInto(saMatchValues);
                }
                m_saMatchValues= saMatchValues;
            }
        }
        // Activity follows the match values even when they were not reread.
        m_isActive= ((m_saMatchValues != null) && (m_saMatchValues.length > 0));

        if (StringUtils.areEqual(saOldMatchValues, m_saMatchValues)) {
            isChanged= false;
        }

        return isChanged;
    }

    public void clear() {
        // Also drops the match values, so the next updateMatchValues reports a change whenever it
        // finds any.
        super.clear();
        setMatchValues(null);
    }

    protected boolean passesTypeFilter(ListItem listItem, int iPosition) {
        boolean passes;
        if (( m_saMatchValues == null) || (m_saMatchValues.length == 0)) {
            // if there are no values to check... always show
            passes= true;
        } else {
            passes= false;
            String sValue= null;
            // Comparison is exact and case-sensitive; while match values exist, an item with an
            // empty value or type never passes.
            if (m_sFilterFieldContentType.equals("value")) {
                sValue= listItem.getValue();
            } else if (m_sFilterFieldContentType.equals("type")) {
                sValue= listItem.getType();
            }

            if (!StringUtils.isEmpty(sValue)) {
                for (int iMatch=0; iMatch < m_saMatchValues.length; iMatch++) {
                    if (sValue.equals(m_saMatchValues[iMatch])) {
                        passes= true;
                        break;
                    }
                }
            }
        }
        return passes;
    }

    public String[] getMatchValues(){
        return m_saMatchValues;
    }

    public void setMatchValues(String[] saMatchValues){
        m_saMatchValues= saMatchValues;
    }

}
