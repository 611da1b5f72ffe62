package com.lorvaFen.airMobility.client.field;

import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.Vector;

/**
 * File picker base: filters come from the form attribute, the active subset from the field
 * attribute, and the value is the selected file path.
 */
public abstract class FileBrowserAirMobilityField extends AirMobilityField {

    /** The active filter name. */
    protected String m_sCurrentFilter;
    /** The root directory for the field. */
    protected String m_sRootDir;
    /** The selected file. */
    protected String m_sSelectedFile;
    /** The collection of all file filters. */
    protected Vector m_allFilters = new Vector();
    /** The list of file filters. */
    protected Vector m_filterList = new Vector();

    /**
     * Creates a new instance of this class.
     * 
     * @param iTemplateId
     *            the template ID
     * @param iId
     *            the field ID
     * @param sPrompt
     *            the prompt text
     */
    public FileBrowserAirMobilityField(long iTemplateId, long iId, String sPrompt)
    {
        super(iTemplateId, iId, sPrompt, false);
    }

    /**
     * Returns the value string associated with the field for the purpose of display. The display value is set using
     * the setValue function. Derived classes override the setValue function to process the value as appropriate.
     * <p>
     * This function is normally called from the getValue function associated with providers for the field.
     * 
     * @return the (trimmed) value string associated with the field.
     */
    @Override
    public String getValueDisplay()
    {
        return StringUtils.isEmpty(m_sSelectedFile) ? "" : m_sSelectedFile.trim();
    }

    /**
     * Initializes the field data.
     */
    @Override
    public void initialize()
    {
        super.initialize();
        // Get the file filters attribute; if it exists, set up information about
        // each filter.
        String sAllFilters = m_form.getAttribute("fileFilters");
        if (!StringUtils.isEmpty(sAllFilters)) {
            // Form filters are "name;ext|ext" joined by "~"; each entry needs a ";" or the
            // extension lookup fails.
            String[] saFilters = StringUtils.split(sAllFilters, '~');
            for (int iFilter = 0; iFilter < saFilters.length; iFilter++) {
                String[] saFilterInfo = StringUtils.split(saFilters[iFilter], ';');
                String sName = saFilterInfo[0];
                String[] saExtensions = StringUtils.split(saFilterInfo[1], '|');
                String[] saFormattedExtensions = new String[saExtensions.length];
                for (int iExt = 0; iExt < saExtensions.length; iExt++) {
                    String sExt = saExtensions[iExt];
                    // Extensions are stored with a leading dot, so "txt" and ".txt" both become
                    // ".txt".
                    if (!sExt.startsWith(".")) {
                        sExt = "." + sExt;
                    }
                    saFormattedExtensions[iExt] = sExt;
                }
                Object[] oa =
                {
                        sName,
                        saFormattedExtensions
                };
                m_allFilters.addElement(oa);
            }
        }
        // See if the active list of filters has been identified; if so, we can
        // provide for top-level filter selection.
        String sActiveFilters = getAttribute("activeFilters");
        if (!StringUtils.isEmpty(sActiveFilters)) {
            // Active filter names are kept as given; a name with no form filter gets null
            // extensions from getFilterList.
            String[] saNames = StringUtils.split(sActiveFilters, '|');
            for (int iFilter = 0; iFilter < saNames.length; iFilter++) {
                m_filterList.addElement(saNames[iFilter]);
            }
        }
        m_sRootDir = getAttribute("rootDir");
        if (StringUtils.isEmpty(m_sRootDir)) {
            // The root directory falls back to "/" when not set.
            m_sRootDir = "/";
        }
    }

    /**
     * Returns the active filters, each as an array of the filter name and its extension array.
     * 
     * @return the list of active file filters.
     */
    public Vector getFilterList()
    {
        Vector filterList = new Vector();
        for (int iFilter = 0; iFilter < m_filterList.size(); iFilter++) {
            String sName = (String) m_filterList.elementAt(iFilter);
            String[] saExtensions = getExtensions(sName);
            Object[] oa =
            {
                    sName,
                    saExtensions
            };
            filterList.addElement(oa);
        }
        return filterList;
    }

    /**
     * Returns the file extensions for the specified file filter.
     * 
     * @param sFilterName
     *            the name for the filter
     * @return the extension array for the named filter, or null if not found.
     */
    public String[] getExtensions(String sFilterName)
    {
        String[] saExtensions = null;
        // The first filter with a matching name wins.
        for (int iFilter = 0; iFilter < m_allFilters.size(); iFilter++) {
            Object[] oa = (Object[])m_allFilters.elementAt(iFilter);
            if (oa[0].equals(sFilterName)) {
                saExtensions = (String[])oa[1];
                break;
            }
        }
        return saExtensions;
    }

    /**
     * Performs field-specific actions on value setting. This implementation stores the value as the selected file.
     * <p>
     * This function is normally called from the set value function associated with providers for the field.
     * 
     * @param sValue
     *            the value to set into the field.
     */
    @Override
    public void setValue(String sValue)
    {
        // The value is stored as is; getValueDisplay trims it and turns null or empty into "".
        m_sSelectedFile = sValue;
    }
}
