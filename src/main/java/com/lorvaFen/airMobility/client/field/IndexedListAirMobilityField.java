/*
 * An abstract single-choice list field whose options come from a ListFieldDataSet. It holds the
 * selection both as the string m_sValue and as an index that subclasses store through
 * getCurrentIndexValue and setCurrentIndexValue. initialize reads attributes that set whittle
 * mode, listen to another field through selectOnValue, or register for handleNext so that leaving
 * the group can reload the form. setValue matches a value against the items, falls back to the
 * first item, and on a change tells keyed-list listeners and the form's master-list key.
 * Subclasses supply drawing, reloading and the store of whittled values.
 */
package com.lorvaFen.airMobility.client.field;

import com.lorvaFen.airMobility.client.ValidationRequirement;
import com.lorvaFen.airMobility.client.form.AirMobilityForm;
import com.lorvaFen.airMobility.client.form.FormCommandListener;
import com.lorvaFen.airMobility.client.list.KeyedIndexedList;
import com.lorvaFen.airMobility.client.list.KeyedList;
import com.lorvaFen.airMobility.client.list.ListFieldDataSet;
import com.lorvaFen.airMobility.client.list.ListItem;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

public abstract class IndexedListAirMobilityField extends AirMobilityField implements KeyedIndexedList, FormCommandListener {
	/**
	 * May be null until setDataSet is called, so isEmpty, setValue, getType and
	 * removeWhittledValues check it first.
	 */
	protected ListFieldDataSet m_dataSet;
	/**
	 * Value of the selected item; getValueDisplay turns null into "".
	 */
	protected String m_sValue;
	protected boolean m_hasAdditionalInfo = false;
	/**
	 * Value that was current when the last reload was sent; handleNext compares against it to skip
	 * duplicate reloads.
	 */
	protected String m_sLastReloadValue;
	protected boolean m_isWhittleMode = false;

	public IndexedListAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired, String sDefaultValue) {
		super(iTemplateId, iId, sPrompt, isRequired);
		setDefaultValue(sDefaultValue);
	}

	public boolean isEmpty() {
		return m_dataSet == null || m_dataSet.isEmpty();
	}

	public void handleChange() {
		// Handle clear fields on change:
		String sClearFieldsOnChange = getAttribute("clearFieldsOnChange");
		// Only the exact string "true" turns clearing on; unlike whittleMode, this value is not
		// trimmed and case counts.
		if (sClearFieldsOnChange != null && sClearFieldsOnChange.equals("true")) {
			for (int iField = 0; iField < m_form.size(); iField++) {
				// Resets every other field whose clear level is strictly lower than this one's, so
				// with level 2, fields at levels 0 and 1 reset and fields at level 2 or above keep
				// their values.
				if (m_form.getField(iField) != this && m_form.getField(iField).getClearLevel() < getClearLevel()) {
					m_form.getField(iField).reset();
				}
			}
		}
	}

	public void setValueFromList() {
	}

	public void initialize() {
		super.initialize();
		String sWhittleMode = getAttribute("whittleMode");
		// Trimmed and case-insensitive, so " True " turns whittle mode on.
		m_isWhittleMode = sWhittleMode != null && sWhittleMode.trim().equalsIgnoreCase("true");
		// Must run after the flag is set, because removeWhittledValues does nothing unless whittle
		// mode is on and a data set exists.
		removeWhittledValues();

		String sSetOnValue = getAttribute("selectOnValue");
		if (!StringUtils.isEmpty(sSetOnValue)) {
			// The part after the first ';' is the key of the field to watch, so "x;origin" watches
			// the field keyed "origin"; updateChoices passes the whole string to
			// m_form.queryValue.
			String[] saQuery = StringUtils.split(sSetOnValue, ';');
			AirMobilityField checkField = m_form.getFieldByKey(saQuery[1]);
			if (checkField != null) {
				// If the watched field is also one of these list fields, its setValue calls
				// updateChoices here each time its value changes.
				checkField.addKeyedListListener(this);
			}
		}

		String sReloadFormOnChange = getAttribute("reloadFormOnChange");
		String sReloadFormUrl = getAttribute("reloadFormUrl");

		// Both the flag and a non-empty URL are needed before this field gets handleNext calls.
		if (sReloadFormOnChange != null && sReloadFormOnChange.toLowerCase().trim().equals("true") && !StringUtils.isEmpty(sReloadFormUrl)) {
			m_form.addOnNextListener(this);
		}
	}

	public void setValueToDefault() {
		super.setValueToDefault();
		// When the default leaves the display empty, the first item is chosen.
		if (StringUtils.isEmpty(getValueDisplay()) && m_dataSet != null && !m_dataSet.isEmpty()) {
			setValue(m_dataSet.getListItem(0).getValue());
		}
	}

	public void postInitialize() {
	}

	public boolean handleNext(AirMobilityForm form, AirMobilityFieldGroup currentGroup, AirMobilityFieldGroup nextGroup) {
		// Acts only when the form is moving on from this field's own group.
		if (currentGroup == getGroup()) {
			String sCurrentValue = getValueDisplay();
			// A null last value, as on the first pass, always reloads; an unchanged value reloads
			// only once.
			if (sCurrentValue == null || m_sLastReloadValue == null || !m_sLastReloadValue.equals(sCurrentValue)) {

				String sReloadFormOnChange = getAttribute("reloadFormOnChange");
				String sReloadFormUrl = getAttribute("reloadFormUrl");

				if (sReloadFormOnChange != null && sReloadFormOnChange.toLowerCase().trim().equals("true") && !StringUtils.isEmpty(sReloadFormUrl)) {
					String sFieldsToTransmit = getAttribute("fieldsToTransmitOnReload");
					String sUrl = sReloadFormUrl;
					// The URL gets applicationId (the form id), then each submission parameter as
					// a [name, value] pair, then the transmitted fields.
					sUrl = StringUtils.addURLParameter(sUrl, "applicationId", Long.toString(m_form.getId()));

					Vector parameterList = m_form.getApplication().getSubmissionParameters();
					for (int iParam = 0; iParam < parameterList.size(); iParam++) {
						String[] saParam = (String[]) parameterList.elementAt(iParam);
						sUrl = StringUtils.addURLParameter(sUrl, saParam[0], saParam[1]);
					}

					if (!StringUtils.isEmpty(sFieldsToTransmit)) {
						// A '|'-separated list of field keys; each field that exists and has a
						// non-empty value is sent under its key, and the rest are skipped.
						String[] saTransmit = StringUtils.split(sFieldsToTransmit, '|');
						for (int iField = 0; iField < saTransmit.length; iField++) {
							AirMobilityField field = m_form.getFieldByKey(saTransmit[iField]);
							if (field != null) {
								String sValue = field.getValueDisplay();
								if (!StringUtils.isEmpty(sValue)) {
									sUrl = StringUtils.addURLParameter(sUrl, saTransmit[iField], field.getValueDisplay());
								}
							}
						}
					}

					String sFieldsToPreserve = getAttribute("fieldsToPreserveOnReload");
					String sPreserve = null;
					if (!StringUtils.isEmpty(sFieldsToPreserve)) {
						// Builds "key;value|key;value" and trims the trailing '|', so fields a=1
						// and b=2 give "a;1|b;2"; if no field has a value, the result is "" rather
						// than null.
						StringBuffer sbPreserve = new StringBuffer();
						String[] saPreserve = StringUtils.split(sFieldsToPreserve, '|');
						for (int iField = 0; iField < saPreserve.length; iField++) {
							AirMobilityField field = m_form.getFieldByKey(saPreserve[iField]);
							if (field != null) {
								String sValue = field.getValueDisplay();
								if (!StringUtils.isEmpty(sValue)) {
									sbPreserve.append(saPreserve[iField]);
									sbPreserve.append(';');
									sbPreserve.append(sValue);
									sbPreserve.append('|');
								}
							}
						}
						sPreserve = sbPreserve.toString();
						if (sPreserve.length() > 0) {
							sPreserve = sPreserve.substring(0, sPreserve.length() - 1);
						}
					}

					reloadForm(sUrl, sPreserve, getAttribute("groupToDisplayOnReload"));

					// Stored only after reloadForm returns; the method returns true only when a
					// reload was sent.
					m_sLastReloadValue = sCurrentValue;
					return true;
				}
			}

			return false;
		}

		return false;
	}

	public void updateChoices() {
		String sSetOnValue = getAttribute("selectOnValue");
		if (!StringUtils.isEmpty(sSetOnValue)) {
			// An empty query result leaves the current choice set unchanged.
			String sKey = m_form.queryValue(sSetOnValue);
			if (!StringUtils.isEmpty(sKey)) {
				selectChoiceSet(sKey);
			}
		}
	}

	public void selectChoiceSet(String sKey) {
		// Only when setCurrentKey reports true does the hook run, and it runs before populateList
		// so a subclass can adjust state before the list is redrawn.
		if (m_dataSet.setCurrentKey(m_form.getApplication(), sKey)) {
			afterSelectChoiceSet();
			populateList();
		}
	}
	
	public void afterSelectChoiceSet() {
	}

	/**
	 * Returns null, not an empty Vector, when no command applies. Commands whose key (entry 1)
	 * equals the current key are left out; each action is {"selectChoiceSet", entry 0, key}, and
	 * performAction reads the key from index 2.
	 */
	public java.util.Vector getAdditionalActions() {
		Vector actionList = null;
		if (m_dataSet != null && m_dataSet.getCommandList() != null) {
			for (int iCommand = 0; iCommand < m_dataSet.getCommandList().size(); iCommand++) {
				String[] saCommand = (String[]) m_dataSet.getCommandList().elementAt(iCommand);
				if (m_dataSet.getCurrentKey() == null || !m_dataSet.getCurrentKey().equals(saCommand[1])) {
					if (actionList == null) {
						actionList = new Vector();
					}
					actionList.addElement(new String[] { "selectChoiceSet", saCommand[0], saCommand[1] });
				}
			}
		}
		return actionList;
	}

	public void performAction(String[] saAction) {
		// Other action names are ignored.
		if (saAction[0].equals("selectChoiceSet")) {
			selectChoiceSet(saAction[2]);
			m_form.refreshGroupDisplay();
		}
	}

	public void afterSubmission() {
		super.afterSubmission();
		// Records the submitted value and removes the item at the current index, which assumes
		// that index still points at the submitted value.
		if (m_isWhittleMode) {
			String sValue = getValueDisplay();
			if (!StringUtils.isEmpty(sValue)) {
				addToWhittleValueList(sValue);
				int iIndex = getCurrentIndexValue();
				m_dataSet.removeListItem(iIndex);
				populateList();
			}
		}
	}
	
	public synchronized void removeWhittledValues() {
		if (m_isWhittleMode && m_dataSet != null) {
			Vector valueList = getWhittledValueList();
			m_dataSet.removeValues(valueList);
		}
	}

	public String getValueDisplay() {
		return m_sValue == null ? "" : m_sValue;
	}

	/**
	 * Builds the key as formId_templateId_fieldId, for example 7_3_12, then picks the requirement
	 * for this list's current value. Returns "" when no table or requirement matches, otherwise
	 * the result of validate.
	 */
	public String validateForCurrentIndex(AirMobilityField field) {
		String sError = "";
		String sFieldKey = Long.toString(field.getForm().getId()) + '_' + Long.toString(field.getTemplateId()) + '_' + Long.toString(field.getId());

		Hashtable validationIndexTable = m_dataSet.getValidationIndexTable();
		if (validationIndexTable != null) {
			Hashtable fieldValidationTable = (Hashtable) validationIndexTable.get(sFieldKey);
			if (fieldValidationTable != null) {
				ValidationRequirement vr = (ValidationRequirement) fieldValidationTable.get(getValueDisplay());
				if (vr != null) {
					sError = vr.validate(field.getValueDisplay());
				}
			}
		}

		return sError;
	}

	public String getType() {
		String sType = "";
		if (m_dataSet != null) {
			int iIndex = getCurrentIndexValue();
			// Gives "" for no data set, an out-of-range index, or an item with an empty type.
			if (iIndex >= 0 && m_dataSet.size() > iIndex) {
				sType = m_dataSet.getListItem(iIndex).getType();
				if (StringUtils.isEmpty(sType)) {
					sType = "";
				}
			}
		}
		return sType;
	}

	public String getSubmissionDisplay() {
		String sValue = "";
		int iIndex = getCurrentIndexValue();
		// Display text of the selected item, or "" when the index is out of range.
		if (iIndex >= 0 && m_dataSet.size() > iIndex) {
			sValue = m_dataSet.getListItem(iIndex).getDisplayText();
		}
		return sValue;
	}

	public void setValue(String sValue) {

		boolean foundValue = false;

		if (!StringUtils.isEmpty(sValue) && !(m_dataSet == null)) {
			if (!StringUtils.isEmpty(sValue) && m_dataSet != null) {
				// Selects the first item whose value matches.
				for (int iIndex = 0; iIndex < m_dataSet.size(); iIndex++) {
					ListItem listItem = m_dataSet.getListItem(iIndex);
					if (listItem.getValue() != null && listItem.getValue().equals(sValue)) {
						foundValue = true;
						setCurrentIndexValue(iIndex);
						break;
					}
				}
			}
		}

		// An unknown or empty value falls back to item 0 and takes its value, so with items [A,
		// B], setValue("Z") selects A. When there are no items, the passed value is kept as it is.
		if (!foundValue && m_dataSet != null && !m_dataSet.isEmpty()) {
			setCurrentIndexValue(0);
			sValue = m_dataSet.getListItem(0).getValue();
		}

		// Listeners and the master-list key are updated only when the value actually changes,
		// which avoids repeated cascades. Clearing other fields (handleChange) is left to the
		// user's choice, so a value set by a default, a restore or a reload clears nothing.
		if (!StringUtils.areEqual(sValue, m_sValue)) {
			m_sValue = sValue;

			for (int iListener = 0; iListener < m_keyedListListenerList.size(); iListener++) {
				KeyedList keyedList = (KeyedList) m_keyedListListenerList.elementAt(iListener);
				keyedList.updateChoices();
			}

			if (isMasterList()) {
				m_form.setCurrentMasterListKey(sValue, this);
			}
		}
	}

	public void launchForm() {
		super.launchForm();
		populateList();
	}

	/**
	 * May be negative; callers here check that it is at least 0 before indexing.
	 */
	public abstract int getCurrentIndexValue();

	public abstract void setCurrentIndexValue(int iIndex);

	public abstract void showAdditionalInfo();

	public abstract void populateList();

	public abstract void addToWhittleValueList(String sValue);
	
	/**
	 * sPreserve is null or a "key;value|…" string, and sGroupName may be null.
	 */
	public abstract void reloadForm(String sUrl, String sPreserve, String sGroupName);
	
	/**
	 * The returned Vector goes straight to m_dataSet.removeValues.
	 */
	public abstract Vector getWhittledValueList();

	public boolean hasAdditionalInfo() {
		return m_hasAdditionalInfo;
	}

	public void setHasAdditionalInfo(boolean hasAdditionalInfo) {
		this.m_hasAdditionalInfo = hasAdditionalInfo;
	}

	public ListFieldDataSet getDataSet() {
		return m_dataSet;
	}

	public void setDataSet(ListFieldDataSet dataSet) {
		// Does not call populateList or removeWhittledValues itself.
		this.m_dataSet = dataSet;
	}

	public String getLastReloadValue() {
		return m_sLastReloadValue;
	}

	/**
	 * Changing this value changes whether the next handleNext sees the current value as already
	 * reloaded.
	 */
	public void setLastReloadValue(String lastReloadValue) {
		this.m_sLastReloadValue = lastReloadValue;
	}

	public boolean isWhittleMode() {
		return m_isWhittleMode;
	}
}
