/*
 * A multi-choice list field whose choices come from a ListFieldDataSet that can switch between
 * keyed sets. updateChoices, which runs each time the field is entered, turns the selectOnValue
 * attribute into a key. selectChoiceSet then switches to that set, puts the permanent choices at
 * the top once per key, applies whittling again and repopulates. In whittle mode, afterSubmission
 * records each submitted value and removes it from the list. Settings such as either-or, allowAdd,
 * mandatory values and last index are only stored here.
 */
package com.lorvaFen.airMobility.client.field;

import com.lorvaFen.airMobility.client.list.KeyedIndexedList;
import com.lorvaFen.airMobility.client.list.ListFieldDataSet;
import com.lorvaFen.airMobility.client.list.MultiList;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Multi-choice list field whose value display holds several values separated by ';'.
 */
public abstract class IndexedMultiListAirMobilityField extends AirMobilityField implements KeyedIndexedList, MultiList {
	protected ListFieldDataSet m_dataSet;
	protected boolean m_hasAdditionalInfo = false;
	/**
	 * Keys of choice sets that have already received the permanent choices, each mapped to "yes",
	 * so reselecting a set does not add them twice.
	 */
	protected Hashtable m_permChoicesAddedTable = new Hashtable();
	/**
	 * Arrays whose first two entries are passed to createIndexedListItem.
	 */
	protected Vector m_permChoices = new Vector();
	protected boolean m_isWhittleMode = false;
	protected boolean m_allowAdd;
	protected Vector m_mandatoryValuesList;
	protected int m_iLastIndex;
	protected int m_iEitherOrItem;
	protected boolean m_isEitherOr;
	protected String m_sDefaultSetKey;
	
	public IndexedMultiListAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired, String sDefaultValue) {
		super(iTemplateId, iId, sPrompt, isRequired);
	}

	public boolean isEmpty() {
		return m_dataSet == null || m_dataSet.isEmpty();
	}
	
	public void enterField() {
		// Runs on every entry, so the choice set follows the current value of the watched field.
		super.enterField();
		updateChoices();
	}

	public void updateChoices() {
		String sSetOnValue = getAttribute("selectOnValue");
		if (!StringUtils.isEmpty(sSetOnValue)) {
			String sKey = m_form.queryValue(sSetOnValue);
			if (!StringUtils.isEmpty(sKey)) {
				selectChoiceSet(sKey);
			}
		}
	}


	public void setValueFromList() {
	}

	public void selectChoiceSet(String sKey) {
		if (m_dataSet.setCurrentKey(m_form.getApplication(), sKey)) {
			boolean addPermChoices = false;

			// Permanent choices are added only if there are some and this key is not yet in the
			// table.
			if (m_permChoices != null && !m_permChoices.isEmpty()) {
				String sAdded = (String)m_permChoicesAddedTable.get(sKey);
				if (sAdded == null) {
					addPermChoices = true;
				}
				else {
					addPermChoices = false;
				}
			}

			if (addPermChoices) {
				// Goes backwards while inserting at 0, so the original order is kept at the top:
				// [P1, P2] inserts P2, then P1, giving P1, P2, then the rest.
				for (int iChoice = m_permChoices.size() - 1; iChoice >= 0; iChoice--) {
					String[] saChoice = (String[]) m_permChoices.elementAt(iChoice);
					m_dataSet.addListItemAt(m_form.getApplication().getClientFactory().createIndexedListItem(saChoice[0], saChoice[1]), 0);
				}
				m_permChoicesAddedTable.put(sKey, "yes");
			}
			
			// Runs after the switch because the new set may contain values that were already
			// submitted.
			removeWhittledValues();
			populateList();
		}
	}

	public synchronized void removeWhittledValues() {
		if (m_isWhittleMode) {
			Vector valueList = getWhittledValueList();
			// Skips the call when nothing has been whittled yet.
			if (valueList != null && !valueList.isEmpty()) {
				m_dataSet.removeValues(valueList);
			}
		}
	}

	public void afterSubmission() {
		super.afterSubmission();
		if (m_isWhittleMode) {
			String sValueDisplay = getValueDisplay();
			if (!StringUtils.isEmpty(sValueDisplay)) {
				// Each ';'-separated value is whittled on its own; values not found in the list
				// are only recorded, not removed.
				String[] saValues = StringUtils.split(sValueDisplay, ';');
				for (int iValue = 0; iValue < saValues.length; iValue++) {
					String sValue = saValues[iValue];
					addToWhittleValueList(sValue);
					int iIndex = -1;
					if (m_dataSet != null) {
						// Removes only the first match, so later duplicates of a value stay in the
						// list.
						for (int iChoice = 0; iChoice < m_dataSet.size(); iChoice++) {
							String sThisValue = m_dataSet.getValue(iChoice);
							if (sThisValue != null && sThisValue.equals(sValue)) {
								iIndex = iChoice;
								break;
							}
						}
					}
					
					if (iIndex >= 0) {
						m_dataSet.removeListItem(iIndex);
					}
				}
				// Redraws once, after all the removals.
				populateList();
			}
		}
	}

	public void initialize() {
		super.initialize();
		String sWhittleMode = getAttribute("whittleMode");
		m_isWhittleMode = sWhittleMode != null && sWhittleMode.trim().equalsIgnoreCase("true");
	}

	public void launchForm() {
		super.launchForm();
		populateList();
	}

	public boolean isWhittleMode() {
		return m_isWhittleMode;
	}
	
	/**
	 * A choice added here reaches only keys selected later that are not yet in
	 * m_permChoicesAddedTable.
	 */
	public void addPermanentChoice(String[] saChoice) {
		this.m_permChoices.addElement(saChoice);
	}
	
	public boolean isEitherOr() {
		return m_isEitherOr;
	}
	
	public void setEitherOr(boolean isEitherOr) {
		this.m_isEitherOr = isEitherOr;
	}

	public ListFieldDataSet getDataSet() {
		return m_dataSet;
	}

	public void setDataSet(ListFieldDataSet dataSet) {
		this.m_dataSet = dataSet;
	}

	public int getEitherOrItem() {
		return m_iEitherOrItem;
	}

	public void setEitherOrItem(int eitherOrItem) {
		this.m_iEitherOrItem = eitherOrItem;
	}

	public boolean isAllowAdd() {
		return m_allowAdd;
	}

	public void setAllowAdd(boolean allowAdd) {
		this.m_allowAdd = allowAdd;
	}

	public Vector getMandatoryValuesList() {
		return m_mandatoryValuesList;
	}

	public void setMandatoryValuesList(Vector mandatoryValuesList) {
		this.m_mandatoryValuesList = mandatoryValuesList;
	}

	public int getLastIndex() {
		return m_iLastIndex;
	}

	public void setLastIndex(int lastIndex) {
		this.m_iLastIndex = lastIndex;
	}
	
	public abstract void addToWhittleValueList(String sValue);

	public abstract Vector getWhittledValueList();

	
}
