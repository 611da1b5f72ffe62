/*
 * Base class for one form field, which subclasses complete by supplying getValueDisplay and
 * setValue. The defaulting, completion, validation, visibility and XML-building code here all read
 * or write the value through those two methods. A field's life runs as follows: the constructor
 * sets its ids and empty collections; initialize reads the clearLevel attribute; enterField
 * refreshes derived data; exitField records completion and then asks child fields and groups to
 * update; reset puts the default value back. checkForHide looks up other fields through the owning
 * form to decide visibility, and getFieldValueXmlNode turns the field into its submission XML.
 */
package com.lorvaFen.airMobility.client.field;

import com.lorvaFen.airMobility.client.form.AirMobilityForm;
import com.lorvaFen.airMobility.client.form.RepeatingSequence;
import com.lorvaFen.airMobility.client.form.RepeatingSequenceItem;
import com.lorvaFen.airMobility.client.list.KeyedList;
import com.lorvaFen.airMobility.client.utils.StringUtils;
import com.lorvaFen.airMobility.client.utils.XMLUtils;

import java.util.Hashtable;
import java.util.Vector;

public abstract class AirMobilityField {

	protected String m_sPrompt;
	protected boolean m_isRequired;
	protected AirMobilityForm m_form;
	protected AirMobilityFieldGroup m_group;
	protected long m_iId;
	protected long m_iTemplateId;
	protected String m_sDefaultValue;
	protected String m_sDefaultType;
	/**
	 * Fields notified through updateForParent each time this field is exited; see updateChildren.
	 */
	protected Vector m_childFields;
	protected Vector m_childGroups;
	protected Hashtable m_attributes;
	protected Vector m_additionalAttributes;
	protected boolean m_isStacked;
	protected boolean m_isMasterList;
	protected boolean m_isHidden;
	protected AirMobilityField m_parentField;
	protected boolean m_xmlFormattedValue;
	/**
	 * Stays -1 unless set through its setter; the constructor never assigns a real id.
	 */
	protected long m_iValidationIndexFieldId;
	protected long m_iValidationIndexAppId;
	protected IndexedListAirMobilityField m_validationIndexField;
	protected boolean m_isFirstDisplay;
	protected boolean m_isCompleted;
	/**
	 * Each element is a String[3]: the check kind ("value" or "type"), the other field's key as
	 * "templateId_fieldId", and the allowed values joined by '|'. null or empty means no show
	 * condition applies.
	 */
	protected Vector m_showOnFieldList;
	protected Vector m_hideOnFieldList;
	protected RepeatingSequence m_repeatingSequence;
	/**
	 * Defaults to 0 and is replaced by the clearLevel attribute in initialize.
	 */
	protected int m_iClearLevel;
	protected String m_sCurrentMasterListKey;
	/**
	 * Collects KeyedList objects registered through addKeyedListListener, in the order they are
	 * added.
	 */
	protected Vector m_keyedListListenerList;
	
	/**
	 * The show and hide lists start as null, meaning the field has no visibility conditions.
	 * m_sDefaultType and m_form are not set here, so setDefaultType and setForm must be called
	 * before reset or setValueToDefault is used.
	 */
	public AirMobilityField(
		long iTemplateId,
		long iId,
		String sPrompt,
		boolean isRequired) {
	
		m_childFields = new Vector();
		m_childGroups = new Vector();
		m_attributes = new Hashtable();
		m_additionalAttributes = new Vector();
		m_isStacked = false;
		m_isMasterList = false;
		m_isHidden = false;
		m_xmlFormattedValue = false;
		m_validationIndexField = null;
		m_isFirstDisplay = true;
		m_isCompleted = false;
		m_iClearLevel = 0;
		m_showOnFieldList = null;
		m_hideOnFieldList = null;
		m_iValidationIndexFieldId = -1;
		m_iValidationIndexAppId = -1;
		m_keyedListListenerList = new Vector();
		
		setTemplateId(iTemplateId);
		setId(iId);
		setPrompt(sPrompt);
		setRequired(isRequired);
	}

	public abstract String getValueDisplay();
	public abstract void setValue(String sValue);
	
	public String getKey() {
		// Builds a key such as "12_7" from template 12 and id 7. checkForHide parses this same
		// shape by splitting on '_'.
		return Long.toString(m_iTemplateId) + "_" + Long.toString(m_iId);
	}
	
	public void initialize() {
	
		String sClearLevel = getAttribute("clearLevel");
		// Integer.parseInt throws NumberFormatException when the attribute is present but not
		// numeric.
		if (!StringUtils.isEmpty(sClearLevel)) {
			m_iClearLevel = Integer.parseInt(sClearLevel);
		}
	}
	
	public boolean isStandAlone() {
	
		String sGetStandAlone = getAttribute("standAlone");
		// When the attribute is absent the method returns false. The comparison ignores case and
		// surrounding spaces, so " TRUE " counts as true.
		return sGetStandAlone != null && sGetStandAlone.trim().equalsIgnoreCase("true");
	}
	
 	public void postInitialize() {}
	
	public void addKeyedListListener(KeyedList keyedList) {
		m_keyedListListenerList.addElement(keyedList);
	}

	public String getType() {
		
		return null;
	}
	
	public Vector getAdditionalActions() {
		
		return null;
	}
	
	public void performAction(String sAction[]) {
		
	}
	
	public void setType(String sType) {
		
	}
	
	public void enterField() {
		
		updateForChangedData();
	}
	
	public void exitField() {
		
		// Completion is stored before updateChildren runs, so children reacting in updateForParent
		// already see this field's new state.
		m_isFirstDisplay = false;
		m_isCompleted = checkCompleted();
		
		updateChildren();
	}
	
	public void updateForChangedData() {}
	
	public void afterSubmission() {}
	
	public String getSubmissionDisplay() {
		return getValueDisplay();
	}
	
	/**
	 * m_sDefaultType must be non-null, because equals is called on it directly. The
	 * "specificValue" branch with an empty default leaves the current value untouched, while the
	 * other branches clear it to "" when nothing is found.
	 */
	public void setValueToDefault() {
	
		if (m_sDefaultType.equals("specificValue")) {
			if (!StringUtils.isEmpty(m_sDefaultValue)) {
				setValue(m_sDefaultValue);
			}
		}
		else if (m_sDefaultType.equals("lastKnownUser") || m_sDefaultType.equals("lastKnownForm")) {
			// Both last-known modes use the same form lookup; the form decides how the two modes
			// differ.
			String sLastValue = m_form.getLastFieldValue(this);
			if (!StringUtils.isEmpty(sLastValue)) {
				setValue(sLastValue);
			}
			else {
				setValue("");
			}
		}
		else if (m_sDefaultType.equals("lastKnownMasterListValue")) {
			String sLastValue = m_form.getLastMasterListFieldValue(this);
			if (!StringUtils.isEmpty(sLastValue)) {
				setValue(sLastValue);
			}
			else {
				setValue("");
			}
		}
		else if (m_sDefaultType.equals("masterListSpecificValue")) {
			String sValue = m_form.getMasterListSpecificValue(this);
			// A null lookup result is turned into "" so that setValue always receives a string.
			if (sValue == null) {
				sValue = "";
			}
			setValue(sValue);
		}
		else if (this instanceof DateAirMobilityField && m_sDefaultType.equals("currentDate")) {
			((DateAirMobilityField) this).setValueToCurrentDate();
		}
		else {
			// This also covers "currentDate" on a field that is not a DateAirMobilityField, which
			// gets cleared instead.
			setValue("");
		}
	}
	
	public void reset() {
		
		m_isFirstDisplay = true;
		m_isCompleted = false;
		// The repeating sequence is reset before the default value is applied.
		if (m_repeatingSequence != null) {
			m_repeatingSequence.reset();
		}
		setValueToDefault();
	}
	
	/**
	 * When a default exists, the field counts as completed only if its display differs from it.
	 * For example, with default "0", a display of "0" is not completed and "5" is. Without a
	 * default, any non-empty display counts as completed. getValueDisplay must not return null in
	 * the first case.
	 */
	private boolean checkCompleted() {
		
		boolean isCompleted = true;
		
		if (!StringUtils.isEmpty(getDefaultValue())) {
			if (getValueDisplay().equals(getDefaultValue())) {
				isCompleted = false;
			}
		}
		else {
			if (StringUtils.isEmpty(getValueDisplay())) {
				isCompleted = false;
			}
		}
		
		return isCompleted;
	}
	
	public boolean isCompleted() {
		
		return m_isCompleted;
	}
	
	public String getSubmissionValueNode() {
		
		StringBuffer sbValue = new StringBuffer();
		
		sbValue.append("<Value");
		String sAttrs = getSubmissionValueNodeAttributes();
		// null or empty attributes add nothing, which gives a bare <Value>.
		if (!StringUtils.isEmpty(sAttrs)) {
			sbValue.append(" ");
			sbValue.append(sAttrs);
		}
		sbValue.append(">");
		
		String valueDisplay;
		// A hidden field, or a field in a hidden group, submits an empty value. Because of
		// short-circuiting, getGroup is only read for visible fields, and it must be non-null for
		// them.
		if (!isHidden() && !getGroup().isHidden()) {
			valueDisplay = getValueDisplay();
		}
		else {
			valueDisplay = "";
		}
		
		// Fields flagged as XML-formatted insert their display unchanged. All other values pass
		// through XMLUtils.formatXmlString.
		sbValue.append(isXmlFormattedValue() ? valueDisplay : XMLUtils.formatXmlString(valueDisplay));
		sbValue.append("</Value>");
		
		return sbValue.toString();
	}
	
	public String getSubmissionValueNodeAttributes() {
		return null;
	}
	
	public String getFieldValueXmlNode() {

		StringBuffer sbXml = new StringBuffer();
		
		// The child elements come in a fixed order: Value, then the optional RepeatingSequence,
		// then the optional AdditionalAttributes. The contactFieldId and masterListKey values are
		// added without escaping.
		sbXml.append("<Field templateId=\"" + getTemplateId() + "\"");
		sbXml.append(" id=\"" + getId() + "\"");
		
		String sContactFieldId = getAttribute("contactFieldId");
		if (!StringUtils.isEmpty(sContactFieldId)) {
			sbXml.append(" contactFieldId=\"" + sContactFieldId + "\"");
		}
		
		if (!StringUtils.isEmpty(getCurrentMasterListKey())) {
			sbXml.append(" masterListKey=\"" + getCurrentMasterListKey() + "\"");	
		}
		
		sbXml.append(">");
	
		sbXml.append(getSubmissionValueNode());
	
		if (m_repeatingSequence != null) {
			sbXml.append("<RepeatingSequence>");
			sbXml.append(m_repeatingSequence.getInnerXml());
			sbXml.append("</RepeatingSequence>");
		}
		
		Vector actionList = getAdditionalActions();
		if (actionList != null && !actionList.isEmpty()) {
			sbXml.append("<AdditionalAttributes>");
			for (int iAtt = 0; iAtt < actionList.size(); iAtt++) {
				// Each action is a String[] with the name at index 0 and the value at index 1.
				// Only the value is escaped.
				String saAtt[] = (String []) actionList.elementAt(iAtt);
				sbXml.append("<Attribute name=\"");
				sbXml.append(saAtt[0]);
				sbXml.append("\">");
				sbXml.append(XMLUtils.formatXmlString(saAtt[1]));
				sbXml.append("</Attribute>");
			}
			sbXml.append("</AdditionalAttributes>");
		}
		
		sbXml.append("</Field>");
		
		return sbXml.toString();
	}
	
	public String getAttribute(String sKey) {
		
		String sValue = null;
		// Returns null both for a missing key and when the table itself was set to null through
		// setAttributes.
		if (m_attributes != null) {
			sValue = (String) m_attributes.get(sKey);
		}
		
		return sValue;
	}
	
	public void setAttribute(String sKey, String sValue) {

		// The table is created lazily again because setAttributes may have replaced it with null.
		if (m_attributes == null) {
			m_attributes = new Hashtable();
		}
	
		m_attributes.put(sKey, sValue);
	}
	
	public void checkForHide() {
		
		// Visibility is worked out from scratch on every call, starting as visible.
		m_isHidden = false;
		
		if (this instanceof KeyedList) {
			KeyedList keyedList = (KeyedList) this;
			String sHideOnEmpty = getAttribute("hideOnEmpty");
			// A KeyedList with hideOnEmpty refreshes its choices, hides only when it has none, and
			// returns early. In that case the show and hide lists are never checked.
			if (sHideOnEmpty != null && sHideOnEmpty.trim().equalsIgnoreCase("true")) {
				keyedList.updateChoices();
				if (keyedList.isEmpty()) {
					m_isHidden = true;
				}
				return;
			}
		}

		// Show conditions are combined with OR. The field stays hidden unless at least one entry
		// matches.
		if (m_showOnFieldList != null && !m_showOnFieldList.isEmpty()) {
			boolean isHidden = true;
			AirMobilityField checkField;
			String saValues[];
			String sCheckValue;
			for (int iShow = 0; iShow < m_showOnFieldList.size(); iShow++) {
				
				String saShowHide[] = (String []) m_showOnFieldList.elementAt(iShow);
				// For an entry {"value", "12_7", "Yes|Maybe"}, field 7 of template 12 is looked
				// up, and the field becomes visible if it displays "Yes" or "Maybe". The looked-up
				// field must exist, since it is dereferenced without a check.
				String saIds[] = StringUtils.split(saShowHide[1], '_');
				long iTemplateId = Long.parseLong(saIds[0]);
				long iFieldId = Long.parseLong(saIds[1]);
				checkField = m_form.getFieldByIds(iTemplateId, iFieldId);
				saValues = StringUtils.split(saShowHide[2], '|');
				
				sCheckValue = null;
				if (saShowHide[0].equals("value")) {
					sCheckValue = checkField.getValueDisplay();
				}
				else if (saShowHide[0].equals("type")) {
					sCheckValue = checkField.getType();
				}
				
				// An empty or null value to check never matches, so that entry leaves the field
				// hidden.
				if (!StringUtils.isEmpty(sCheckValue)) {
					if (checkField instanceof MultiListAirMobilityField || checkField instanceof IndexedMultiListAirMobilityField) {
						// Multi-select values are split on ';'. A display of "Red;Blue" matches a
						// condition list "Blue|Green" through "Blue".
						String saCheckValues[] = StringUtils.split(sCheckValue, ';');
						for (int iCheckValue = 0; iCheckValue < saCheckValues.length; iCheckValue++) {
							for (int iValue = 0; iValue < saValues.length; iValue++) {
								if (saValues[iValue] != null && saValues[iValue].equals(saCheckValues[iCheckValue])) {
									isHidden = false;
									break;
								}
							}
							if (!isHidden) {
								break;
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
		// Hide conditions are checked only while the field is still visible. Any single match
		// hides it, so a show match can still be overridden by a hide match.
		if (!m_isHidden && m_hideOnFieldList != null && !m_hideOnFieldList.isEmpty()) {
			boolean isHidden = false;
			AirMobilityField checkField;
			String saValues[];
			String sCheckValue;
			for (int iShow = 0; iShow < m_hideOnFieldList.size(); iShow++) {
				
				String saShowHide[] = (String []) m_hideOnFieldList.elementAt(iShow);
				String saIds[] = StringUtils.split(saShowHide[1], '_');
				long iTemplateId = Long.parseLong(saIds[0]);
				long iFieldId = Long.parseLong(saIds[1]);
				checkField = m_form.getFieldByIds(iTemplateId, iFieldId);
				saValues = StringUtils.split(saShowHide[2], '|');
				
				sCheckValue = null;
				if (saShowHide[0].equals("value")) {
					sCheckValue = checkField.getValueDisplay();
				}
				else if (saShowHide[0].equals("type")) {
					sCheckValue = checkField.getType();
				}
				
				// As with the show list, an empty value to check cannot trigger hiding.
				if (!StringUtils.isEmpty(sCheckValue)) {
					if (checkField instanceof MultiListAirMobilityField || checkField instanceof IndexedMultiListAirMobilityField) {
						String saCheckValues[] = StringUtils.split(sCheckValue, ';');
						for (int iCheckValue = 0; iCheckValue < saCheckValues.length; iCheckValue++) {
							for (int iValue = 0; iValue < saValues.length; iValue++) {
								if (saValues[iValue] != null && saValues[iValue].equals(saCheckValues[iCheckValue])) {
									isHidden = true;
									break;
								}
							}
							if (isHidden) {
								break;
							}
						}
					}
					else {
						for (int iValue = 0; iValue < saValues.length; iValue++) {
							if (saValues[iValue] != null && saValues[iValue].equals(sCheckValue)) {
								isHidden = true;
								break;
							}
						}
					}
					
				}
				
				if (isHidden) {
					break;
				}
			}
			m_isHidden = isHidden;
		}
	}
	
	/**
	 * Returns "" when the field is valid. The required check is skipped for hidden fields. Index
	 * validation runs only if there is no required-field error, so at most one message is
	 * returned.
	 */
	public String validate() {
		
		String sError = "";
		
		if (!m_isHidden && StringUtils.isEmpty(getValueDisplay())) {
			if (isRequired()) {
				// For a prompt Name, the message reads: "Name" is a required field.
				sError = "\"" + getPrompt() + "\" is a required field.";
			}
		}
		
		if (StringUtils.isEmpty(sError) && m_validationIndexField != null) {
			sError = m_validationIndexField.validateForCurrentIndex(this);
		}
		
		return sError;
	}
	
	
	public void launchForm() {}
	
	public void exitForm() {}
	
	public void addChildField(AirMobilityField field) {
		
		m_childFields.addElement(field);
	}
	
	public void addChildGroup(AirMobilityFieldGroup group) {
		
		m_childGroups.addElement(group);
	}
	
	protected void updateChildren() {
		
		AirMobilityField field;
		// Child fields are updated before child groups, each in the order it was added.
		for (int iChildField = 0; iChildField < m_childFields.size(); iChildField++) {
			field = (AirMobilityField) m_childFields.elementAt(iChildField);
			field.updateForParent();
		}
		AirMobilityFieldGroup group;
		for (int iChildGroup = 0; iChildGroup < m_childGroups.size(); iChildGroup++) {
			group = (AirMobilityFieldGroup) m_childGroups.elementAt(iChildGroup);
			group.updateForParent();
		}
	}
	
	public void updateForParent() {}
	
	public void rsItemAdded(RepeatingSequence repeatingSequence, RepeatingSequenceItem item) {}
	
	public void rsItemEdited(RepeatingSequence repeatingSequence, RepeatingSequenceItem item, String sReferenceId) {}
	
	public void rsItemDeleted(RepeatingSequence repeatingSequence, RepeatingSequenceItem item, String sReferenceId) {}
	
	public String rsValidateForType(RepeatingSequence repeatingSequence) {
		
		// The empty string means no error, matching the convention used by validate.
		return "";
	}
	
	// accessors
	
	public long getId() {
		return m_iId;
	}
	
	public void setId(long id) {
		m_iId = id;
	}
	
	public boolean isRequired() {
		return m_isRequired;
	}
	
	public void setRequired(boolean isRequired) {
		m_isRequired = isRequired;
	}
	
	public String getPrompt() {
		return m_sPrompt;
	}
	
	public void setPrompt(String prompt) {
		m_sPrompt = prompt;
	}
	
	public AirMobilityForm getForm() {
		return m_form;
	}
	
	public void setForm(AirMobilityForm form) {
		m_form = form;
	}
	
	public String getDefaultValue() {
		return m_sDefaultValue;
	}
	
	public void setDefaultValue(String defaultValue) {
		m_sDefaultValue = defaultValue;
	}
	
	public AirMobilityFieldGroup getGroup() {
		return m_group;
	}
	
	public void setGroup(AirMobilityFieldGroup group) {
		m_group = group;
	}
	
	public long getTemplateId() {
		return m_iTemplateId;
	}
	
	public void setTemplateId(long templateId) {
		m_iTemplateId = templateId;
	}

	/**
	 * Returns the live table, so changes made by callers affect getAttribute.
	 */
	public Hashtable getAttributes() {
		return m_attributes;
	}
	
	public void setAttributes(Hashtable attributes) {
		m_attributes = attributes;
	}
	
	public boolean isStacked() {
		return m_isStacked;
	}

	public void setStacked(boolean isStacked) {
		m_isStacked = isStacked;
	}
	
	public boolean isHidden() {
		return m_isHidden;
	}
	
	public void setHidden(boolean isHidden) {
		m_isHidden = isHidden;
	}
	
	public AirMobilityField getParentField() {
		return m_parentField;
	}
	
	public void setParentField(AirMobilityField parentField) {
		m_parentField = parentField;
	}
	
	/**
	 * Returns the live vector created in the constructor.
	 */
	public Vector getAdditionalAttributes() {
		return m_additionalAttributes;
	}
	
	public boolean isMasterList() {
		return m_isMasterList;
	}
	
	public void setMasterList(boolean isMasterList) {
		m_isMasterList = isMasterList;
	}
	
	public boolean isXmlFormattedValue() {
		return m_xmlFormattedValue;
	}

	public void setXmlFormattedValue(boolean xmlFormattedValue) {
		m_xmlFormattedValue = xmlFormattedValue;
	}
	
	public long getValidationIndexFieldId() {
		return m_iValidationIndexFieldId;
	}
	
	public void setValidationIndexFieldId(long validationIndexFieldId) {
		m_iValidationIndexFieldId = validationIndexFieldId;
	}
	
	public long getValidationIndexAppId() {
		return m_iValidationIndexAppId;
	}
	
	public void setValidationIndexAppId(long validationIndexAppId) {
		m_iValidationIndexAppId = validationIndexAppId;
	}
	
	public IndexedListAirMobilityField getValidationIndexField() {
		return m_validationIndexField;
	}
	
	public void setValidationIndexField(IndexedListAirMobilityField validationIndexField) {
		m_validationIndexField = validationIndexField;
	}
	
	public boolean isFirstDisplay() {
		return m_isFirstDisplay;
	}
	
	/**
	 * Elements follow the String[3] shape read by checkForHide.
	 */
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
	
	public String getDefaultType() {
		return m_sDefaultType;
	}
	
	public void setDefaultType(String defaultType) {
		m_sDefaultType = defaultType;
	}
	
	public RepeatingSequence getRepeatingSequence() {
		return m_repeatingSequence;
	}
	
	public void setRepeatingSequence(RepeatingSequence repeatingSequence) {
		m_repeatingSequence = repeatingSequence;
	}
	
	public int getClearLevel() {
		return m_iClearLevel;
	}
	
	public void setClearLevel(int clearLevel) {
		m_iClearLevel = clearLevel;
	}
	
	public String getCurrentMasterListKey() {
		return m_sCurrentMasterListKey;
	}
	
	/**
	 * A non-empty key is written as the masterListKey attribute in getFieldValueXmlNode.
	 */
	public void setCurrentMasterListKey(String currentMasterListKey) {
		m_sCurrentMasterListKey = currentMasterListKey;
	}
 }
