package com.lorvaFen.airMobility.client.field;

import com.lorvaFen.airMobility.client.form.RepeatingSequence;
import com.lorvaFen.airMobility.client.form.RepeatingSequenceItem;
import com.lorvaFen.airMobility.client.list.IndexedListItem;
import com.lorvaFen.airMobility.client.list.KeyedList;
import com.lorvaFen.airMobility.client.list.ListFieldDataSet;
import com.lorvaFen.airMobility.client.list.ListItem;
import com.lorvaFen.airMobility.client.list.ListItemCollection;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.Enumeration;

/**
 * Base for list fields whose items are contacts kept in a data set and edited through a repeating
 * sequence; subclasses supply the visual list and delete prompt.
 */
public abstract class ContactListAirMobilityField extends AirMobilityField implements KeyedList {

    /** The dataset containing our list items. */
    protected ListFieldDataSet m_dataSet;
    /**
     * Both flags stay false unless the attribute reads "true" (trimmed, any case) after initialize
     * runs.
     */
    protected boolean m_allowEdit = false;
    protected boolean m_allowDelete = false;
    /** The list of field definition items. */
    protected ListItemCollection m_fieldDefinitionList;

    /**
     * The field definition list is ordered: entry 0 holds the first-name contact field ID and
     * entry 1 the last-name one.
     */
    public ContactListAirMobilityField(long iTemplateId, long iId, String sPrompt,
            ListItemCollection fieldDefinitionList)
    {
        // Contact list fields are never required.
        super(iTemplateId, iId, sPrompt, false);
        m_fieldDefinitionList = fieldDefinitionList;
    }

    @Override
    public void initialize()
    {
        super.initialize();
        String sAllowEdit = getAttribute("allowEdit");
        m_allowEdit = ((sAllowEdit != null) && sAllowEdit.trim().equalsIgnoreCase("true"));
        String sAllowDelete = getAttribute("allowDelete");
        m_allowDelete = ((sAllowDelete != null) && sAllowDelete.trim()
                .equalsIgnoreCase("true"));
        //
        // If we've been told to update ourself when another field in the
        // current form is updated,
        // add ourself as a listener to that field.
        //
        String sSetOnValue = getAttribute("selectOnValue");
        // The attribute is expected as "name;key"; only the key after the semicolon is used to
        // find the field to listen to, so a value without a semicolon fails here.
        if (!StringUtils.isEmpty(sSetOnValue)) {
            String[] saQuery = StringUtils.split(sSetOnValue, ';');
            AirMobilityField checkField = m_form.getFieldByKey(saQuery[1]);
            if (checkField != null) {
                checkField.addKeyedListListener(this);
            }
        }
    }

    /**
     * Returns the first name portion of the specified contact, if available from the list item.
     * 
     * @param contactListItem
     *            the contact list item
     * @return the (trimmed) first name associated with the contact list item, or an empty string if not available.
     */
    public String getFirstName(ListItem contactListItem)
    {
        // The first name is always the first entry in the field definition list; its value is the contact field ID.
        String sFirstName = null;
        // With an empty definition list there is no first-name field ID, so the result is "".
        if (!m_fieldDefinitionList.isEmpty()) {
            ListItem fieldItem = contactListItem.getFieldItem(m_fieldDefinitionList.getListItem(0).getValue());
            if (fieldItem != null) {
                sFirstName = fieldItem.getDisplayText();
            }
        }
        return (sFirstName == null) ? "" : sFirstName.trim();
    }

    /**
     * Returns the last name portion of the specified contact, if available from the list item.
     * 
     * @param contactListItem
     *            the contact list item
     * @return the (trimmed) last name associated with the contact list item, or an empty string if not available.
     * @see #getFirstName member function description.
     */
    public String getLastName(ListItem contactListItem)
    {
        // The last name is always the second entry in the field definition list...
        String sLastName = null;
        // Needs at least two definitions; with only one the last name is always "".
        if (m_fieldDefinitionList.size() > 1) {
            ListItem fieldItem = contactListItem.getFieldItem(m_fieldDefinitionList.getListItem(1).getValue());
            if (fieldItem != null) {
                sLastName = fieldItem.getDisplayText();
            }
        }
        return (sLastName == null) ? "" : sLastName.trim();
    }

    /**
     * Returns the display name for the specified contact.
     * 
     * @param contactListItem
     *            the contact list item
     * @return the (formatted) display name for the contact
     * @see #getContactName(String sFirstName, String sLastName) member function description.
     */
    public String getContactName(ListItem contactListItem)
    {
        String sFirstName = getFirstName(contactListItem);
        String sLastName = getLastName(contactListItem);
        return getContactName(sFirstName, sLastName);
    }

    /**
     * Returns the formatted display name for the specified contact. The base class implementation consists of the
     * first name, then the last name, separated by a space. Derived classes may choose to encompass more name parts, a
     * different format, or both.
     * 
     * @param sFirstName
     *            the first name of the contact
     * @param sLastName
     *            the last name of the contact
     * @return the formatted display name
     */
    public String getContactName(String sFirstName, String sLastName)
    {
        // Each part is trimmed and the space is added only when both parts are present, e.g. "Ann"
        // and "" gives "Ann", " Ann " and "Lee" gives "Ann Lee".
        StringBuffer sbName = new StringBuffer();
        if (!StringUtils.isEmpty(sFirstName)) {
            sbName.append(sFirstName.trim());
        }
        if (!StringUtils.isEmpty(sFirstName) && !StringUtils.isEmpty(sLastName)) {
            sbName.append(' ');
        }
        if (!StringUtils.isEmpty(sLastName)) {
            sbName.append(sLastName.trim());
        }
        return sbName.toString();
    }

    /**
     * Override to perform feature-specific actions in response to notification. The base class implementation does the
     * following:
     * <ul>
     * <li>Creates a list item for the new item, with a display name (@see #getContactName(ListItem) description).</li>
     * <li>Adds the list item to the data set and repopulates the list.</li>
     * </ul>
     * 
     * @param repeatingSequence
     *            the originating repeating sequence
     * @param item
     *            the added item
     */
    @Override
    public void rsItemAdded(RepeatingSequence repeatingSequence, RepeatingSequenceItem item)
    {
        super.rsItemAdded(repeatingSequence, item);
        // The reference ID of the new contact is derived from the repeating sequence item ID.
        String sContactId = "a" + Integer.toString(item.getItemId());
        item.setReferenceId(sContactId);
        IndexedListItem contactListItem = m_form.getApplication().getClientFactory()
                .createIndexedListItem(sContactId, "");
        // Keeps the sequence item ID so doDelete can pass it back to the repeating sequence.
        contactListItem.setAttribute("rs_itemId", Integer.toString(item.getItemId()));
        // Field values must be copied in before the display name is built, because the name is
        // read from those field items.
        updateRsValues(repeatingSequence, item, contactListItem);
        contactListItem.setDisplayText(getContactName(contactListItem));
        m_dataSet.addListItem(contactListItem);
        populateList();
    }

    /**
     * Override to perform feature-specific updates after the repeating sequence item has been updated. The base class
     * implementation does the following:
     * <ul>
     * <li>Updates the field values from the repeating sequence sub-fields.</li>
     * <li>Repopulates the list.</li>
     * </ul>
     * 
     * @param repeatingSequence
     *            the originating repeating sequence
     * @param item
     *            the updated item
     * @param sReferenceId
     *            the reference ID for the updated item
     */
    @Override
    public void rsItemEdited(RepeatingSequence repeatingSequence, RepeatingSequenceItem item, String sReferenceId)
    {
        super.rsItemEdited(repeatingSequence, item, sReferenceId);
        ListItem contactListItem = null;
        // Without a reference ID there is no data set key, so the edit changes nothing here.
        if (!StringUtils.isEmpty(sReferenceId)) {
            contactListItem = m_dataSet.getListItem(sReferenceId);
        }
        if (contactListItem != null) {
            // The display text is rebuilt from the updated field values, so a name edit shows.
            contactListItem.setAttribute("rs_itemId", Integer.toString(item.getItemId()));
            updateRsValues(repeatingSequence, item, contactListItem);
            contactListItem.setDisplayText(getContactName(contactListItem));
            populateList();
        }
    }

    /**
     * Updates the specified list item object from the specified repeating sequence item.
     * 
     * @param repeatingSequence
     *            the source repeating sequence
     * @param item
     *            the source repeating sequence item
     * @param contactListItem
     *            the list item to be updated
     */
    protected void updateRsValues(RepeatingSequence repeatingSequence, RepeatingSequenceItem item,
            ListItem contactListItem)
    {
        // Only sub-fields carrying a contactFieldId are copied; values are looked up by
        // "templateId_id", e.g. template 3 and field 12 give "3_12".
        for (int iGroup = 0; iGroup < repeatingSequence.getNumberOfGroups(); iGroup++) {
            AirMobilityFieldGroup group = repeatingSequence.getGroup(iGroup);
            for (int iField = 0; iField < group.size(); iField++) {
                AirMobilityField field = group.getField(iField);
                String sFieldKey = Long.toString(field.getTemplateId()) + "_" + Long.toString(field.getId());
                String sValue = (String) item.getValuesMap().get(sFieldKey);
                String sContactFieldId = field.getAttribute("contactFieldId");
                if (!StringUtils.isEmpty(sContactFieldId)) {
                    IndexedListItem fieldItem = contactListItem.getFieldItem(sContactFieldId);
                    // A non-empty value adds or updates the field item; an empty value removes any
                    // existing one; empty with no item does nothing.
                    if ((fieldItem == null) && !StringUtils.isEmpty(sValue)) {
                        contactListItem.addFieldItem(m_form.getApplication().getClientFactory()
                                .createIndexedListItem(sContactFieldId, sValue));
                    }
                    else if (StringUtils.isEmpty(sValue) && (fieldItem != null)) {
                        contactListItem.removeFieldItem(fieldItem);
                    }
                    else if ((fieldItem != null) && !StringUtils.isEmpty(sValue)) {
                        fieldItem.setDisplayText(sValue);
                    }
                }
            }
        }
    }

    /**
     * Override to perform feature-specific actions on response to notification. The base class implementation removes
     * the associated list item from the data set and repopulates the list.
     * 
     * @param repeatingSequence
     *            the originating repeating sequence
     * @param item
     *            the deleted item
     * @param sReferenceId
     *            the reference ID for the deleted item
     */
    @Override
    public void rsItemDeleted(RepeatingSequence repeatingSequence, RepeatingSequenceItem item, String sReferenceId)
    {
        super.rsItemDeleted(repeatingSequence, item, sReferenceId);
        ListItem contactListItem = null;
        // No reference ID or no matching item leaves the data set and list untouched.
        if (!StringUtils.isEmpty(sReferenceId)) {
            contactListItem = m_dataSet.getListItem(sReferenceId);
        }
        if (contactListItem != null) {
            m_dataSet.removeListItem(contactListItem);
            populateList();
        }
    }

    /**
     * This function is called when a repeating sequence needs validation based on the rules of the
     * functionality of the field itself. The default implementation is that either the first or last name must be
     * specified.
     * 
     * @param repeatingSequence
     *            the repeating sequence to be validated.
     */
    @Override
    public String rsValidateForType(RepeatingSequence repeatingSequence)
    {
        String sError = super.rsValidateForType(repeatingSequence);
        if (StringUtils.isEmpty(sError)) {
            sError = "";
            // Groups()[0] fields 0 and 1 are taken as the first and last name; at least one must
            // be non-empty, and a base-class error is returned unchanged.
            if (StringUtils.isEmpty(sError)
                    && StringUtils.isEmpty(repeatingSequence.getGroups()[0].getField(0).getValueDisplay())
                    && StringUtils.isEmpty(repeatingSequence.getGroups()[0].getField(1).getValueDisplay())) {
                sError = "You must enter a name.";
            }
        }
        return sError;
    }

    /**
     * Deletes the specified list item.
     * 
     * @param sReferenceId
     *            the reference ID associated with the list item (corresponds to repeating sequence item reference ID)
     * @param contactListItem
     *            the list item to delete
     */
    protected void doDelete(String sReferenceId, ListItem contactListItem)
    {
        if (contactListItem != null) {
            String sItemId = contactListItem.getAttribute("rs_itemId");
            // A missing rs_itemId is passed on as a null Integer.
            Integer itemId = StringUtils.isEmpty(sItemId) ? null : new Integer(Integer.parseInt(sItemId));
            // The sequence item is removed before the list item, then the list is redrawn.
            m_repeatingSequence.deleteItem(sReferenceId, itemId);
            m_dataSet.removeListItem(contactListItem);
            populateList();
        }
    }

    /**
     * Returns the field associated with the specified contact field ID. If no field has been associated with the ID,
     * returns null.
     * 
     * @param sFieldId
     *            the field ID (corresponds to contact field ID)
     * @return the associated field, or null
     */
    protected AirMobilityField getFieldByContactFieldId(String sFieldId)
    {
        // Returns the first field in group and field order whose contactFieldId matches; an empty
        // ID always gives null.
        AirMobilityField returnField = null;
        if (!StringUtils.isEmpty(sFieldId)) {
            for (int iGroup = 0; iGroup < m_repeatingSequence.getNumberOfGroups(); iGroup++) {
                AirMobilityFieldGroup group = m_repeatingSequence.getGroup(iGroup);
                for (int iField = 0; iField < group.size(); iField++) {
                    AirMobilityField field = group.getField(iField);
                    String sThisFieldId = field.getAttribute("contactFieldId");
                    // The inner break leaves only the field loop; the check below stops the group
                    // loop too.
                    if ((sThisFieldId != null) && (sThisFieldId.equals(sFieldId))) {
                        returnField = field;
                        break;
                    }
                }
                if (returnField != null) {
                    break;
                }
            }
        }
        return returnField;
    }

    /**
     * Launches the form for capturing data for a list field.
     */
    @Override
    public void launchForm()
    {
        super.launchForm();
        // The list is redrawn after the base form launch.
        populateList();
    }

    /**
     * Updates the drop-down with choices appropriate for the value of the specified query string. The query string must
     * be composed as follows:
     * 
     * <pre>
     *      &lt;fieldName&gt; &quot;;&quot; &lt;fieldKey&gt;
     * </pre>
     * 
     * where:
     * <ul>
     * <li>&lt;fieldName&gt; is the name of the field as shown to the user (separated from container in the dot
     * notation)</li>
     * <li>&lt;fieldKey&gt; is the field key (container-specific)</li>
     * </ul>
     * 
     * The display list is set to the list of values defined for the field that matches the specified field key.
     */
    @Override
    public void updateChoices()
    {
        String sSetOnValue = getAttribute("selectOnValue");
        if (!StringUtils.isEmpty(sSetOnValue)) {
            // The whole "name;key" attribute is passed to the form query, which yields the key for
            // the data set.
            String sKey = m_form.queryValue(sSetOnValue);
            if (!StringUtils.isEmpty(sKey)) {
                selectChoiceSet(sKey);
            }
        }
    }

    /**
     * Function called to select the keyed list for the specified key.
     * 
     * @param sKey
     *            the key for the keyed list (selected using the other field on the form).
     */
    public void selectChoiceSet(String sKey)
    {
        // The list is redrawn only when the data set reports the key was applied.
        if (m_dataSet.setCurrentKey(m_form.getApplication(), sKey)) {
            populateList();
        }
    }

    /**
     * Performs field-specific actions on value setting. This implementation ignores the value.
     * 
     * @param sValue
     *            the value to set into the field.
     */
    @Override
    public void setValue(String sValue)
    {
        // do nothing, as we're ignoring the value and using the dataset record instead
    }

    /**
     * Returns the value string associated with the field for the purpose of display: the added contacts, then the
     * notes per contact, then the contacts affected by other commands, one entry per line.
     */
    @Override
    public String getValueDisplay()
    {
        // Added contacts come first, then notes, then other commands; a command such as "delete"
        // reads "Deleteed contact: …" since only "ed" is appended.
        StringBuffer sbDesc = new StringBuffer();
        if (m_repeatingSequence != null) {
            Enumeration en = m_repeatingSequence.getItemTable().elements();
            while (en.hasMoreElements()) {
                RepeatingSequenceItem item = (RepeatingSequenceItem)en.nextElement();
                String sReferenceId = item.getReferenceId();
                if (!StringUtils.isEmpty(sReferenceId)) {
                    ListItem contactListItem = m_dataSet.getListItem(sReferenceId);
                    if (contactListItem != null) {
                        String sCommand = item.getCommand();
                        if (!StringUtils.isEmpty(sCommand) && sCommand.equals("add")) {
                            sbDesc.append(sCommand.substring(0, 1).toUpperCase());
                            sbDesc.append(sCommand.substring(1));
                            sbDesc.append("ed contact: ");
                            sbDesc.append(contactListItem.getDisplayText());
                            sbDesc.append("\n");
                        }
                    }
                }
            }
            en = m_repeatingSequence.getNoteTable().keys();
            while (en.hasMoreElements()) {
                String sReferenceId = (String)en.nextElement();
                String sNotes = m_repeatingSequence.getNote(sReferenceId);
                if (!StringUtils.isEmpty(sReferenceId) && !StringUtils.isEmpty(sNotes)) {
                    ListItem contactListItem = m_dataSet.getListItem(sReferenceId);
                    if (contactListItem != null) {
                        sbDesc.append("Notes for " + contactListItem.getDisplayText() + ":\n");
                        sbDesc.append(sNotes);
                        sbDesc.append("\n");
                    }
                }
            }
            en = m_repeatingSequence.getItemTable().elements();
            while (en.hasMoreElements()) {
                RepeatingSequenceItem item = (RepeatingSequenceItem)en.nextElement();
                String sReferenceId = item.getReferenceId();
                if (!StringUtils.isEmpty(sReferenceId)) {
                    ListItem contactListItem = m_dataSet.getListItem(sReferenceId);
                    if (contactListItem != null) {
                        String sCommand = item.getCommand();
                        if (!StringUtils.isEmpty(sCommand) && !sCommand.equals("add")) {
                            sbDesc.append(sCommand.substring(0, 1).toUpperCase());
                            sbDesc.append(sCommand.substring(1));
                            sbDesc.append("ed contact: ");
                            sbDesc.append(contactListItem.getDisplayText());
                            sbDesc.append("\n");
                        }
                    }
                }
            }
        }
        String sDesc = sbDesc.toString();
        // Drops only the final newline so entries are separated but the text has no trailing line
        // break.
        if ((sDesc.length() > 0) && sDesc.endsWith("\n")) {
            sDesc = sDesc.substring(0, sDesc.length() - 1);
        }
        return sDesc;
    }

    @Override
    public boolean isEmpty()
    {
        // Emptiness follows the data set, not a stored value, since setValue ignores values.
        return m_dataSet.isEmpty();
    }

    /**
     * Returns the backing data set for the field. Data set data values can be accessed and modified using the functions
     * associated with the individual items in the data set.
     * 
     * @return the data set for this list field.
     */
    @Override
    public ListFieldDataSet getDataSet()
    {
        return m_dataSet;
    }

    /**
     * Sets the dataset for this field.
     * 
     * @param dataSet
     *            the data set for this list field.
     */
    @Override
    public void setDataSet(ListFieldDataSet dataSet)
    {
        m_dataSet = dataSet;
    }

    /**
     * Function that must be overridden by derived classes to populate the visual list with current list data.
     */
    @Override
    public abstract void populateList();

    /**
     * Prompts the user for verification of a delete operation. Derived classes must override to present an appropriate
     * user interface.
     * 
     * @param sReferenceId
     *            the reference ID associated with the list item (corresponds to repeating sequence item reference ID)
     * @param contactListItem
     *            the list item for which to prompt the user for delete verification
     */
    protected abstract void verifyDelete(String sReferenceId, ListItem contactListItem);
}
