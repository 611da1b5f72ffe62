package com.lorvaFen.airMobility.client.android;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.list.AndroidListFieldDataSet;
import com.lorvaFen.airMobility.client.android.storage.WhittledValuesStore;
import com.lorvaFen.airMobility.client.android.utils.AppUtils;
import com.lorvaFen.airMobility.client.field.IndexedMultiListAirMobilityField;
import com.lorvaFen.airMobility.client.list.ListItem;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.acra.ACRA;

/**
 * Android multi-choice list field. Checked state lives only in the ListView, so the value getters
 * and setters need getView() or populateList() to have run first, and they must not run after
 * exitForm() has cleared the view.
 */
public class AndroidIndexedMultiListAirMobilityField extends IndexedMultiListAirMobilityField
		implements AndroidAirMobilityField {
	// +------------------------------------------------------------------------------------------+
	// | INSTANCE VARIABLES
	// +------------------------------------------------------------------------------------------+
	protected FrameLayout m_layout;
	protected ListView m_listView;
	protected Float m_defaultTextSizeFloat;
	protected Float m_currentTextSizeFloat;

	// +------------------------------------------------------------------------------------------+
	// | CONSTRUCTOR
	// +------------------------------------------------------------------------------------------+
	public AndroidIndexedMultiListAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired, String sDefaultValue) {
		super(iTemplateId, iId, sPrompt, isRequired, sDefaultValue);
	}

	/** returns the key for identifying the whittled values for this field */
	protected String getWhittleKey() {
		// The key is the form id, template id and field id joined by underscores, for example
		// 12_3_45. Whittled values are therefore kept apart per form and per field.
		return new StringBuilder(Long.toString(m_form.getId())).append("_").append(Long.toString(m_iTemplateId)).append("_").append(Long.toString(m_iId))
				.toString();
	}

	/** Adds a value to this field's whittled value list. */
	public void addToWhittleValueList(String sValue) {
		// get the db
		WhittledValuesStore wvStore = new WhittledValuesStore(((AndroidAirMobilityForm) m_form).getContext());
		wvStore.addWhittledValue(getWhittleKey(), sValue);
	}

	/** Returns a list of this field's whittled values. */
	public Vector getWhittledValueList() {
		// get list from db
		WhittledValuesStore wvStore = new WhittledValuesStore(((AndroidAirMobilityForm) m_form).getContext());
		return wvStore.getWhittledValueList(getWhittleKey());
	}

	public View getView() {
		if (m_layout == null) {
			m_layout = (FrameLayout) ((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(R.layout.am_multi_choice_list, null);
			m_listView = (ListView) m_layout.findViewById(R.id.am_multi_choice_list_view);
			m_listView.setItemsCanFocus(false);
			m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			TextView emptyTextView = (TextView) m_layout.findViewById(R.id.empty_text);
			m_listView.setEmptyView(emptyTextView);

			// create the onCLick handler
			m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int iPosition, long iId) {
					// Runs after the ListView has already toggled the row, so isItemChecked gives
					// the new state. updateAllFields follows so dependent fields see the adjusted
					// checks.
					doEitherOrCheck(iPosition, m_listView.isItemChecked(iPosition));
					((AndroidAirMobilityForm) m_form).updateAllFields();
				}

			});

			// override default message?
			String sEmptyMessage = getAttribute("emptyMessage");// $NON-NLS-1$
			if (!StringUtils.isEmpty(sEmptyMessage)) {
				emptyTextView.setText(sEmptyMessage);
			}
		}
		return m_layout;
	}

	/** Returns TRUE iff the datalist has a value and that value is checked. */
	public boolean isValueSelected(String sValue) {
		// validate
		boolean isSelected = false;
		if (!StringUtils.isEmpty(sValue) && m_dataSet != null) {
			// get index of an item with the value (returns -1 if not found)
			int iPosition = m_dataSet.findValue(sValue);
			if (iPosition >= 0) {
				// yes, is selected
				isSelected = m_listView.isItemChecked(iPosition);
			}
		}
		return isSelected;
	}

	/** Return a semicolon separated list of all the checked values */
	public String getValueDisplay() {
		// X...X;Y...Y;Z...Z
		// build the list
		StringBuffer sbValue = new StringBuffer();
		if (m_dataSet != null) {
			// Assumes list positions match data set indexes one to one, because the adapter is
			// built from the same data set's array list.
			for (int iChoice = 0; iChoice < m_dataSet.size(); iChoice++) {
				if (m_listView.isItemChecked(iChoice)) {
					ListItem listItem = m_dataSet.getListItem(iChoice);
					sbValue.append(listItem.getValue()).append(';');
				}
			}
		}
		// remove trailing semicolon, for example "A;B;" gives "A;B"
		String sValue = sbValue.toString();
		if (sValue.length() > 0 && sValue.endsWith(";")) { //$NON-NLS-1$
			sValue = sValue.substring(0, sValue.length() - 1);
		}

		// done
		return sValue;
	}

	/** Return a semicolon terminated list of the display text of all the checked items */
	public String getSubmissionDisplay() {
		// X...X;Y...Y;Z...Z;
		// build the list
		StringBuffer sbValue = new StringBuffer();
		if (m_dataSet != null) {
			for (int iChoice = 0; iChoice < m_dataSet.size(); iChoice++) {
				if (m_listView.isItemChecked(iChoice)) {
					ListItem listItem = m_dataSet.getListItem(iChoice);
					sbValue.append(listItem.getDisplayText()).append(';');
				}
			}
		}
		// remove trailing pipe?
		String sValue = sbValue.toString();
		if (sValue.length() > 0 && sValue.endsWith("|")) { //$NON-NLS-1$
			sValue = sValue.substring(0, sValue.length() - 1);
		}

		// done
		return sValue;
	}

	/** Sets up the list. */
	public void populateList() {
		// this is sort of unnecessary, but it makes sure that the list is initialized
		getView();

		// should we reset the text size
		if (m_currentTextSizeFloat == null) {
			// A null current size falls back to the androidTextSize attribute. It stays null when
			// that attribute is absent, and then the layout's own size is used.
			m_currentTextSizeFloat = m_defaultTextSizeFloat;
		}

		// its possible there is no datalist
		List<String> displayList = null;
		// With no data set, an empty list still gets an adapter, so the empty view is shown
		// instead of a stale list.
		if (m_dataSet == null) {
			displayList = new ArrayList<String>();
		} else {
			// android can't just take an array of strings, needs an array list
			AndroidListFieldDataSet androidDataSet = (AndroidListFieldDataSet) m_dataSet;
			// get the list
			displayList = androidDataSet.getArrayList();
		}

		// create the adapter to control the list
		// !will always be using mutliple choice
		String sVariableHeight = getAttribute("variableHeight"); //$NON-NLS-1$
		int iListLayout = android.R.layout.simple_list_item_multiple_choice;
		if (sVariableHeight != null && sVariableHeight.trim().equalsIgnoreCase("true")) { //$NON-NLS-1$
			iListLayout = R.layout.am_checked_list_item_variable_height;
		}
		ArrayAdapter<String> adaptor = new ArrayAdapter<String>(((AndroidAirMobilityForm) m_form).getContext(), iListLayout, displayList) {
			@Override
			public View getView(int iPosition, View convertView, ViewGroup parent) {
				// The cast relies on both row layouts having a CheckedTextView as their root view.
				CheckedTextView ctv = (CheckedTextView) super.getView(iPosition, convertView, parent);
				if (m_currentTextSizeFloat != null)
					ctv.setTextSize(m_currentTextSizeFloat.floatValue());
				return ctv;
			}

		};
		// Setting a new adapter resets the check states, so the default value is applied only
		// after it.
		m_listView.setAdapter(adaptor);

		// set default value
		setValueToDefault();
	}

	/** Checks the items whose values are in the given semicolon delimited list and unchecks the rest. */
	public void setValue(String sValue) {
		// Does nothing until the list has been built. A value set before launchForm is not kept.
		if (m_dataSet==null || m_listView==null) {return;}
		
		// get the values that need to be checked
		List<String> valueList = getValueList(sValue);

		// iterate over the items in the data set and check/uncheck as needed to match the value list
		for (int iChoice = 0; iChoice < m_dataSet.size(); iChoice++) {
			ListItem listItem = m_dataSet.getListItem(iChoice);
			m_listView.setItemChecked(iChoice, valueList.contains(listItem.getValue()));
		}
	}

	/** generate a list of each item in the input string */
	private List<String> getValueList(String sList) {
		List<String> valueList = new ArrayList<String>();
		if (!StringUtils.isEmpty(sList)) {
			// The separator is a regex. For example, "A;B" gives [A, B], and an empty or null
			// input gives an empty list.
			String[] saList = StringUtils.split(sList, ";"); //$NON-NLS-1$
			for (int iItem = 0; iItem < saList.length; iItem++) {
				valueList.add(saList[iItem]);
			}
		}
		return valueList;
	}

	/**
	 * Initializes as normal and reads the optional text size attribute
	 */
	public void initialize() {
		// init as normal
		super.initialize();

		// parse out the text size to use
		String sTextSize = getAttribute("androidTextSize"); //$NON-NLS-1$
		if (!StringUtils.isEmpty(sTextSize)) {
			// Throws NumberFormatException when the attribute is not numeric.
			m_defaultTextSizeFloat = new Float(sTextSize);
		}
	}

	public void launchForm() {
		super.launchForm();
		populateList();
	}

	public void exitForm() {
		super.exitForm();
		// remove any in-place filters
		if (m_dataSet != null) {
			m_dataSet.clearFilters();
		}
		// null references to UI
		m_layout = null;
		// Views are recreated on the next getView(). Until then the value methods that touch
		// m_listView will fail.
		m_listView = null;
	}

	/**
	 * Keeps the either/or item exclusive: checking it unchecks every other item. Unchecking the
	 * last other item re-checks it. Always returns false. Positions are list indexes into
	 * m_dataSet.
	 */
	public boolean doEitherOrCheck(int iIndex, boolean isChecked) {
		// anything to do?
		if (!m_isEitherOr || m_iEitherOrItem < 0) {
			return false;
		}
		// the either/or item was checked, so uncheck all other items
		if (iIndex == m_iEitherOrItem && isChecked == true) {
			if (m_dataSet == null) {
				return false;
			}
			// click all other items to uncheck them
			for (int iChoice = 0; iChoice < m_dataSet.size(); iChoice++) {
				if (iChoice != iIndex) {
					// uncheck the rest
					m_listView.setItemChecked(iChoice, false);
				}
			}
		}
		// exceptional case, iIndex is not the either/or: if it was checked, unselect the either/or. If it was unchecked,
		// re-select the either/or unless one of the "other" values is still selected
		else if (iIndex != m_iEitherOrItem) {
			// An item other than the either/or item was unchecked. Scan the rest, leaving out both
			// the either/or item and the clicked item, to see whether any other choice is still
			// checked.
			if (!isChecked) {
				// should we unselect the either/or value
				boolean anyChecked = false;
				if (m_dataSet != null) {
					// look for any other checked item
					for (int iChoice = 0; iChoice < m_dataSet.size(); iChoice++) {
						if (iChoice != m_iEitherOrItem && iChoice != iIndex) {
							if (m_listView.isItemChecked(iChoice)) {
								anyChecked = true;
								break;
							}
						}
					}
				}
				// anyChecked will be false if no other items are checked. In this case we want to make sure the
				// eitherOr is checked
				if (!anyChecked) {
					// Nothing else is checked, so fall back to the either/or item and the list is
					// never left with no choice selected.
					m_listView.setItemChecked(m_iEitherOrItem, true);
				}
			} else {
				// uncheck the either/or value
				m_listView.setItemChecked(m_iEitherOrItem, false);
			}
		}
		// done
		return false;
	}
	
	
	/** Stores this field's state in the bundle so it can be restored later. */
	public void saveState(Bundle outState) {
		HashMap dataMap = new HashMap();

		// m_sDefaultSetKey
		dataMap.put("defaultKey", m_sDefaultSetKey);
		// m_hasAdditionalInfo
		dataMap.put("hasAdditionalInfo", m_hasAdditionalInfo);
		// m_permChoicesAddedTable
		dataMap.put("permChoicesAddedTable", m_permChoicesAddedTable);
		// m_permChoices
		dataMap.put("permChoices", m_permChoices);
		// m_isWhittleMode
		dataMap.put("isWhittleMode", m_isWhittleMode);
		// m_isEitherOr
		dataMap.put("isEitherOr", m_isEitherOr);
		// m_iEitherOrItem
		dataMap.put("eitherOrItem", m_iEitherOrItem);

		dataMap.put("allowAdd", m_allowAdd);

		dataMap.put("mandatoryValuesList", m_mandatoryValuesList);
		if (m_dataSet != null) {
			if (!StringUtils.isEmpty(m_dataSet.getDefaultKey())) {
				dataMap.put("dataSetDefaultKey", m_dataSet.getDefaultKey());
			}
			if (m_dataSet.getCommandList() != null) {
				dataMap.put("dataSetCommandList", m_dataSet.getCommandList());
			}
			if (m_dataSet.getFilterList() != null) {
				dataMap.put("dataSetFilterList", m_dataSet.getFilterList());
			}
			if (!StringUtils.isEmpty(m_dataSet.getCurrentKey())) {
				dataMap.put("dataSetCurrentKey", m_dataSet.getCurrentKey());
			}
		}

		// The bundle key must match the one read in restoreState. Template and field ids keep
		// several fields' state apart in the same bundle.
		outState.putSerializable("field_data_" + this.getTemplateId() + "_" + this.getId(), dataMap);
	}

	public void restoreState(Bundle savedInstanceState) {
		// get the Map

		HashMap dataMap = null;
		try {
			dataMap = (HashMap) savedInstanceState.getSerializable("field_data_" + this.getTemplateId() + "_" + this.getId());
		} catch (Throwable t) {
			// A failed read is reported silently and leaves dataMap null, so nothing is restored.
			ACRA.getErrorReporter().handleSilentException(t);
		}
		if (dataMap != null) {
			// m_sDefaultSetKey
			m_sDefaultSetKey = (String) dataMap.get("defaultKey");
			// m_hasAdditionalInfo
			m_hasAdditionalInfo = (Boolean) dataMap.get("hasAdditionalInfo");
			// m_permChoicesAddedTable
			m_permChoicesAddedTable = AppUtils.makeHashtable(dataMap.get("permChoicesAddedTable"));
			// m_permChoices
			m_permChoices = AppUtils.makeVector(dataMap.get("permChoices"));
			// m_isWhittleMode
			m_isWhittleMode = (Boolean) dataMap.get("isWhittleMode");
			// m_isEitherOr
			m_isEitherOr = (Boolean) dataMap.get("isEitherOr");
			// m_iEitherOrItem
			m_iEitherOrItem = (Integer) dataMap.get("eitherOrItem");

			// m_allowAdd
			m_allowAdd = (Boolean) dataMap.get("allowAdd");

			m_mandatoryValuesList = AppUtils.makeVector(dataMap.get("mandatoryValuesList"));
			if (m_dataSet != null) {
				if (dataMap.containsKey("dataSetDefaultKey")) {
					m_dataSet.setDefaultKey((String) dataMap.get("dataSetDefaultKey"));
				}
				if (dataMap.containsKey("dataSetCommandList")) {
					m_dataSet.setCommandList(AppUtils.makeVector(dataMap.get("dataSetCommandList")));
				}
				if (dataMap.containsKey("dataSetFilterList")) {
					m_dataSet.setFilterList(AppUtils.makeVector(dataMap.get("dataSetFilterList")));
				}
				if (dataMap.containsKey("dataSetCurrentKey")) {
					m_dataSet.setCurrentKey(m_form.getApplication(), (String) dataMap.get("dataSetCurrentKey"));
				}
				// Rebuilds the adapter with the restored data set state. This also re-applies the
				// default value.
				populateList();
			}
		}
	}
	
}
