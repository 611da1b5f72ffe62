package com.lorvaFen.airMobility.client.field;

import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.Vector;

/**
 * Defines any field that can surface some form of barcode data
 * to an airMobility field.  Platform-specific barcode input
 * mechanisms should subclass this object to obtain the handling
 * described.
 */
public abstract class BarCodeAirMobilityField extends AirMobilityField
{
    protected String m_sVerifyRegex;
    private Vector m_codeList = new Vector();
    private String m_sLastCode;
    private boolean m_isMultiCode = false;

    /**
     * Creates a new barcode field, with designers option of multiple
     * codes per field (or not).  Sets up the ancestor fields needed.
     * @param iTemplateId field template id
     * @param iId field id
     * @param sPrompt view prompt
     * @param isRequired if response is mandatory
     * @param isMultiCode if field takes multiple codes (or not)
     */
    public BarCodeAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired, boolean isMultiCode) {
        super(iTemplateId, iId, sPrompt, isRequired);
        m_isMultiCode = isMultiCode;
    }

    public void initialize() {
        super.initialize();
        // An empty attribute keeps any regex already set.
        String sVerifyRegex = getAttribute("verifyRegex");
        if (!StringUtils.isEmpty(sVerifyRegex)) {
            m_sVerifyRegex = sVerifyRegex;
        }
    }

    /**
     * Verifies a read barcode and stores it in the field.
     * @param sBarCode barcode contents
     */
    public void receiveBarCode(String sBarCode) {
        // In single code mode any earlier code is cleared even when this read fails.
        if (!m_isMultiCode) {
            m_codeList.removeAllElements();
        }
        // Cleared before verifying so a failed read leaves no last code.
        m_sLastCode = null;
        if (verifyBarCode(sBarCode)) {
            m_sLastCode = sBarCode;
            if (!m_isMultiCode) {
                m_codeList.removeAllElements();
            }
            // In multi code mode duplicates are kept; every accepted read is appended.
            m_codeList.addElement(sBarCode);
            reportSuccessfulRead(sBarCode);
        }
        else {
            reportFailedRead(sBarCode, "Bad scan, please try again.");
        }
    }

    public abstract void reportSuccessfulRead(String sCode);

    public abstract void reportFailedRead(String sCode, String sMessage);

    /**
     * Without a regex, any non-empty code other than "0" after trimming is accepted.
     */
    public boolean verifyBarCode(String sBarCode) {
        boolean isValid;

        if (StringUtils.isEmpty(sBarCode)) {
            isValid = false;
        }
        else if (StringUtils.isEmpty(m_sVerifyRegex)) {
            if (!sBarCode.trim().equals("0")) {
                isValid = true;
            }
            else {
                isValid = false;
            }
        }
        else {
            isValid = matchesRegex(sBarCode, m_sVerifyRegex);
        }
        return isValid;
    }
    
    /**
     * Determines whether a read code is acceptable, as a function
     * of the verification regex.
     * @param sBarCode raw barcode data
     * @param sRegex verification regex
     * @return if the code is acceptable
     */
    protected abstract boolean matchesRegex(String sBarCode, String sRegex);

    public String getLastCode() {
        return StringUtils.isEmpty(m_sLastCode) ? "" : m_sLastCode;
    }

    public int getCodeCount() {
        return (m_codeList == null ? 0 : m_codeList.size());
    }

    /**
     * Joins codes with ';', the same separator setValue splits on, so the display value
     * round-trips; for example "A1" and "B2" give "A1;B2".
     */
    public String getValueDisplay() {
        StringBuffer sbList = new StringBuffer();
        if (m_codeList != null && !m_codeList.isEmpty()) {
            for (int iCode = 0; iCode < m_codeList.size(); iCode++) {
                sbList.append((String) m_codeList.elementAt(iCode));
                if (iCode < m_codeList.size() - 1) {
                    sbList.append(";");
                }
            }
        }
        return sbList.toString();
    }

    /**
     * Also clears the last read code.
     * {@inheritDoc}
     */
    public void setValueToDefault() {
        super.setValueToDefault();
        m_sLastCode = null;
    }
    
    public void setValue(String sValue) {
        // Replaces all stored codes; a null or empty value leaves the list empty.
        m_codeList.removeAllElements();
        if (!StringUtils.isEmpty(sValue)) {
            String[] saCodes = StringUtils.split(sValue, ';');
            for (int iCode = 0; iCode < saCodes.length; iCode++) {
                m_codeList.addElement(saCodes[iCode]);
            }
        }
    }
    
    public boolean isMultiCode() {
        return m_isMultiCode;
    }

}
