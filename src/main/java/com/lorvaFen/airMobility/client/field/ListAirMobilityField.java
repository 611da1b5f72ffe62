/*
 * Holds the single-selection behaviour shared by list fields: a ListFieldDataSet supplies the
 * items, m_selectedListItem records the chosen one, and subclasses draw the list through
 * populateList, setSelectedItem and updateUiListValue. initialize reads the field's attributes
 * into the allow-add flag and the append-on-complete table, and registers this field as a
 * keyed-list listener on the field named in selectOnValue. updateChoices and selectChoiceSet then
 * switch the data set to the key that query yields and rebuild the list. Form changes and launch
 * refresh the data set's filters before repopulating, a repeating-sequence addition appends a new
 * item first, and submission writes the selection as a Value XML node.
 */
package com.lorvaFen.airMobility.client.field;

import com.lorvaFen.airMobility.client.form.RepeatingSequence;
import com.lorvaFen.airMobility.client.form.RepeatingSequenceItem;
import com.lorvaFen.airMobility.client.list.IndexedListItem;
import com.lorvaFen.airMobility.client.list.KeyedList;
import com.lorvaFen.airMobility.client.list.ListFieldDataSet;
import com.lorvaFen.airMobility.client.list.ListItem;
import com.lorvaFen.airMobility.client.utils.StringUtils;
import com.lorvaFen.airMobility.client.utils.XMLUtils;

import java.util.Hashtable;
import java.util.Vector;

public abstract class ListAirMobilityField extends AirMobilityField implements
		KeyedList {
	/**
	 * May be null; most methods check it, but launchForm, addItemToList and selectChoiceSet
	 * dereference it directly, so a data set must be set before they run.
	 */
	protected ListFieldDataSet		m_dataSet;
	/**
	 * Null when nothing is selected; set by setValue and setValueToDefault and read by the display
	 * and submission methods.
	 */
	protected ListItem				m_selectedListItem;
	protected boolean				m_allowAdd				= false;
	/**
	 * Maps a choice's display text to its parsed append command (choice, suffix, any/all, field
	 * list); filled by initialize and read by getAdjustedChoice.
	 */
	protected Hashtable				m_appendCommandTable	= new Hashtable();

	public ListAirMobilityField(long iTemplateId, long iId, String sPrompt,
			boolean isRequired, String sDefaultValue) {
		super(iTemplateId, iId, sPrompt, isRequired);
		setDefaultValue(sDefaultValue);
	}

	/**
	 * initialize()
	 * 
	 */
	public void initialize() {
		String sAllowAdd = getAttribute("allowAdd");
		// Only the word true, ignoring case and surrounding spaces, enables adding; a missing
		// attribute leaves it off.
		m_allowAdd = ((sAllowAdd != null) && sAllowAdd.trim().equalsIgnoreCase(
				"true")) ? true : false;
		String sAppendOnComplete = getAttribute("appendOnComplete");
		if (!StringUtils.isEmpty(sAppendOnComplete)) {
			// Commands are separated by '~' and a command's arguments by ';', with the first
			// argument as key, so a later command for the same choice replaces an earlier one; for
			// example 'Done;(x);all;3_7' is stored as ['Done','(x)','all','3_7'] under 'Done'.
			String[] saCommands = StringUtils.split(sAppendOnComplete, '~');
			for (int iCommand = 0; iCommand < saCommands.length; iCommand++) {
				String[] saArgs = StringUtils.split(saCommands[iCommand], ';');
				m_appendCommandTable.put(saArgs[0], saArgs);
			}
		}
		String sSetOnValue = getAttribute("selectOnValue");
		if (!StringUtils.isEmpty(sSetOnValue)) {
			// The second ';'-separated part of selectOnValue names the field whose key changes
			// reach this list; the whole string is also the query that updateChoices passes to
			// queryValue.
			String[] saQuery = StringUtils.split(sSetOnValue, ';');
			AirMobilityField checkField = m_form.getFieldByKey(saQuery[1]);
			if (checkField != null) {
				checkField.addKeyedListListener(this);
			}
		}
	}

	public void updateForChangedData() {
		super.updateForChangedData();
		// Only an indexed list tells its listeners of a new value, so the choice set is also
		// checked here, after any change on the form.
		updateChoices();
		if (m_dataSet != null) {
			if (m_dataSet.updateMatchValues(m_form)) {
				m_dataSet.refreshFilters();
				populateList();
			}
		}
	}

	public abstract void populateList();

	/**
	 * setValue()
	 * 
	 * @param String
	 *            sValue
	 */
	public void setValue(String sValue) {
		// The old selection is dropped first, so an unmatched value falls back to the first item,
		// and with no data set the field ends unselected.
		m_selectedListItem = null;
		if (m_dataSet != null) {
			if (!StringUtils.isEmpty(sValue)) {
				// The loop has no break, so when several items share the value the last match is
				// the one kept.
				for (int iItem = 0; iItem < m_dataSet.size(); iItem++) {
					ListItem listItem = m_dataSet.getListItem(iItem);
					if (listItem.getValue().equals(sValue)) {
						m_selectedListItem = listItem;
						setSelectedItem(iItem);
					}
				}
			}
			if (m_selectedListItem == null) {
				if (m_dataSet.size() > 0) {
					ListItem listItem = m_dataSet.getListItem(0);
					if (listItem != null) {
						m_selectedListItem = listItem;
						setSelectedItem(0);
					}
				}
			}
		}
	}

	public abstract void setSelectedItem(int iItem);

	/**
	 * getValueDisplay()
	 * 
	 * @return String
	 */
	public String getValueDisplay() {
		// Returns the raw item value, the same string written to listItemIds for indexed items,
		// not their display text.
		return m_selectedListItem == null ? "" : m_selectedListItem.getValue();
	}

	/**
	 * getSubmissionDisplay()
	 * 
	 * @return String
	 */
	public String getSubmissionDisplay() {
		String sDisplay = "";
		if (m_selectedListItem != null) {
			// Indexed items show their display text, plain items their value.
			if (m_selectedListItem instanceof IndexedListItem) {
				sDisplay = m_selectedListItem.getDisplayText().trim();
			} else {
				sDisplay = m_selectedListItem.getValue().trim();
			}
		}
		return sDisplay;
	}

	/**
	 * getSubmissionValueNode()
	 * 
	 * @return String
	 */
	public String getSubmissionValueNode() {
		// An indexed item gives <Value listItemIds="value">text</Value>, a plain item
		// <Value>value</Value>, and no selection <Value></Value>; only the inner text goes through
		// formatXmlString.
		StringBuffer sbNode = new StringBuffer("<Value");
		if (m_selectedListItem != null) {
			if (m_selectedListItem instanceof IndexedListItem) {
				sbNode.append(" listItemIds=\"");
				sbNode.append(m_selectedListItem.getValue());
				sbNode.append("\">");
				if (!StringUtils.isEmpty(m_selectedListItem.getDisplayText())) {
					sbNode.append(XMLUtils.formatXmlString(m_selectedListItem
							.getDisplayText().trim()));
				}
				sbNode.append("</Value>");
			} else {
				sbNode.append(">");
				if (!StringUtils.isEmpty(m_selectedListItem.getValue())) {
					sbNode.append(XMLUtils.formatXmlString(m_selectedListItem
							.getValue().trim()));
				}
				sbNode.append("</Value>");
			}
		} else {
			sbNode.append("></Value>");
		}
		return sbNode.toString();
	}

	/**
	 * setValueToDefault()
	 * 
	 */
	public void setValueToDefault() {
		// With a specificValue default the first item flagged as default wins because of the
		// break; any other default type is handled by the superclass.
		if (m_sDefaultType.equals("specificValue")) {
			ListItem firstItem;
			if (m_dataSet != null) {
				firstItem = null;
				m_selectedListItem = null;
				for (int iItem = 0; iItem < m_dataSet.size(); iItem++) {
					ListItem listItem = m_dataSet.getListItem(iItem);
					if (iItem == 0) {
						firstItem = listItem;
					}
					if (listItem.isDefault()) {
						m_selectedListItem = listItem;
						setSelectedItem(iItem);
						break;
					}
				}
				// The existing selection is cleared beforehand, so without an item flagged as
				// default the first item is selected again.
				if (m_selectedListItem == null) {
					if (firstItem != null) {
						m_selectedListItem = firstItem;
						setSelectedItem(0);
					}
				}
			}
		} else {
			super.setValueToDefault();
		}
	}

	/**
	 * getAdditionalActions() returns a Vector of additional actions
	 * 
	 * @return Vector
	 */
	public Vector getAdditionalActions() {
		// Returns null rather than an empty Vector when adding is off; the one action is {command
		// id, label, null}.
		Vector actionList = null;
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
				// Without a repeating sequence the add action does nothing.
				if (m_repeatingSequence != null) {
					m_repeatingSequence.prepareAdd();
					m_repeatingSequence.show();
				}
			}
		}
	}

	/**
	 * postInitialize()
	 * 
	 */
	public void postInitialize() {
		updateChoices();
	}

	/**
	 * launchForm()
	 * 
	 */
	public void launchForm() {
		super.launchForm();
		// The result of updateMatchValues is ignored here, so at launch the filters are refreshed
		// and the list rebuilt regardless, unlike in updateForChangedData.
		m_dataSet.updateMatchValues(m_form);
		m_dataSet.refreshFilters();
		populateList();
	}

	/**
	 * enterField()
	 * 
	 */
	public void enterField() {
		super.enterField();
		// Runs after the superclass entry so each shown choice reflects the current completion
		// state of the watched fields.
		applyAppendedCommands();
	}

	/**
	 * applyAppendedCommands()
	 */
	public void applyAppendedCommands() {
		if (!m_appendCommandTable.isEmpty()) {
			if (m_dataSet != null) {
				// The lookup key is the data set's display text, not the text shown in the UI, so
				// the table matches unadjusted choices on every entry.
				for (int iItem = 0; iItem < m_dataSet.size(); iItem++) {
					String sChoice = m_dataSet.getListItem(iItem)
							.getDisplayText();
					String sNewChoice = getAdjustedChoice(sChoice);
					updateUiListValue(iItem, sNewChoice);
				}
			}
		}
	}

	protected abstract void updateUiListValue(int iItem, String sValue);

	/**
	 * updateChoices()
	 * 
	 */
	public void updateChoices() {
		String sSetOnValue = getAttribute("selectOnValue");
		if (!StringUtils.isEmpty(sSetOnValue)) {
			// An empty query result leaves the current choice set in place.
			String sKey = m_form.queryValue(sSetOnValue);
			if (!StringUtils.isEmpty(sKey)) {
				selectChoiceSet(sKey);
			}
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
	 * getAdjustedChoice()
	 * 
	 * @param String
	 *            sChoice
	 * @return String
	 */
	public String getAdjustedChoice(String sChoice) {
		String sNewChoice = sChoice;
		// Choices without an append command come back unchanged.
		String[] saArgs = (String[]) m_appendCommandTable.get(sNewChoice);
		if (saArgs != null) {
			String sAppend = saArgs[1];
			String sType = saArgs[2];
			String[] saFields = StringUtils.split(saArgs[3], '|');
			boolean isComplete = false;
			// 'any' appends when at least one listed field is complete, 'all' only when each one
			// is, and any other type never appends; for example ['Done','(x)','all','3_7|3_8']
			// with field 3_8 incomplete returns 'Done'.
			if (sType.equals("any")) {
				for (int iField = 0; iField < saFields.length; iField++) {
					String[] saIds = StringUtils
							.split(saFields[iField], '_');
					// Each field reference is written 'templateId_fieldId' and both parts are
					// parsed as longs.
					AirMobilityField field = m_form.getFieldByIds(Long
							.parseLong(saIds[0]), Long.parseLong(saIds[1]));
					if (field.isCompleted()) {
						isComplete = true;
						break;
					}
				}
			} else if (sType.equals("all")) {
				isComplete = true;
				for (int iField = 0; iField < saFields.length; iField++) {
					String[] saIds = StringUtils
							.split(saFields[iField], '_');
					AirMobilityField field = m_form.getFieldByIds(Long
							.parseLong(saIds[0]), Long.parseLong(saIds[1]));
					if (!field.isCompleted()) {
						isComplete = false;
						break;
					}
				}
			}
			if (isComplete) {
				sNewChoice += sAppend;
			}
		}
		return sNewChoice;
	}

	/**
	 * selectChoiceSet()
	 * 
	 * @param String
	 *            sKey
	 */
	public void selectChoiceSet(String sKey) {
		// Only when setCurrentKey returns true are the filters refreshed and the list rebuilt.
		if (m_dataSet.setCurrentKey(m_form.getApplication(), sKey)) {
			m_dataSet.refreshFilters();
			populateList();
		}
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
		// The new entry's text comes from the sequence formatted with the
		// repeatingSequenceValueMask attribute; an empty result adds nothing, and the current
		// selection is not changed.
		String sNewItem = repeatingSequence
				.getNewItemDisplay(getAttribute("repeatingSequenceValueMask"));
		if (!StringUtils.isEmpty(sNewItem)) {
			addItemToList(sNewItem);
			populateList();
		}
	}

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
	 * @return Returns the appendCommandTable.
	 */
	public Hashtable getAppendCommandTable() {
		return m_appendCommandTable;
	}

	/**
	 * @param appendCommandTable
	 *            The appendCommandTable to set.
	 */
	public void setAppendCommandTable(Hashtable appendCommandTable) {
		m_appendCommandTable = appendCommandTable;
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
}
