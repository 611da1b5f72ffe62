/*
 * Holds one group (screen) of fields in a form and passes form and group events (initialize,
 * launch, exit, enter, leave) on to its fields. The form is shared by every group, and all lookups
 * go through it: sibling groups, fields by key or ids, and included forms. Navigation picks the
 * next or previous group in this order: a return index, then conditional navigation commands, then
 * linear group order. checkForHide combines show and hide conditions with the fields' own hidden
 * state. A child group under an indexed list parent swaps its current field set by the parent's
 * index and then calls the subclass's populateChildGroup.
 */
package com.lorvaFen.airMobility.client.field;

import com.lorvaFen.airMobility.client.form.AirMobilityCommand;
import com.lorvaFen.airMobility.client.form.AirMobilityForm;
import com.lorvaFen.airMobility.client.form.RepeatingSequence;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.Vector;

/**
 * Handles the most basic levels of the hierarchy of an airMobility
 * form.  Should be subclassed by the platform-specific client app
 * to add necessary items for presenting the fields in the group.
 */
public abstract class AirMobilityFieldGroup {

    /**
     * Template id and group id together identify the group; navigation targets written as
     * "templateId_groupId" are resolved through the form's getGroupByIds.
     */
    protected long m_iTemplateId = 0;
    protected long m_iId = 0;
    /**
     * Position of the group in the form's group order; getNextGroupByIndex and
     * getPreviousGroupByIndex step from it by one.
     */
    protected int m_iGroupIndex = 0;
    /**
     * Minimum number of fields with a non-empty display value that validate demands; zero or less
     * turns the check off.
     */
    protected int m_iAtLeastRequired = 0;
    protected String m_sGroupTitle;
    protected boolean m_isHidden = false;
    /**
     * One entry per parent list index, each a Vector forming a field set; updateForParent copies
     * the entry for the parent's current index into m_currentFieldSet.
     */
    protected Vector m_allFieldSets;
    protected Vector m_currentFieldSet = new Vector();
    protected AirMobilityForm m_includedForm;
    protected long m_iIncludedFormId;
    protected RepeatingSequence m_repeatingSequence;
    protected int m_iRepeatingSequenceIndex;
    protected Vector m_fieldList = new Vector();
    /**
     * Each entry is a String[] of {mode "value" or "type", "templateId_fieldId",
     * "value1|value2|..."}; null or empty means the group has no show condition.
     */
    protected Vector m_showOnFieldList = null;
    protected Vector m_hideOnFieldList = null;
    /**
     * Each entry is a String[] of {target "templateId_groupId" or "end", optional field key,
     * optional "|"-separated values, optional "type"}; getGroupFromNavCommandList evaluates them
     * in order.
     */
    protected Vector m_nextNavCommandList = null;
    protected Vector m_prevNavCommandList = null;
    /**
     * -1 means unset; any value of 0 or more overrides both next and previous navigation with that
     * group index.
     */
    protected int m_iReturnGroupIndex = -1;
    
    protected AirMobilityField m_parentField;
    protected AirMobilityForm m_form;
    protected AirMobilityCommand[] m_commands;

    /**
     * Build a new field group.
     * @param form host form
     * @param iTemplateId group template id
     * @param iId group id
     * @param iGroupIndex group index
     */
    public AirMobilityFieldGroup(AirMobilityForm form, long iTemplateId, long iId, int iGroupIndex) {
        m_form = form;
        m_iTemplateId = iTemplateId;
        m_iId = iId;
        m_iGroupIndex = iGroupIndex;
    }

    /**
     * Initializes the fields and the group, then links each field that
     * has a validation index field id to the matching indexed list field,
     * looked up in this form or in an included form.
     */
    public void initialize() {
        // Each field's own initialize runs before initializeGroup and before the validation index
        // links below are set.
        initializeFields();
        initializeGroup();
            
        for (int iField = 0; iField < size(); iField++) {
            AirMobilityField field = getField(iField);
            // A validation index field id above zero marks a field whose values must be linked to
            // an indexed list field; fields with 0 are skipped.
            if (field.getValidationIndexFieldId() > 0) {
                AirMobilityForm form = m_form;
                // With an app id above zero, the index field is looked up in the first group's
                // included form whose id equals it; if no included form matches, the search falls
                // back to this group's form.
                if (field.getValidationIndexAppId() > 0) {
                    for (int iGroup = 0; iGroup < m_form.groupCount(); iGroup++) {
                        if (m_form.getGroup(iGroup).getIncludedForm() != null
                            && m_form.getGroup(iGroup).getIncludedForm().getId() == field.getValidationIndexAppId()) {
                            form = m_form.getGroup(iGroup).getIncludedForm();
                            break;
                        }
                    }
                }
                
                // The first field with the matching id that is also an IndexedListAirMobilityField
                // is linked; if none qualifies, the field stays unlinked.
                for (int iIndexField = 0; iIndexField < form.size(); iIndexField++) {
                    AirMobilityField indexField = form.getField(iIndexField);
                    if (indexField.getId() == field.getValidationIndexFieldId()
                        && indexField instanceof IndexedListAirMobilityField) {
                        field.setValidationIndexField((IndexedListAirMobilityField)indexField);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Perform any other needed initializations for the application.
     */
    public void postInitialize() {
        for (int iField = 0; iField < size(); iField++) {
            AirMobilityField field = getField(iField);
            field.postInitialize();
        }
    }
    
    /**
     * Called from initialize; each field is initialized in the order it was added.
     */
    public void initializeFields() {
        for (int iField = 0; iField < size(); iField++) {
            AirMobilityField field = getField(iField);
            field.initialize();
        }
    }

    /**
     * Called when the form is launched.  On a single page form every field
     * of the form is notified, otherwise only the fields of this group.
     */
    public void launchForm() {
        // On a single page form the loop goes over every field of m_form, not just this group's
        // m_fieldList.
        if (m_form.isSinglePage()) {
            for (int iField = 0; iField < m_form.size(); iField++) {
                m_form.getField(iField).launchForm();
            }
        }
        else {
            for (int iField = 0; iField < size(); iField++) {
                getField(iField).launchForm();
            }
        }
    }
    
    /**
     * Called when the form is exited; notifies the fields of the group.
     */
    public void exitForm() {
        for (int iField = 0; iField < size(); iField++) {
            getField(iField).exitForm();
        }
    }  
    
    /**
     * Empty hook; subclasses may override it to act once the form has been submitted.
     */
    public void afterSubmission() {
        
    }
    
    public abstract void initializeGroup();
    
    /**
     * Called by updateForParent right after m_currentFieldSet has been replaced for the parent's
     * current index.
     */
    protected abstract void populateChildGroup();
    
    public abstract void reset();

    public abstract void showInfo();

    /**
     * Called when control leaves this group; notifies all fields of the group.
     */
    public void exitGroup() {
        for (int iField = 0; iField < size(); iField++) {
            AirMobilityField field = getField(iField);
            field.exitField();
        }
    } 

    /**
     * Called when control enters this group; resets the included form, if any,
     * to its first group and notifies all fields of the group.
     */
    public void enterGroup() {
        if (m_includedForm != null) {
            // The included form is set back to its first group before any field of this group is
            // notified.
            m_includedForm.setCurrentGroupIndex(0);
        }
        
        for (int iField = 0; iField < size(); iField++) {
            AirMobilityField field = getField(iField);
            field.enterField();
        }
    }
    
    /**
     * Get the next group in linear ordering, if any.
     * @return Next group, possibly null
     */
    public AirMobilityFieldGroup getNextGroupByIndex() {
        // Returns null for the last group. For example, with 5 groups, index 4 gives null and
        // index 2 gives the group at index 3.
        return (m_iGroupIndex >= m_form.getNumberOfGroups() - 1 ? null : m_form.getGroup(m_iGroupIndex + 1));
    }

    /**
     * A return index wins outright. Otherwise the next navigation commands are tried. If these
     * give no group (no match, an "end" target, or no commands), the linear next group is used.
     */
    public AirMobilityFieldGroup getNextGroup() {
        AirMobilityFieldGroup nextGroup = null;
        if (m_iReturnGroupIndex >= 0) {
            nextGroup = m_form.getGroup(m_iReturnGroupIndex);
        }
        else if (m_nextNavCommandList != null && !m_nextNavCommandList.isEmpty()) {
            nextGroup = getGroupFromNavCommandList(m_nextNavCommandList);
        }
        if (nextGroup == null) {
            nextGroup = getNextGroupByIndex();
        }
        return nextGroup;
    }
    
    /**
     * Get the previous group in linear ordering, if any.
     * @return Previous group, possibly null
     */
    public AirMobilityFieldGroup getPreviousGroupByIndex() {
        // The first group (index 0) has no previous group and yields null.
        return (m_iGroupIndex == 0 ? null : m_form.getGroup(m_iGroupIndex - 1));
    }
    
    /**
     * Same order as getNextGroup: the return index first, then the previous navigation commands,
     * then the linear previous group.
     */
    public AirMobilityFieldGroup getPreviousGroup() {
        AirMobilityFieldGroup prevGroup = null;
        if (m_iReturnGroupIndex >= 0) {
            prevGroup = m_form.getGroup(m_iReturnGroupIndex);
        }
        else if (m_prevNavCommandList != null && !m_prevNavCommandList.isEmpty()) {
            prevGroup = getGroupFromNavCommandList(m_prevNavCommandList);
        }
        if (prevGroup == null) {
            prevGroup = getPreviousGroupByIndex();
        }
        return prevGroup;
    }
    
    /**
     * Commands are checked in order, and the first whose condition holds decides the result; with
     * no match, null is returned. An entry with fewer than 3 elements, or with an empty key or
     * value list, is unconditional.
     */
    public AirMobilityFieldGroup getGroupFromNavCommandList(Vector navCommandList) {
        AirMobilityFieldGroup group = null;
        if (navCommandList != null) {
            for (int iCommand = 0; iCommand < navCommandList.size(); iCommand++) {
                String[] saCommand = (String[]) navCommandList.elementAt(iCommand);
                boolean useTarget = true;
                // Conditional entry. The field is found by key, and its type (when the 4th element
                // is "type") or its display value is compared with the "|"-separated values. A
                // missing field or an empty value leaves useTarget false, and the next command is
                // tried.
                if (saCommand.length >= 3 && !StringUtils.isEmpty(saCommand[1]) && !StringUtils.isEmpty(saCommand[2])) {
                    useTarget = false;
                    String sCheckValue;
                    AirMobilityField checkField = m_form.getFieldByKey(saCommand[1]);
                    if (checkField != null) {
                        if (saCommand.length >= 4 && !StringUtils.isEmpty(saCommand[3]) && saCommand[3].equals("type")) {
                            sCheckValue = checkField.getType();
                        }
                        else {
                            sCheckValue = checkField.getValueDisplay();
                        }
                        if (!StringUtils.isEmpty(sCheckValue)) {
                            // For example, {"12_40", "status", "open|hold"} with status showing
                            // "hold" matches and targets template 12, group 40.
                            String[] saValues = StringUtils.split(saCommand[2], '|');
                            for (int iValue = 0; iValue < saValues.length; iValue++) {
                                if (saValues[iValue].equals(sCheckValue)) {
                                    useTarget = true;
                                    break;
                                }
                            }
                        }
                    }                    
                }
                if (useTarget) {
                    // An "end" target stops the search but leaves group null.
                    if (!saCommand[0].equals("end")) {
                        String[] saIds = StringUtils.split(saCommand[0], '_');
                        // Target ids must be numeric "templateId_groupId"; anything else makes
                        // Long.parseLong throw NumberFormatException.
                        long iTemplateId = Long.parseLong(saIds[0]);
                        long iGroupId = Long.parseLong(saIds[1]);
                        group = m_form.getGroupByIds(iTemplateId, iGroupId);
                    }
                    break;
                }
                
            }
        }
        return group;
    }
    
    /**
     * Refreshes the form's back/next commands after data has changed.
     */
    public void updateForChangedData() {
        m_form.setCurrentBackNextCommands();        
    }
    
    /**
     * Calculate whether this group should be hidden, from its show/hide
     * conditions and from whether all of its fields are hidden.
     */
    public void checkForHide() {
        // Reset on every call so that a result from an earlier evaluation cannot carry over.
        m_isHidden = false;
        
        // Show conditions are OR'ed. The group starts hidden and becomes visible as soon as any
        // condition's field value matches any of its listed values.
        if (m_showOnFieldList != null && !m_showOnFieldList.isEmpty()) {
            boolean isHidden = true;
            for (int iShow = 0; iShow < m_showOnFieldList.size(); iShow++) {
                String[] saShowHide = (String[]) m_showOnFieldList.elementAt(iShow);
                String[] saIds = StringUtils.split(saShowHide[1], '_');
                long iTemplateId = Long.parseLong(saIds[0]);
                long iFieldId = Long.parseLong(saIds[1]);
                AirMobilityField checkField = m_form.getFieldByIds(iTemplateId, iFieldId);
                String[] saValues = StringUtils.split(saShowHide[2], '|');
                String sCheckValue = null;
                // A mode other than "value" or "type" leaves sCheckValue null, so that entry can
                // never match.
                if (saShowHide[0].equals("value")) {
                    sCheckValue = checkField.getValueDisplay();
                }
                else if (saShowHide[0].equals("type")) {
                    sCheckValue = checkField.getType();
                }
                if (!StringUtils.isEmpty(sCheckValue)) {
                    // Multi-list values are ";"-joined, so each selected item is compared
                    // separately. For example, "a;b" matches the list "b|c" through "b".
                    if (checkField instanceof MultiListAirMobilityField 
                        || checkField instanceof IndexedMultiListAirMobilityField) {
                        String[] saCheckValues = StringUtils.split(sCheckValue, ';');
                        HiddenCheckDone: 
                        for (int iCheckValue = 0; iCheckValue < saCheckValues.length; iCheckValue++) {
                            for (int iValue = 0; iValue < saValues.length; iValue++) {
                                if (saValues[iValue] != null && saValues[iValue].equals(saCheckValues[iCheckValue])) {
                                    isHidden = false;
                                    break HiddenCheckDone;
                                }
                            }
                        }
                    }
                    else {
                        for (int iValue = 0; iValue < saValues.length; iValue++) {
                            if (saValues[iValue] != null && saValues[iValue].equals(sCheckValue)) {
                                isHidden = false;
                                break;
                            }
                        }
                    }
                }
                if (!isHidden) {
                    break;
                }
            }
            m_isHidden = isHidden;
        }
        // Hide conditions are evaluated only when the show conditions left the group visible; any
        // single match hides it.
        if (!m_isHidden && m_hideOnFieldList != null && !m_hideOnFieldList.isEmpty()) {
            boolean isHidden = false;
            HideCheckDone:
            for (int iShow = 0; iShow < m_hideOnFieldList.size(); iShow++) {
                String[] saShowHide = (String[]) m_hideOnFieldList.elementAt(iShow);
                String[] saIds = StringUtils.split(saShowHide[1], '_');
                long iTemplateId = Long.parseLong(saIds[0]);
                long iFieldId = Long.parseLong(saIds[1]);
                AirMobilityField checkField = m_form.getFieldByIds(iTemplateId, iFieldId);
                String[] saValues = StringUtils.split(saShowHide[2], '|');
                String sCheckValue = null;
                if (saShowHide[0].equals("value")) {
                    sCheckValue = checkField.getValueDisplay();
                }
                else if (saShowHide[0].equals("type")) {
                    sCheckValue = checkField.getType();
                }
                if (!StringUtils.isEmpty(sCheckValue)) {
                    if (checkField instanceof MultiListAirMobilityField 
                        || checkField instanceof IndexedMultiListAirMobilityField) {
                        String[] saCheckValues = StringUtils.split(sCheckValue, ';');
                        for (int iCheckValue = 0; iCheckValue < saCheckValues.length; iCheckValue++) {
                            for (int iValue = 0; iValue < saValues.length; iValue++) {
                                if (saValues[iValue] != null && saValues[iValue].equals(saCheckValues[iCheckValue])) {
                                    isHidden = true;
                                    break HideCheckDone;
                                }
                            }
                        }
                    }
                    else {
                        for (int iValue = 0; iValue < saValues.length; iValue++) {
                            if (saValues[iValue] != null && saValues[iValue].equals(sCheckValue)) {
                                isHidden = true;
                                break HideCheckDone;
                            }
                        }
                    }
                }
            }
            m_isHidden = isHidden;
        }
        // Every field's checkForHide runs whatever the group's result is, so the fields' hidden
        // flags are always refreshed.
        boolean allFieldsHidden = true;
        for (int iField = 0; iField < m_fieldList.size(); iField++) {
            AirMobilityField field = (AirMobilityField) m_fieldList.elementAt(iField);
            field.checkForHide();
            if (!field.isHidden()) {
                allFieldsHidden = false;
            }
        }
        // A group whose fields are all hidden is hidden too; a group with no fields counts as all
        // hidden.
        if (!m_isHidden && allFieldsHidden) {
            m_isHidden = true;
        }
    }
    
    /**
     * Acts only for a child group that has field sets and an IndexedListAirMobilityField parent. A
     * negative or out-of-range parent index gives an empty field set. For example, index 2 with 3
     * sets selects the third set.
     */
    public void updateForParent() {
        if (m_allFieldSets != null && m_parentField != null
            && m_parentField instanceof IndexedListAirMobilityField) {
            IndexedListAirMobilityField parentList = (IndexedListAirMobilityField) m_parentField;
            int iParentIndex = parentList.getCurrentIndexValue();
            if (iParentIndex >= 0 && m_allFieldSets.size() > iParentIndex) {
                m_currentFieldSet = (Vector) m_allFieldSets.elementAt(iParentIndex);
            }
            else {
                m_currentFieldSet = new Vector();
            }            
            populateChildGroup();
        }
    }
    
    /**
     * The order of addition sets the indices used by getField and the order of every per-field
     * loop.
     */
    public void addField(AirMobilityField field) {
        m_fieldList.addElement(field);
    }
    
    public int size() {
        return m_fieldList.size();
    }
    
    public AirMobilityField getField(int iIndex) {
        return (AirMobilityField) m_fieldList.elementAt(iIndex);
    }
    
    /**
     * Stops at the first field whose validate returns a non-empty message, resets that field to
     * its default, and returns the message. Returns "" when every check passes.
     */
    public String validate() {
        String sError = "";
        int iField;
        for (iField = 0 ; iField < size(); iField++) {
            sError = getField(iField).validate();
            if (!StringUtils.isEmpty(sError)) {
                getField(iField).setValueToDefault();
                break;
            }
        }
        // The at-least count runs only when no field reported an error. For example, with
        // m_iAtLeastRequired 2 and one filled field, the result is "You must enter data for at
        // least 2 fields on this screen."
        if (sError.equals("") && m_iAtLeastRequired > 0) {
            int iCount = 0;
            for (iField = 0; iField < size(); iField++) {
                if (!StringUtils.isEmpty(getField(iField).getValueDisplay())) {
                    iCount++;
                }
            }
            if (iCount < m_iAtLeastRequired) {
                sError = "You must enter data for at least " 
                    + Integer.toString(m_iAtLeastRequired) + " field"
                    + (m_iAtLeastRequired == 1 ? "" : "s") 
                    + " on this screen.";
            }
        }
        return sError;
    }

    public AirMobilityForm getForm() {
        return m_form;
    }
    
    public AirMobilityCommand[] getCommands() {
        return m_commands;
    }
    
    public void setCommands(AirMobilityCommand[] commands) {
        m_commands = commands;
    }
    
    public long getTemplateId() {
        return m_iTemplateId;
    }

    public long getId() {
        return m_iId;
    }

    public int getGroupIndex() {
        return m_iGroupIndex;
    }
    
    public int getAtLeastRequired() {
        return m_iAtLeastRequired;
    }

    public void setAtLeastRequired(int atLeastRequired) {
        m_iAtLeastRequired = atLeastRequired;
    }

    public boolean isHidden() {
        return m_isHidden;
    }
    
    /**
     * Overwritten by the next checkForHide call.
     */
    public void setHidden(boolean isHidden) {
        m_isHidden = isHidden;
    }

    public String getGroupTitle() {
        return m_sGroupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        m_sGroupTitle = groupTitle;
    }

    public AirMobilityForm getIncludedForm() {
        return m_includedForm;
    }

    public void setIncludedForm(AirMobilityForm includedForm) {
        m_includedForm = includedForm;
    }

    public long getIncludedFormId() {
        return m_iIncludedFormId;
    }

    public void setIncludedFormId(long includedFormId) {
        m_iIncludedFormId = includedFormId;
    }

    public AirMobilityField getParentField() {
        return m_parentField;
    }

    /**
     * updateForParent uses the parent only when it is an IndexedListAirMobilityField.
     */
    public void setParentField(AirMobilityField parentField) {
        m_parentField = parentField;
    }

    /**
     * Must be set, together with an indexed list parent, for updateForParent to change the current
     * field set.
     */
    public void setAllFieldSets(Vector allFieldSets) {
        m_allFieldSets = allFieldSets;
    }

    public Vector getShowOnFieldList() {
        return m_showOnFieldList;
    }

    public void setShowOnFieldList(Vector showOnFieldList) {
        m_showOnFieldList = showOnFieldList;
    }

    public Vector getHideOnFieldList() {
        return m_hideOnFieldList;
    }

    public void setHideOnFieldList(Vector hideOnFieldList) {
        m_hideOnFieldList = hideOnFieldList;
    }

    public RepeatingSequence getRepeatingSequence() {
        return m_repeatingSequence;
    }

    public void setRepeatingSequence(RepeatingSequence repeatingSequence) {
        m_repeatingSequence = repeatingSequence;
    }

    public int getRepeatingSequenceIndex() {
        return m_iRepeatingSequenceIndex;
    }

    public void setRepeatingSequenceIndex(int repeatingSequenceIndex) {
        m_iRepeatingSequenceIndex = repeatingSequenceIndex;
    }

    public Vector getNextNavCommandList() {
        return m_nextNavCommandList;
    }

    public void setNextNavCommandList(Vector nextNavCommandList) {
        m_nextNavCommandList = nextNavCommandList;
    }
    
    public Vector getPrevNavCommandList() {
        return m_prevNavCommandList;
    }
    
    public void setPrevNavCommandList(Vector prevNavCommandList) {
        m_prevNavCommandList = prevNavCommandList;
    }
    
    public int getReturnGroupIndex() {
        return m_iReturnGroupIndex;
    }
    
    /**
     * Passing -1 removes the override, so getNextGroup and getPreviousGroup go back to the
     * navigation commands and linear order.
     */
    public void setReturnGroupIndex(int returnGroupIndex) {
        m_iReturnGroupIndex = returnGroupIndex;
    }

}
