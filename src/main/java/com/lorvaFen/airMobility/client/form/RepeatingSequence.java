package com.lorvaFen.airMobility.client.form;

import com.lorvaFen.airMobility.client.field.AirMobilityField;
import com.lorvaFen.airMobility.client.field.AirMobilityFieldGroup;
import com.lorvaFen.airMobility.client.list.ListField;
import com.lorvaFen.airMobility.client.utils.StringUtils;
import com.lorvaFen.airMobility.client.utils.XMLUtils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The pages (groups) that a field repeats to add, edit and delete items, as with the "Add New
 * Item" action of a list or the contacts of a contact list. One entry at a time is made in the
 * sequence's fields: prepareAdd or prepareEdit starts it, show displays the pages, and save or
 * saveFromDialog stores the values as an item and tells the field (rsItemAdded, rsItemEdited).
 * The items are submitted inside the field's <RepeatingSequence> node.
 */
public class RepeatingSequence {
	public final static String ADD_COMMAND = "add";
	public final static String EDIT_COMMAND = "edit";
	public final static String DELETE_COMMAND = "delete";

	protected AirMobilityForm m_form;
	protected AirMobilityField m_field;
	protected AirMobilityFieldGroup[] m_groups;
	protected AirMobilityFieldGroup m_returnDisplayGroup;
	// Keyed by the item id as an Integer.
	protected Hashtable m_itemTable = new Hashtable();
	// Note text keyed by reference id.
	protected Hashtable m_noteTable = new Hashtable();
	// The entry in progress: "add" or "edit", the item and reference being edited (null for a new
	// item), and the field's choice-set key when the entry was started.
	protected String m_sEditMode;
	protected Integer m_currentItemId;
	protected String m_sReferenceId;
	protected String m_sKeyValue;
	// The highest item id given out so far; ids start at 1.
	protected Integer m_maxItemId = Integer.valueOf(0);

	public RepeatingSequence(AirMobilityForm form, AirMobilityField field) {
		m_form = form;
		m_field = field;
	}

	/**
	 * Drops every item and note, as when the field is reset with its form.
	 */
	public void reset() {
		m_itemTable.clear();
		m_noteTable.clear();
		m_sEditMode = null;
		m_currentItemId = null;
		m_sReferenceId = null;
		m_sKeyValue = null;
		// Item ids start again at 1 after a reset, because getInnerXml walks ids 1 to m_maxItemId.
		m_maxItemId = Integer.valueOf(0);
	}

	/**
	 * Starts a new item with the sequence's fields back at their defaults.
	 */
	public void prepareAdd() {
		// For an add the fields are cleared here. For an edit the caller fills them instead.
		clearFieldDisplays();
		m_sEditMode = ADD_COMMAND;
		m_currentItemId = null;
		m_sReferenceId = null;
		// The key is captured now, so save stores the item in this set even if the current key has
		// changed since.
		m_sKeyValue = getChoiceSetKey();
	}

	/**
	 * Starts editing the thing with this reference id. The caller has already put its values into
	 * the sequence's fields. itemId is the item made for it earlier, or null when it has none yet
	 * (such as a contact that came with the form).
	 */
	public void prepareEdit(String sReferenceId, Integer itemId) {
		m_sEditMode = EDIT_COMMAND;
		m_currentItemId = itemId;
		m_sReferenceId = sReferenceId;
		m_sKeyValue = getChoiceSetKey();
	}

	/**
	 * Shows the sequence's first page in the form's flow; its last page has the Save command, which
	 * calls save(). On Android, AndroidAirMobilityForm.showGroup shows a sequence page as
	 * FormActivity.displayRsDialog(this) instead, whose Save calls saveFromDialog().
	 */
	public void show() {
		// setGroups must have been called with at least one group.
		m_form.showGroup(m_groups[0].getGroupIndex());
	}

	/**
	 * Save from the last page in the form's flow: an error is shown and the page stays; otherwise
	 * the form goes back to the return group (the field's own group if there is none).
	 */
	public void save() {
		String sError = saveFromDialog();
		if (!StringUtils.isEmpty(sError)) {
			m_form.displayError(sError);
		} else {
			AirMobilityFieldGroup returnGroup = (m_returnDisplayGroup != null) ? m_returnDisplayGroup : m_field.getGroup();
			m_form.showGroup(returnGroup.getGroupIndex());
		}
	}

	/**
	 * Validates the sequence's pages and then the field's own rule (rsValidateForType). Returns the
	 * first error, or "" once the entry is stored: a new item for an add, and for an edit the
	 * existing item, or a new "edit" item when the thing had none.
	 */
	public String saveFromDialog() {
		String sError = "";
		// The loop stops at the first page with an error, so later pages are not validated.
		for (int iGroup = 0; iGroup < m_groups.length && StringUtils.isEmpty(sError); iGroup++) {
			sError = m_groups[iGroup].validate();
		}
		if (StringUtils.isEmpty(sError)) {
			// The field's own rule runs only once every page is valid.
			sError = m_field.rsValidateForType(this);
		}
		if (StringUtils.isEmpty(sError)) {
			Hashtable valuesMap = new Hashtable();
			for (int iGroup = 0; iGroup < m_groups.length; iGroup++) {
				for (int iField = 0; iField < m_groups[iGroup].size(); iField++) {
					AirMobilityField field = m_groups[iGroup].getField(iField);
					// A field whose display value is null is left out of the map, so getXml writes
					// no Field node for it.
					String sValue = field.getValueDisplay();
					if (sValue != null) {
						valuesMap.put(field.getKey(), sValue);
					}
				}
			}
			// The item goes into the choice set that was current when the entry was started.
			if (m_sKeyValue != null) {
				((ListField) m_field).getDataSet().setCurrentKey(m_form.getApplication(), m_sKeyValue);
			}
			if (EDIT_COMMAND.equals(m_sEditMode)) {
				// An edit with no earlier item id, or whose item is gone, gets a fresh "edit" item
				// with the next id.
				RepeatingSequenceItem item = (m_currentItemId != null) ? (RepeatingSequenceItem) m_itemTable.get(m_currentItemId) : null;
				if (item == null) {
					item = new RepeatingSequenceItem(this, getNextItemId(), EDIT_COMMAND);
					item.setReferenceId(m_sReferenceId);
					m_itemTable.put(Integer.valueOf(item.getItemId()), item);
				}
				// The values are replaced whole, not merged, so fields that are now null drop out.
				item.setValuesMap(valuesMap);
				m_field.rsItemEdited(this, item, m_sReferenceId);
			} else {
				RepeatingSequenceItem item = new RepeatingSequenceItem(this, getNextItemId(), ADD_COMMAND);
				item.setValuesMap(valuesMap);
				m_itemTable.put(Integer.valueOf(item.getItemId()), item);
				m_field.rsItemAdded(this, item);
			}
		}
		return sError;
	}

	/**
	 * An item added in this session is simply dropped. Anything else (an edited item, or a thing
	 * that came with the form, itemId null) is kept as a "delete" item for its reference id.
	 */
	public void deleteItem(String sReferenceId, Integer itemId) {
		RepeatingSequenceItem item = (itemId != null) ? (RepeatingSequenceItem) m_itemTable.get(itemId) : null;
		// An "add" item just leaves the table, so getInnerXml writes nothing for it.
		if (item != null && ADD_COMMAND.equals(item.getCommand())) {
			m_itemTable.remove(itemId);
		} else {
			// An existing item keeps its id, so the delete item replaces it in the table. With no
			// item, a new id is taken.
			RepeatingSequenceItem deleteItem = new RepeatingSequenceItem(this, (item != null) ? itemId : getNextItemId(), DELETE_COMMAND);
			deleteItem.setReferenceId(sReferenceId);
			if (item != null) {
				// The delete item shares the old item's values map, so its XML still lists those
				// values.
				deleteItem.setValuesMap(item.getValuesMap());
			}
			m_itemTable.put(Integer.valueOf(deleteItem.getItemId()), deleteItem);
			item = deleteItem;
		}
		// The field is told in both cases. For a dropped add it receives the removed item.
		m_field.rsItemDeleted(this, item, sReferenceId);
	}

	/**
	 * Puts every field of the sequence back to its default value.
	 */
	public void clearFieldDisplays() {
		for (int iGroup = 0; iGroup < m_groups.length; iGroup++) {
			for (int iField = 0; iField < m_groups[iGroup].size(); iField++) {
				m_groups[iGroup].getField(iField).setValueToDefault();
			}
		}
	}

	/**
	 * Fills the mask's "{templateId_fieldId}" placeholders with the values of the sequence's
	 * fields, e.g. "{1_5} ({1_6})" gives "Pump (P-100)". An empty mask gives "".
	 */
	public String getNewItemDisplay(String sMask) {
		if (StringUtils.isEmpty(sMask)) {
			return "";
		}
		String sDisplay = sMask;
		for (int iGroup = 0; iGroup < m_groups.length; iGroup++) {
			for (int iField = 0; iField < m_groups[iGroup].size(); iField++) {
				AirMobilityField field = m_groups[iGroup].getField(iField);
				String sValue = field.getValueDisplay();
				// Every field is replaced, whether or not the mask uses it. A null value gives "",
				// so "{1_5} ({1_6})" with 1_6 null gives "Pump ()".
				sDisplay = StringUtils.strReplace(sDisplay, "{" + field.getKey() + "}", (sValue == null) ? "" : sValue.trim());
			}
		}
		return sDisplay.trim();
	}

	/**
	 * The items in id order, then one <Note referenceId=".."> node per note; the field's
	 * submission wraps this in <RepeatingSequence>.
	 */
	public String getInnerXml() {
		StringBuffer sbXml = new StringBuffer();
		// Walking ids 1 to the highest one given out, and skipping the gaps, gives id order
		// without sorting the Hashtable.
		for (int iItemId = 1; iItemId <= m_maxItemId.intValue(); iItemId++) {
			RepeatingSequenceItem item = (RepeatingSequenceItem) m_itemTable.get(Integer.valueOf(iItemId));
			if (item != null) {
				sbXml.append(item.getXml());
			}
		}
		// Notes come out in Hashtable key order, which is not defined.
		Enumeration en = m_noteTable.keys();
		while (en.hasMoreElements()) {
			String sReferenceId = (String) en.nextElement();
			sbXml.append("<Note referenceId=\"" + XMLUtils.formatXmlString(sReferenceId) + "\">");
			sbXml.append(XMLUtils.formatXmlString((String) m_noteTable.get(sReferenceId)));
			sbXml.append("</Note>");
		}
		return sbXml.toString();
	}

	public String getNote(String sReferenceId) {
		return (String) m_noteTable.get(sReferenceId);
	}

	/**
	 * An empty note removes the one kept for this reference id.
	 */
	public void updateNote(String sReferenceId, String sNote) {
		if (StringUtils.isEmpty(sNote)) {
			m_noteTable.remove(sReferenceId);
		} else {
			m_noteTable.put(sReferenceId, sNote);
		}
	}

	protected Integer getNextItemId() {
		// Ids only grow. Only reset or setMaxItemId bring the counter down.
		m_maxItemId = Integer.valueOf(m_maxItemId.intValue() + 1);
		return m_maxItemId;
	}

	protected String getChoiceSetKey() {
		// Only a ListField has a choice set. Other fields give null, and saveFromDialog then
		// leaves the key alone.
		return (m_field instanceof ListField) ? ((ListField) m_field).getDataSet().getCurrentKey() : null;
	}

	public AirMobilityFieldGroup[] getGroups() {
		return m_groups;
	}

	public void setGroups(AirMobilityFieldGroup[] groups) {
		m_groups = groups;
	}

	public AirMobilityFieldGroup getGroup(int iGroup) {
		return m_groups[iGroup];
	}

	public int getNumberOfGroups() {
		return m_groups.length;
	}

	public AirMobilityFieldGroup getReturnDisplayGroup() {
		return m_returnDisplayGroup;
	}

	public void setReturnDisplayGroup(AirMobilityFieldGroup returnDisplayGroup) {
		m_returnDisplayGroup = returnDisplayGroup;
	}

	/**
	 * The live table is returned, so changes to it show in getInnerXml.
	 */
	public Hashtable getItemTable() {
		return m_itemTable;
	}

	public Hashtable getNoteTable() {
		return m_noteTable;
	}

	public void setNoteTable(Hashtable noteTable) {
		m_noteTable = noteTable;
	}

	public Integer getCurrentItemId() {
		return m_currentItemId;
	}

	public void setCurrentItemId(Integer currentItemId) {
		m_currentItemId = currentItemId;
	}

	public Integer getMaxItemId() {
		return m_maxItemId;
	}

	/**
	 * getInnerXml writes ids only up to this value, so it must be at least the highest id in the
	 * item table.
	 */
	public void setMaxItemId(Integer maxItemId) {
		m_maxItemId = maxItemId;
	}

	public String getEditMode() {
		return m_sEditMode;
	}

	public void setEditMode(String editMode) {
		m_sEditMode = editMode;
	}

	public String getReferenceId() {
		return m_sReferenceId;
	}

	public void setReferenceId(String referenceId) {
		m_sReferenceId = referenceId;
	}

	public String getKeyValue() {
		return m_sKeyValue;
	}

	public void setKeyValue(String keyValue) {
		m_sKeyValue = keyValue;
	}
}
