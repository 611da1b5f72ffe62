/*
 * Holds string values read from NFC tags and checks each one against an optional pattern.
 * initialize reads the "multiValue" and "verifyRegex" attributes. receiveNfcValue then verifies
 * each read, records it and reports the outcome through abstract hooks. In single-value mode the
 * list keeps only the latest accepted read. getValueDisplay joins values with ';' and setValue
 * splits on ';', so a saved display string can be loaded back into the list.
 */
package com.lorvaFen.airMobility.client.field;

import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.Vector;

public abstract class NfcAirMobilityField extends AirMobilityField {

    /**
     * Last accepted read, or null after a rejected read or setValueToDefault; setValue leaves it
     * unchanged.
     */
    private String m_sLastValue;
    /**
     * Accepted reads in arrival order, or entries parsed by setValue.
     */
    private Vector m_valueList = new Vector();
    /**
     * Stays null unless a non-empty "verifyRegex" attribute is given; while null, verifyNfcValue
     * only rejects empty values.
     */
    protected String m_sVerifyRegex;
    private boolean m_isMultiValue = false;

    public NfcAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired) {
        super(iTemplateId, iId, sPrompt, isRequired);
    }

    public void initialize() {
        super.initialize();
        String sIsMultiValue = getAttribute("multiValue");
        // True only for "true" after trimming, in any case: " TRUE " gives true, while "yes" or a
        // missing attribute gives false.
        m_isMultiValue =(sIsMultiValue != null && sIsMultiValue.trim().equalsIgnoreCase("true")); 
        String sVerifyRegex = getAttribute("verifyRegex");
        // An empty attribute keeps any pattern already set.
        if (!StringUtils.isEmpty(sVerifyRegex)) {
            m_sVerifyRegex = sVerifyRegex;
        }
    }

    public void receiveNfcValue(String sNfcValue) {

        // The list is cleared before verification, so in single-value mode a rejected read also
        // leaves the list empty.
        if (!m_isMultiValue) {
            m_valueList.removeAllElements();
        }
        // Reset first, so getLastValue returns "" after a rejected read.
        m_sLastValue = null;
        if (verifyNfcValue(sNfcValue)) {
            m_sLastValue = sNfcValue;
            if (!m_isMultiValue) {
                m_valueList.removeAllElements();
            }
            m_valueList.addElement(sNfcValue);
            // The hook runs after the list is updated, so getValueCount and getValueDisplay
            // already include this read.
            reportSuccessfulRead(sNfcValue);
        } else {
            reportFailedRead(sNfcValue, "Unable to read, please try again.");
        }

    }

    public boolean verifyNfcValue(String sNfcValue) {

        // An empty value fails; otherwise the value passes when no pattern is set, e.g. "A1" with
        // no pattern gives true.
        boolean isValid = true;
        if (StringUtils.isEmpty(sNfcValue)){
            isValid=false;
        }
        else if (!StringUtils.isEmpty(m_sVerifyRegex)) {
            isValid = matchesRegex(sNfcValue, m_sVerifyRegex);
        }
        return isValid;

    }

    public abstract void reportSuccessfulRead(String sNfcValue);

    public abstract void reportFailedRead(String sNfcValue, String sMessage);

    public abstract void processTagContent();

    public String getLastValue() {
        // Never returns null; "" stands for no accepted read.
        return (StringUtils.isEmpty(m_sLastValue) ? "" : m_sLastValue);
    }

    public int getValueCount() {
        return (m_valueList == null ? 0 : m_valueList.size());
    }

    public String getValueDisplay() {
        // Joins values in order with ';' between them, so ["A","B","C"] gives "A;B;C" and an empty
        // list gives "".
        StringBuffer sbList = new StringBuffer();
        if (m_valueList != null && !(m_valueList.isEmpty())) {
            for (int iValue = 0; iValue < m_valueList.size(); iValue++) {
                sbList.append((String) m_valueList.elementAt(iValue));
                if (iValue < (m_valueList.size() - 1)) {
                    sbList.append(";");
                }
            }
        }
        return sbList.toString();
    }

    public void setValueToDefault() { 
        super.setValueToDefault(); 
        // Only the last value is reset here; the value list is left as it was.
        m_sLastValue = null;
    }

    public void setValue(String sValue) {
        // Replaces the whole list; a null or empty string leaves it empty, and "A;B" gives two
        // entries.
        m_valueList.removeAllElements();		
        if( !StringUtils.isEmpty(sValue)){
            String[] saValues = StringUtils.split(sValue, ';');
            for(int iValue = 0; iValue < saValues.length; iValue++) {
                m_valueList.addElement(saValues[iValue]);
            }		
        }
    }

    public boolean isMultiValue() {
        return m_isMultiValue;
    }

    /**
     * Subclasses supply the matching that verifyNfcValue uses.
     */
    protected abstract boolean matchesRegex(String sValue, String sRegex);
}
