/*
 * Implements a single-choice list field for Android that shows the data set's items as a checked
 * list, with an optional incremental search box and a spinner to choose which data tag the search
 * matches. getView builds the layout lazily and wires the listeners; populateList fills it from
 * m_dataSet and sets the default choice. Typing in the search box sets the data set's starting
 * text, refreshes its filters and rebuilds the list. exitForm drops every view reference so the
 * next getView inflates a fresh layout. saveState and restoreState keep the field's state in a
 * Bundle across activity re-creation.
 */
package com.lorvaFen.airMobility.client.android;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.activity.ReloadFormActivity;
import com.lorvaFen.airMobility.client.android.list.AndroidStartsWithListFilter;
import com.lorvaFen.airMobility.client.android.storage.WhittledValuesStore;
import com.lorvaFen.airMobility.client.android.utils.AppUtils;
import com.lorvaFen.airMobility.client.field.IndexedListAirMobilityField;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.acra.ACRA;

/**
 * Android implementation of a single-selection list field.
 */
public class AndroidIndexedListAirMobilityField extends IndexedListAirMobilityField
                                                implements AndroidAirMobilityField {

    /**
     * Placeholder shown in the search box; it is compared after trimming, so a search that equals
     * it exactly is treated as no search.
     */
    protected String m_sInitialSearchText = "Search text";

    protected View m_layout;
    protected ListView m_listView;
    protected EditText m_incSearchText;
    protected View m_searchLayout;
    protected Spinner m_incSearchSpinner;
    protected Button m_clearSearchButton;
    /**
     * Index of the current choice; getCurrentIndexValue and getCurrentIndex both return it, but
     * only setCurrentIndexValue also checks that row in the list view.
     */
    protected int m_iCurrentIndex;
    /**
     * Text size parsed from the androidTextSize attribute; null leaves the list rows at their
     * default size.
     */
    protected Float m_textSizeFloat;

    /**
     * Parallel lists filled by initialize and indexed by spinner position, so position i pairs a
     * data tag type, its label and whether it is numeric.
     */
    protected Vector m_incSearchTypeList = new Vector();
    protected Vector m_incSearchLabelList = new Vector();
    protected Vector m_incSearchNumericList = new Vector();

    public AndroidIndexedListAirMobilityField(long iTemplateId, long iId, String sPrompt,
                                              boolean isRequired, String sDefaultValue) {
        super(iTemplateId, iId, sPrompt, isRequired, sDefaultValue);
    }

    /**
     * @return true if this field's definition includes support of incremental
     * searches.
     */
    protected boolean supportsIncrementalSearch() {
        // Trimmed and compared case-insensitively: " TRUE " enables search, while "yes" or a
        // missing attribute does not.
        String sSupportsIncSearch = getAttribute("supportsIncrementalSearch");
        return ((sSupportsIncSearch != null) &&
                sSupportsIncSearch.trim().equalsIgnoreCase("true"));
    }
    
    @Override
    public synchronized View getView() {
        // The layout is built once and reused until exitForm sets it back to null.
        if (m_layout == null) {
            m_layout = ((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(R.layout.am_single_choice_list,null);
            // set up incremental search
            if (supportsIncrementalSearch()) {
                m_searchLayout = m_layout.findViewById(R.id.inc_search_layout);
                m_searchLayout.setVisibility(View.VISIBLE);
                if ((m_incSearchTypeList != null) && (!m_incSearchTypeList.isEmpty())) {
                    m_incSearchSpinner = (Spinner)m_searchLayout.findViewById(R.id.inc_search_spinner);
                    m_incSearchSpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int iPosition, long iId) {
                                // The listener reads m_incSearchText, which is assigned further
                                // down; it runs only when the spinner reports a selection, after
                                // this setup has finished. An empty type becomes null in the data
                                // set.
                                String sDataTagType = (String)m_incSearchTypeList.elementAt(iPosition);
                                m_dataSet.setDataTagType(StringUtils.isEmpty(sDataTagType) ? null : sDataTagType);
                                // The old search text is cleared because it was typed for the
                                // previous tag type.
                                m_incSearchText.setText("");
                                boolean isNumeric = (Boolean)m_incSearchNumericList.get(iPosition);
                                // Numeric tags get a number keypad; other tags get plain text
                                // input with the visible-password variation.
                                m_incSearchText.setInputType(isNumeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            }
                            public void onNothingSelected(AdapterView<?> parent) {
                                // do nothing
                            }
                        }
                    );
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    	((AndroidAirMobilityForm)m_form).getContext(), android.R.layout.simple_spinner_item,m_incSearchLabelList);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    m_incSearchSpinner.setAdapter(adapter);
                    m_incSearchSpinner.setVisibility(View.VISIBLE);
                }
                m_incSearchText = (EditText) m_searchLayout.findViewById(R.id.inc_search_text);
                m_incSearchText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                // The placeholder starts out selected, so typing replaces it.
                m_incSearchText.setText(m_sInitialSearchText);
                m_incSearchText.selectAll();
                m_incSearchText.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            String sText = m_incSearchText.getText().toString().trim();
                            // A tap clears the box only while it still holds the placeholder, so
                            // text the user typed stays.
                            if (sText.equals(m_sInitialSearchText)) m_incSearchText.setText("");
                        }
                    }
                );
                m_incSearchText.addTextChangedListener(
                    new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                            // do nothing
                        }
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // do nothing
                        }
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String sSearchText = m_incSearchText.getText().toString().trim();
                            // Blank text and the placeholder both become null, which stands for no
                            // starting-text filter.
                            if (StringUtils.isEmpty(sSearchText) || sSearchText.equals(m_sInitialSearchText)) sSearchText = null;
                            // The list is refiltered and rebuilt only when setStartingText returns
                            // true; populateList is skipped once exitForm has dropped the layout.
                            if (m_dataSet.setStartingText(sSearchText)) {
                                m_dataSet.refreshFilters();
                                if (m_layout != null) populateList();
                            }
                        }
                    }
                );
                m_clearSearchButton = (Button) m_searchLayout.findViewById(R.id.inc_search_clear_button);
                m_clearSearchButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            if (m_incSearchText != null) {
                                // The text is cleared only if something is there; clearing fires
                                // onTextChanged, which removes the filter.
                                if (m_incSearchText.getText().toString().trim().length() > 0) {
                                    m_incSearchText.setText("");
                                }
                            }
                        }
                    }                   
                );
            }
            m_listView = (ListView) m_layout.findViewById(R.id.list_view);
            // Single choice mode lets the list view track the checked row that enterField and
            // populateList read.
            m_listView.setItemsCanFocus(false);
            m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            m_listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
    		        public void onItemClick(AdapterView<?> parent, View view,
    		        						int iPosition, long iId) {
    		        	// The clicked position indexes the data set directly, so the adapter list
    		        	// must be rebuilt by populateList whenever the data set changes. A new choice
    		        	// clears the fields below this one (clearFieldsOnChange).
    		        	String sOldValue = getValueDisplay();
    		        	setValue(m_dataSet.getListItem(iPosition).getValue());
    		        	// handleChange runs only when the displayed value differs, so tapping the
    		        	// row that is already chosen is not a change; updateAllFields runs either
    		        	// way.
    		        	if (!getValueDisplay().equals(sOldValue)) {
    		        		handleChange();
    		        	}
    		        	((AndroidAirMobilityForm)m_form).updateAllFields();
    		        }
                }
            );
            TextView emptyTextView = (TextView) m_layout.findViewById(R.id.empty_text);
            m_listView.setEmptyView(emptyTextView);
            // Null installs the emptyMessage attribute, or "No items to display." when that is
            // empty.
            setEmptyText(null);
        }
        return m_layout;
    }

    public void setEmptyText(String sText) {
		// Before getView has built the layout this does nothing, so the text is not kept for
		// later.
		if (m_layout != null) {
	    	TextView emptyTextView = (TextView) m_layout.findViewById(R.id.empty_text);
	    	if (!StringUtils.isEmpty(sText)) {
	    		emptyTextView.setText(sText);
	    	} else {
	    		String sDefault = getAttribute("emptyMessage");
	    		if (StringUtils.isEmpty(sDefault)) {
	    			sDefault = "No items to display.";
	    		}
	    		emptyTextView.setText(sDefault);
	    	}
		}
    }
    
    public String getEmptyText() {
    	String sText = null;
		// Returns null until the layout exists, and saveState stores that null; on restore it
		// brings back the default message.
		if (m_layout != null) {
	    	TextView emptyTextView = (TextView) m_layout.findViewById(R.id.empty_text);
	    	sText = emptyTextView.getText().toString();
		}
    	return sText;
    }
    
    @Override
    public void reloadForm(String sUrl, String sPreserve, String sDisplayGroupKey) {

        String sWaitTitle = getAttribute("reloadWaitTitle");
        if (StringUtils.isEmpty(sWaitTitle)) {
            // Used when the reloadWaitTitle attribute is empty or missing.
            sWaitTitle = "Contacting Server";
        }

        AndroidAirMobilityForm form = (AndroidAirMobilityForm)m_form;

        Intent reloadIntent = new Intent(Intent.ACTION_MAIN);
        // An explicit component in the app's own package, so only ReloadFormActivity receives the
        // intent.
        reloadIntent.setComponent(new ComponentName(form.getActivity().getPackageName(),
    		 										ReloadFormActivity.class.getName()));
        
        reloadIntent.putExtra("waitTitle", sWaitTitle);
        reloadIntent.putExtra("formId", form.getId());
        reloadIntent.putExtra("url", sUrl);
        reloadIntent.putExtra("preserve", sPreserve);
        reloadIntent.putExtra("displayGroupKey", sDisplayGroupKey);
        reloadIntent.putExtra("reloadFieldKey", getKey());
        // The current display value travels with the intent as the value that caused the reload.
        reloadIntent.putExtra("reloadValue", getValueDisplay());
        reloadIntent.putExtra("groupTitle", getGroup().getGroupTitle());
        form.getActivity().startActivity(reloadIntent);

    }
    
    @Override
    public void enterField() {
    	super.enterField();
    	if (m_listView != null) {
    		// If no row is checked when the field is entered, the field falls back to its default
    		// value.
    		if (m_listView.getCheckedItemPosition() < 0) {
    			setValueToDefault();
    		}
    	}
    }
    
    @Override
    public void exitField() {
    	super.exitField();
    }
    
    @Override
    public void launchForm() {
        super.launchForm();
        // Fills the list at launch; populateList calls getView itself, so the layout need not
        // exist yet.
        populateList();
    }

    @Override
    public void exitForm() {
        super.exitForm();
        
        // Filters are cleared here and the list refreshed, so the next launch shows every choice;
        // the starts-with filter itself stays in the data set.
        m_dataSet.clearFilters();
        m_dataSet.refreshFilters();
        
        // Clearing these makes the next getView inflate a new layout and attach new listeners.
        m_layout = null;
        m_listView = null;
        m_searchLayout = null;
        m_incSearchText = null;
        m_incSearchSpinner = null;
        m_clearSearchButton = null;
        
    }
    
    /**
     * Saves the data for this field that is needed to restore the state of
     * the field when Android re-launches the form.
     * @param outState
     */
	@Override
	public void saveState(Bundle outState) {
		
		// The data set entries below are stored only when non-empty or non-null, so restoreState
		// checks containsKey and otherwise leaves the data set's values alone.
		HashMap dataMap = new HashMap();
		
        // last known reload value
        dataMap.put("lastReload", getLastReloadValue());
		
		// custom message for empty list
		dataMap.put("emptyText", getEmptyText());
		
		// any current search text
		dataMap.put("searchText", getSearchText());
		
        // current index
        dataMap.put("currentIndex", getCurrentIndex());
        
        // any useful data set values
        if (m_dataSet != null) {
            
            // default item
            if (!StringUtils.isEmpty(m_dataSet.getDefaultKey())) {
                dataMap.put("dataSetDefaultKey", m_dataSet.getDefaultKey());
            }
            
            // command list
            if (m_dataSet.getCommandList() != null) {
                dataMap.put("dataSetCommandList", m_dataSet.getCommandList());
            }
            
            // filter list
            if (m_dataSet.getFilterList() != null) {
                dataMap.put("dataSetFilterList", m_dataSet.getFilterList());
            }

            // current key
            if (!StringUtils.isEmpty(m_dataSet.getCurrentKey())) {
                dataMap.put("dataSetCurrentKey", m_dataSet.getCurrentKey());
            }

        }

		// keyed by template and field id to keep it unique
		outState.putSerializable("field_data_" + getTemplateId() + "_" + getId(), dataMap);

	}
    
	/**
	 * Restores the data for this field that was saved in saveState for use
	 * when the form is recreated by Android for re-launched forms.
	 * @param savedInstanceState
	 */
	@Override
	public void restoreState(Bundle savedInstanceState) {
		
		HashMap dataMap = null;
		try {
			// A missing or unreadable entry leaves dataMap null; any Throwable is reported
			// silently through ACRA and nothing is restored.
			dataMap = (HashMap) savedInstanceState.getSerializable("field_data_" + getTemplateId() + "_" + getId());
		} catch (Throwable t) {
			// silently report it, then bury it
			ACRA.getErrorReporter().handleSilentException(t);
		}
		
		// The search and empty-text setters do nothing if the layout has not been built yet.
		if (dataMap != null) {
			
            // last known reload value
			setLastReloadValue((String)dataMap.get("lastReload"));
			
			// custom message for empty list
			setEmptyText((String)dataMap.get("emptyText"));

			// any current search text
			setSearchText((String)dataMap.get("searchText"));

	        // current index
	        setCurrentIndex((Integer)dataMap.get("currentIndex"));

	        // any useful data set values
	        if (m_dataSet != null) {
	            
	            // default item
	            if (dataMap.containsKey("dataSetDefaultKey")) {
	                m_dataSet.setDefaultKey((String)dataMap.get("dataSetDefaultKey"));
	            }
	            
	            // command list
	            if (dataMap.containsKey("dataSetCommandList")) {
	                m_dataSet.setCommandList(AppUtils.makeVector(dataMap.get("dataSetCommandList")));
	            }
	            
	            // filter list
	            if (dataMap.containsKey("dataSetFilterList")) {
	                m_dataSet.setFilterList(AppUtils.makeVector(dataMap.get("dataSetFilterList")));
	            }

	            // current key
	            if (dataMap.containsKey("dataSetCurrentKey")) {
	                // The current key is restored after the default key and lists so that
	                // populateList below works from the complete data set.
	                m_dataSet.setCurrentKey(m_form.getApplication(), (String)dataMap.get("dataSetCurrentKey"));
	            }

		        // rebuild the list after the data set values are restored
			    populateList();
	        }
			
		}

	}

    @Override
    public void initialize() {

        super.initialize();

        if (supportsIncrementalSearch()) {
        	// The starts-with filter is added only for fields that support incremental search; the
        	// search box later feeds it through setStartingText.
        	Hashtable attrValueTable = new Hashtable();
        	attrValueTable.put("type","startsWith");
        	m_dataSet.addListFilter(new AndroidStartsWithListFilter(attrValueTable));
        }
        String sTextSize = getAttribute("androidTextSize");
        if (!StringUtils.isEmpty(sTextSize)) {
        	// Float.valueOf throws NumberFormatException for a non-numeric androidTextSize.
        	m_textSizeFloat = Float.valueOf(sTextSize);
        }

        String sIncSearchTypes = getAttribute("incrementalSearchDataTagTypes");
        // The spinner lists are filled only when all three attributes are non-empty; for example
        // types "zip|name", labels "Zip|Name" and numeric "true|false" give two entries, the first
        // one numeric.
        if (!StringUtils.isEmpty(sIncSearchTypes)) {
            String sIncSearchLabels = getAttribute("incrementalSearchDataTagLabels");
            if (!StringUtils.isEmpty(sIncSearchLabels)) {
                String sIncSearchNumeric = getAttribute("incrementalSearchDataTagNumeric");
                if (!StringUtils.isEmpty(sIncSearchNumeric)) {
                    String[] saTypes = sIncSearchTypes.split("\\|");
                    String[] saLabels = sIncSearchLabels.split("\\|");
                    String[] saNumeric = sIncSearchNumeric.split("\\|");
                    for (int iType = 0; iType < saTypes.length; iType++) {
                        m_incSearchTypeList.add(saTypes[iType]);
                        m_incSearchLabelList.add(saLabels[iType]);
                        // Any value other than "true" (case-insensitive, trimmed) means text
                        // input.
                        boolean isNumeric = ((saNumeric[iType] != null) && (saNumeric[iType].trim().equalsIgnoreCase("true")));
                        m_incSearchNumericList.add(isNumeric);
                    }
                }
            }
        }

    }

	/**
	 * The key of this field's whittled values, built as the indexed multi-list builds it: form id,
	 * template id and field id, e.g. 12_3_45.
	 */
	protected String getWhittleKey() {
		return Long.toString(m_form.getId()) + "_" + getKey();
	}

	@Override
	public void addToWhittleValueList(String sValue) {
		// A new store is created for each call; add and get use the same whittle key, so they work
		// on the same values.
		WhittledValuesStore wvStore = new WhittledValuesStore(((AndroidAirMobilityForm) m_form).getContext());
		wvStore.addWhittledValue(getWhittleKey(), sValue);
	}
    
	@Override
	public int getCurrentIndexValue() {
		return m_iCurrentIndex;
	}
    
	@Override
	public Vector getWhittledValueList() {
		WhittledValuesStore wvStore = new WhittledValuesStore(((AndroidAirMobilityForm) m_form).getContext());
		return wvStore.getWhittledValueList(getWhittleKey());
	}

	@Override
	public void afterSelectChoiceSet() {
		super.afterSelectChoiceSet();
	}

	/**
	 * Retrieves the text typed in for an incremental search (null if not available).
	 * @return The text typed in for an incremental search (null if not available).
	 */
	public String getSearchText() {
		String sText = null;
		if (m_incSearchText != null) {
			sText = m_incSearchText.getText().toString().trim();
		}
		return sText;
	}

	/**
	 * Sets the text typed in for an incremental search.
	 * @param sText The text typed in for an incremental search.
	 */
	public void setSearchText(String sText) {
		if (m_incSearchText != null) {
			// Null becomes an empty box; the change fires onTextChanged and so refilters the list.
			m_incSearchText.setText((sText == null) ? "" : sText);
		}
	}

    /**
     * Populates the list view with the current choice set.
     */
    @Override
    public void populateList() {

        List<String> displayList = new ArrayList<String>();
        if (m_dataSet != null) {
	        for (int iChoice = 0; iChoice < m_dataSet.size(); iChoice++) {
	            // Windows-style "\r\n" breaks in the display text become single "\n" breaks.
	            displayList.add(StringUtils.strReplace(m_dataSet.getListItem(iChoice).getDisplayText(),"\r\n","\n"));
	        }
        }

        // getView is called for its side effect of creating m_listView when it is still null.
        getView();
        m_listView.setAdapter(
            new ArrayAdapter<String>(((AndroidAirMobilityForm)m_form).getContext(),
                                     android.R.layout.simple_list_item_checked, displayList) {
                public View getView(int iPosition, View convertView, ViewGroup parent) {
                    CheckedTextView ctv = (CheckedTextView)super.getView(iPosition, convertView, parent);
                    // Only a configured size is applied; otherwise the row keeps the size from
                    // simple_list_item_checked.
                    if (m_textSizeFloat != null) ctv.setTextSize(m_textSizeFloat);
                    return ctv;
                }
            }
        );
        // After the new adapter is set, the default value is applied before the check below.
        setValueToDefault();
        if (((m_listView.getCheckedItemPosition() < 0) && (m_listView.getAdapter().getCount() > 0))) {
            // If there is still no checked row and the list has items, the first row is checked;
            // this changes only the list view, not m_iCurrentIndex.
            m_listView.setItemChecked(0,true);
        }
    }

	@Override
	public void setCurrentIndexValue(int iIndex) {
		m_iCurrentIndex = iIndex;
        if (m_listView != null) {
            m_listView.setItemChecked(iIndex,true);
        }
	}

	@Override
	public void showAdditionalInfo() {
	    // Indexes the data set with the stored current index; empty info shows a fixed message.
	    String sInfo = m_dataSet.getListItem(getCurrentIndexValue()).getInfo();
	    String sMessage = StringUtils.isEmpty(sInfo) ? "No information is available." : sInfo;
	    m_form.displayMessage("Item Detail", sMessage, null);
	}

	public int getCurrentIndex() {
		return m_iCurrentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.m_iCurrentIndex = currentIndex;
	}
    
}
