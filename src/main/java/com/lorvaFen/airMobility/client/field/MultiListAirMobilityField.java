/*
 * Holds the multiple-selection behaviour shared by checkbox-style list fields: a ListFieldDataSet
 * supplies the items, subclasses keep the check states through setItemChecked, isItemChecked and
 * clearSelections, and updateValue folds the checked items into two ';'-joined strings.
 * m_sDisplayValue holds the shown text and m_sListItemIds the ids of indexed items; these cached
 * strings, not the checks themselves, feed getValueDisplay and the submitted Value node, and both
 * setValue overloads end in updateValue to keep them current. Choice sets are switched by key
 * through updateChoices, with the permanent choices put at the top of each new key's set once.
 * enterField applies conditional mandatory values before the superclass entry runs.
 */
package com.lorvaFen.airMobility.client.field;

import com.lorvaFen.airMobility.client.form.RepeatingSequence;
import com.lorvaFen.airMobility.client.form.RepeatingSequenceItem;
import com.lorvaFen.airMobility.client.list.IndexedListItem;
import com.lorvaFen.airMobility.client.list.KeyedList;
import com.lorvaFen.airMobility.client.list.ListFieldDataSet;
import com.lorvaFen.airMobility.client.list.ListItem;
import com.lorvaFen.airMobility.client.list.MultiList;
import com.lorvaFen.airMobility.client.utils.StringUtils;
import com.lorvaFen.airMobility.client.utils.XMLUtils;

import java.util.Hashtable;
import java.util.Vector;

public abstract class MultiListAirMobilityField extends AirMobilityField
		implements KeyedList, MultiList {
	protected ListFieldDataSet m_dataSet;
	/**
	 * Checked items' trimmed texts joined by ';', rebuilt by updateValue.
	 */
	protected String m_sDisplayValue;
	/**
	 * Values of checked indexed items joined by ';'; empty when only plain items are checked.
	 */
	protected String m_sListItemIds;
	protected boolean m_isEitherOr;
	protected int m_iEitherOrItem;
	protected boolean m_allowAdd;
	/**
	 * Each element is a String array: the value to add, then an optional 'templateId_fieldId'
	 * field reference and a '|'-separated list of values that field must show.
	 */
	protected Vector m_mandatoryValuesList;
	/**
	 * Records with "yes" each choice-set key that has already received the permanent choices, so
	 * they are inserted once per key.
	 */
	protected Hashtable m_permChoicesAddedTable = new Hashtable();
	/**
	 * Permanent choice texts in the order added; selectChoiceSet puts them at the top of a newly
	 * chosen set.
	 */
	protected Vector m_permChoices = new Vector();

	public MultiListAirMobilityField(long iTemplateId, long iId,
			String sPrompt, boolean isRequired, String sDefaultValue) {
		super(iTemplateId, iId, sPrompt, isRequired);
		setDefaultValue(sDefaultValue);
	}

	/**
	 * setRepeatingSequence()
	 * 
	 * @param RepeatingSequence
	 *            repeatingSequence
	 */
	public void setRepeatingSequence(RepeatingSequence repeatingSequence) {
		super.setRepeatingSequence(repeatingSequence);
	}

	/**
	 * rsItemAdded()
	 * 
	 * @param RepeatingSequence
	 *            repeatingSequence
	 * @param RepeatingSequenceItem
	 *            item
	 */
	public void rsItemAdded(RepeatingSequence repeatingSequence,
			RepeatingSequenceItem item) {
		super.rsItemAdded(repeatingSequence, item);
		String sNewItem = null;
		String sEmailFormat = getAttribute("emailFormat");
		if (sEmailFormat != null
				&& sEmailFormat.trim().equalsIgnoreCase("true")) {
			// In email format the first two fields of the sequence's first group are read as name
			// and address, giving 'Name <address>' or just the address; with no address nothing is
			// added.
			String sName = repeatingSequence.getGroup(0).getField(0)
					.getValueDisplay();
			String sEmail = repeatingSequence.getGroup(0).getField(1)
					.getValueDisplay();
			if (!StringUtils.isEmpty(sEmail)) {
				if (!StringUtils.isEmpty(sName)) {
					sNewItem = sName.trim() + " <" + sEmail.trim() + ">";
				} else {
					sNewItem = sEmail.trim();
				}
			}
		} else {
			sNewItem = repeatingSequence
					.getNewItemDisplay(getAttribute("repeatingSequenceValueMask"));
		}
		if (!StringUtils.isEmpty(sNewItem)) {
			// The values of the checked items are read before the list is rebuilt, because
			// populateList may reset the checks. The old selection plus the new item is then
			// reapplied, matched by item values as setValue does.
			String sFieldValue = "";
			// For example, with items A, B and C and A and C checked, a new item D is reapplied as
			// 'A;C;D'.
			for (int iItem = 0; iItem < m_dataSet.size(); iItem++) {
				if (isItemChecked(iItem)) {
					sFieldValue += m_dataSet.getListItem(iItem).getValue() + ";";
				}
			}
			addItemToList(sNewItem);
			sFieldValue += sNewItem;
			populateList();
			setValue(sFieldValue);
		}
	}

	/**
	 * getSubmissionDisplay()
	 * 
	 * @return String
	 */
	public String getSubmissionDisplay() {
		// The ';'-joined text of the checked items, trimmed.
		return m_sDisplayValue == null ? "" : m_sDisplayValue.trim();
	}

	/**
	 * getSubmissionValueNode()
	 * 
	 * @return String
	 */
	public String getSubmissionValueNode() {
		// The listItemIds attribute is written even when empty, so no selection gives <Value
		// listItemIds=""></Value>.
		StringBuffer sbNode = new StringBuffer("<Value listItemIds=\"");
		sbNode.append(StringUtils.isEmpty(m_sListItemIds) ? "" : m_sListItemIds);
		sbNode.append("\">");
		if (!StringUtils.isEmpty(m_sDisplayValue)) {
			sbNode.append(XMLUtils.formatXmlString(m_sDisplayValue.trim()));
		}
		sbNode.append("</Value>");
		return sbNode.toString();
	}

	/**
	 * updateForChangedData()
	 * 
	 */
	public void updateForChangedData() {
		super.updateForChangedData();
		// Unlike the single-selection field, the choice set is not re-queried here; that happens
		// on entering the field.
		if (m_dataSet != null) {
			if (m_dataSet.updateMatchValues(m_form)) {
				m_dataSet.refreshFilters();
				populateList();
			}
		}
	}

	protected void updateValue() {
		StringBuffer sbDisplayValue = new StringBuffer();
		StringBuffer sbListItemIds = new StringBuffer();
		if (m_dataSet != null) {
			// Indexed items add display text to the shown value and their non-empty value to the
			// ids, plain items only their value; for example checked indexed items ('7','Red') and
			// ('9','Blue') give 'Red;Blue' and '7;9'.
			for (int iChoice = 0; iChoice < m_dataSet.size(); iChoice++) {
				if (isItemChecked(iChoice)) {
					ListItem listItem = m_dataSet.getListItem(iChoice);
					if (listItem instanceof IndexedListItem) {
						sbDisplayValue.append(listItem.getDisplayText().trim());
						sbDisplayValue.append(";");
						String sListItemId = listItem.getValue();
						if (!StringUtils.isEmpty(sListItemId)) {
							sbListItemIds.append(sListItemId);
							sbListItemIds.append(";");
						}
					} else {
						sbDisplayValue.append(listItem.getValue().trim());
						sbDisplayValue.append(";");
					}
				}
			}
		}
		String sDisplayValue = sbDisplayValue.toString();
		// Drops the trailing separator; with nothing checked both strings end up empty.
		if (sDisplayValue.endsWith(";")) {
			sDisplayValue = sDisplayValue.substring(0,
					sDisplayValue.length() - 1);
		}
		String sListItemIds = sbListItemIds.toString();
		if (sListItemIds.endsWith(";")) {
			sListItemIds = sListItemIds.substring(0, sListItemIds.length() - 1);
		}
		m_sDisplayValue = sDisplayValue;
		m_sListItemIds = sListItemIds;
	}

	/**
	 * Splits on ';' into a Vector of strings; null or empty input gives an empty Vector.
	 */
	protected Vector getValueList(String sList) {
		Vector list = new Vector();
		if (!StringUtils.isEmpty(sList)) {
			String[] saList = StringUtils.split(sList, ';');
			for (int iItem = 0; iItem < saList.length; iItem++) {
				list.addElement(saList[iItem]);
			}
		}
		return list;
	}

	/**
	 * setValue()
	 * 
	 * @param String
	 *            sValue
	 */
	public void setValue(String sValue) {
		if (m_dataSet != null) {
			// Clears first so unlisted items end unchecked; with no data set the cached strings
			// keep their old contents.
			clearSelections();
			if (!StringUtils.isEmpty(sValue)) {
				Vector list = getValueList(sValue);
				for (int iItem = 0; iItem < m_dataSet.size(); iItem++) {
					// Matching is against item values, which getValueDisplay returns: the ids of
					// indexed items are their values.
					setItemChecked(iItem, list.contains(m_dataSet
							.getListItem(iItem).getValue()));
				}
			}
			updateValue();
		}
	}

	/**
	 * Each item is checked when its index appears anywhere in the array; indices outside the data
	 * set are ignored.
	 */
	public void setValue(int[] iaListIndex) {
		if (m_dataSet != null) {
			clearSelections();
			for (int iItem = 0; iItem < m_dataSet.size(); iItem++) {
				boolean isSelected = false;
				for (int iIndex = 0; iIndex < iaListIndex.length; iIndex++) {
					if (iaListIndex[iIndex] == iItem) {
						isSelected = true;
						break;
					}
				}
				setItemChecked(iItem, isSelected);
			}
			updateValue();
		}
	}

	/**
	 * addValue()
	 * 
	 * @param String
	 *            sValue
	 */
	public abstract void addValue(String sValue);

	/**
	 * getValueDisplay()
	 * 
	 * @return String
	 */
	public String getValueDisplay() {
		// This returns the ids, not the display text; plain choices have no ids, so their values.
		return StringUtils.isEmpty(m_sListItemIds) ? (m_sDisplayValue == null ? "" : m_sDisplayValue) : m_sListItemIds;
	}

	/**
	 * isValueSelected()
	 * 
	 * @param String
	 *            sValue
	 * @return boolean
	 */
	public boolean isValueSelected(String sValue) {
		// Only the first item with that value is examined; an empty value, a missing data set or
		// no matching item gives false.
		boolean isSelected = false;
		if (m_dataSet != null) {
			if (!StringUtils.isEmpty(sValue)) {
				for (int iChoice = 0; iChoice < m_dataSet.size(); iChoice++) {
					ListItem listItem = m_dataSet.getListItem(iChoice);
					if (listItem.getValue().equals(sValue)) {
						isSelected = isItemChecked(iChoice);
						break;
					}
				}
			}
		}
		return isSelected;
	}

	/**
	 * setValueToDefault()
	 * 
	 */
	public void setValueToDefault() {
		// All flagged items are checked together; when none is flagged the current checks stay as
		// they are, unlike the single-selection field, which falls back to the first item.
		if (m_sDefaultType.equals("specificValue")) {
			if (m_dataSet != null) {
				Vector indexList = new Vector();
				for (int iItem = 0; iItem < m_dataSet.size(); iItem++) {
					ListItem listItem = m_dataSet.getListItem(iItem);
					if (listItem.isDefault()) {
						indexList.addElement(new Integer(iItem));
					}
				}
				if (!indexList.isEmpty()) {
					int[] iaListIndex = new int[indexList.size()];
					for (int iIndex = 0; iIndex < indexList.size(); iIndex++) {
						iaListIndex[iIndex] = ((Integer) indexList
								.elementAt(iIndex)).intValue();
					}
					setValue(iaListIndex);
				}
			}
		} else {
			super.setValueToDefault();
		}
	}

	public abstract void clearSelections();

	public abstract void setItemChecked(int iItem, boolean isChecked);

	public abstract boolean isItemChecked(int iItem);

	/**
	 * launchForm()
	 * 
	 */
	public void launchForm() {
		super.launchForm();
		m_dataSet.updateMatchValues(m_form);
		m_dataSet.refreshFilters();
		populateList();
	}

	/**
	 * selectChoiceSet()
	 * 
	 * @param String
	 *            sKey
	 */
	public void selectChoiceSet(String sKey) {
		// Unlike the single-selection field, the filters are not refreshed before this rebuild.
		if (m_dataSet.setCurrentKey(m_form.getApplication(), sKey)) {
			boolean addPermChoices = false;
			if (m_permChoices != null && !m_permChoices.isEmpty()) {
				String sAdded = (String) m_permChoicesAddedTable.get(sKey);
				if (sAdded == null) {
					addPermChoices = true;
				} else {
					addPermChoices = false;
				}
			}
			if (addPermChoices) {
				// Inserting from last to first at index 0 keeps the added order at the top; for
				// example permanent choices X, Y put into [A, B] give [X, Y, A, B].
				for (int iChoice = m_permChoices.size() - 1; iChoice >= 0; iChoice--) {
					m_dataSet.addListItemAt(m_form.getApplication()
							.getClientFactory().createListItem(
									(String) m_permChoices.elementAt(iChoice)),
							0);
				}
				m_permChoicesAddedTable.put(sKey, "yes");
			}
			populateList();
		}
	}

	/**
	 * addItemToList()
	 * 
	 * @param String
	 *            sValue
	 */
	public void addItemToList(String sValue) {
		m_dataSet.addListItem(m_form.getApplication().getClientFactory()
				.createListItem(sValue));
	}

	/**
	 * updateChoices()
	 * 
	 */
	public void updateChoices() {
		String sSetOnValue = getAttribute("selectOnValue");
		if (!StringUtils.isEmpty(sSetOnValue)) {
			String sKey = m_form.queryValue(sSetOnValue);
			if (!StringUtils.isEmpty(sKey)) {
				selectChoiceSet(sKey);
			}
		}
	}

	/**
	 * enterField()
	 * 
	 */
	public void enterField() {
		// The choice set is re-queried on each entry, before the mandatory values are applied.
		updateChoices();
		if (m_mandatoryValuesList != null && !m_mandatoryValuesList.isEmpty()) {
			for (int iMandatory = 0; iMandatory < m_mandatoryValuesList.size(); iMandatory++) {
				String[] saMandatory = (String[]) m_mandatoryValuesList
						.elementAt(iMandatory);
				boolean isActive = true;
				// An entry with both a field reference and check values is active only when that
				// field's getValueDisplay equals one of the values; for example
				// ["Urgent","3_7","Yes|High"] with field 3_7 showing "High" adds "Urgent". An
				// entry missing either part is always active.
				if (!StringUtils.isEmpty(saMandatory[1])
						&& !StringUtils.isEmpty(saMandatory[2])) {
					isActive = false;
					AirMobilityField fieldToCheck = null;
					long iTemplateId = -1;
					long iFieldId = -1;
					String[] saIds = StringUtils.split(saMandatory[1], '_');
					// A reference that fails to parse leaves the ids at -1, and any id not above
					// zero skips the lookup, so the entry stays inactive.
					try {
						iTemplateId = Long.parseLong(saIds[0]);
						iFieldId = Long.parseLong(saIds[1]);
					} catch (Exception e) {
					}
					if (iTemplateId > 0 && iFieldId > 0) {
						fieldToCheck = m_form.getFieldByIds(iTemplateId,
								iFieldId);
					}
					if (fieldToCheck != null) {
						String[] saCheckValues = StringUtils.split(
								saMandatory[2], '|');
						String sCheckFieldValue = fieldToCheck
								.getValueDisplay();
						if (!StringUtils.isEmpty(sCheckFieldValue)) {
							for (int iValue = 0; iValue < saCheckValues.length; iValue++) {
								if (sCheckFieldValue
										.equals(saCheckValues[iValue])) {
									isActive = true;
									break;
								}
							}
						}
					}
				}
				if (isActive) {
					addValue(saMandatory[0]);
				}
			}
		}

		// The superclass entry runs only after the mandatory values have been added.
		super.enterField();
	}

	/**
	 * getAdditionalActions() returns a Vector of additional actions
	 * 
	 * @return Vector
	 */
	public Vector getAdditionalActions() {
		Vector actionList = null;
		// Returns null rather than an empty Vector when adding is off.
		if (m_allowAdd) {
			actionList = new Vector();
			String sAddCommand = getAttribute("addCommand");
			if (StringUtils.isEmpty(sAddCommand)) {
				sAddCommand = "Add New Item";
			}
			String[] saAction = { "addNew", sAddCommand, null };
			actionList.addElement(saAction);
		}
		return actionList;
	}

	/**
	 * performAction()
	 * 
	 * @param String[] saAction
	 */
	public void performAction(String[] saAction) {
		if (saAction != null && saAction[0] != null) {
			if (saAction[0].equals("addNew")) {
				if (m_repeatingSequence != null) {
					m_repeatingSequence.prepareAdd();
					m_repeatingSequence.show();
				}
			}
		}
	}

	/**
	 * addPermanentChoice()
	 * 
	 * @param String
	 *            sChoice
	 */
	public void addPermanentChoice(String sChoice) {
		// A choice added here only appears in choice sets selected afterwards for keys not yet
		// recorded in m_permChoicesAddedTable.
		m_permChoices.addElement(sChoice);
	}

	/**
	 * initialize()
	 * 
	 */
	public void initialize() {
		super.initialize();
	}

	/**
	 * populateList()
	 * 
	 */
	public abstract void populateList();

	/**
	 * isEmpty()
	 * 
	 * @return boolean
	 */
	public boolean isEmpty() {
		// A field with no data set counts as empty.
		return m_dataSet == null || m_dataSet.isEmpty();
	}

	/**
	 * @return Returns the dataSet.
	 */
	public ListFieldDataSet getDataSet() {
		return m_dataSet;
	}

	/**
	 * @param dataSet
	 *            The dataSet to set.
	 */
	public void setDataSet(ListFieldDataSet dataSet) {
		m_dataSet = dataSet;
	}

	/**
	 * @return Returns the isEitherOr.
	 */
	public boolean isEitherOr() {
		return m_isEitherOr;
	}

	/**
	 * @param isEitherOr
	 *            The isEitherOr to set.
	 */
	public void setEitherOr(boolean isEitherOr) {
		m_isEitherOr = isEitherOr;
	}

	/**
	 * @return Returns the eitherOrItem.
	 */
	public int getEitherOrItem() {
		return m_iEitherOrItem;
	}

	/**
	 * @param eitherOrItem
	 *            The eitherOrItem to set.
	 */
	public void setEitherOrItem(int eitherOrItem) {
		m_iEitherOrItem = eitherOrItem;
	}

	/**
	 * @return Returns the allowAdd.
	 */
	public boolean isAllowAdd() {
		return m_allowAdd;
	}

	/**
	 * @param allowAdd
	 *            The allowAdd to set.
	 */
	public void setAllowAdd(boolean allowAdd) {
		m_allowAdd = allowAdd;
	}

	/**
	 * @return Returns the mandatoryValuesList.
	 */
	public Vector getMandatoryValuesList() {
		return m_mandatoryValuesList;
	}

	/**
	 * @param mandatoryValuesList
	 *            The mandatoryValuesList to set.
	 */
	public void setMandatoryValuesList(Vector mandatoryValuesList) {
		m_mandatoryValuesList = mandatoryValuesList;
	}
}
