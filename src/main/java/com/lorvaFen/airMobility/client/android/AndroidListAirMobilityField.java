/*
 * Builds and keeps the Android view for a list field, either a spinner (stacked) or a
 * single-choice checked ListView, and fills it with strings from the field's data set. getView
 * inflates the layout once and caches it; populateList calls getView first, so the widgets exist
 * before adapters are attached. Selection events set m_selectedListItem from the data set by
 * position and then ask the form to refresh every field. saveState and restoreState move allowAdd,
 * the append command table and data-set keys and lists through a Bundle, and exitForm drops the
 * cached views so the next getView rebuilds them.
 */
package com.lorvaFen.airMobility.client.android;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.list.AndroidListFieldDataSet;
import com.lorvaFen.airMobility.client.android.utils.AppUtils;
import com.lorvaFen.airMobility.client.field.ListAirMobilityField;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;

/**
 * This class extends ListAirMobilityField and implements AndroidAirMobilityField.
 * It provides View-level support for implementing standard radio button ("single
 * choice") picklists and drop-down ("stacked list") picklists of client data on
 *  Android devices.
 */
public class AndroidListAirMobilityField extends ListAirMobilityField implements AndroidAirMobilityField 
{
	/**
	 * m_layout also serves as the built-once flag for getView; only one of m_listView or m_spinner
	 * is set, depending on m_isStacked.
	 */
	protected View m_layout;
	protected ListView m_listView;
	protected Spinner m_spinner;
	/**
	 * Null leaves list rows at the default text size; set from the androidTextSize attribute in
	 * initialize.
	 */
	protected Float m_textSizeFloat;

	/**
	 * This is the only constructor for the class.
	 * <pre>
	 * <b>Attributes</b>
	 *   emptyMessage: A message that appears when the list is displayed as a standard list
	 *   but the field is empty
	 *   androidTextSize: Explicit text size of the list items
	 */
	public AndroidListAirMobilityField(long iTemplateId,long iId,String sPrompt,boolean isRequired,String sDefaultValue) 
	{
		super(iTemplateId,iId,sPrompt,isRequired,sDefaultValue);
	}
	
	/**
	 * Only the ListView form is updated; when the field is shown as a spinner this does nothing.
	 */
	@Override protected void updateUiListValue (int iChoice,String sDisplay)
	{		
		if (m_listView != null)
		{
			@SuppressWarnings("unchecked")
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) m_listView.getAdapter();
			
			// The adapter has no replace call and removes by value (the first equal row), so the
			// rows are put back with the new string at iChoice; iChoice must be a valid adapter
			// position.
			List<String> rows = new ArrayList<String>();
			// For example, rows A,B,C with iChoice 1 and sDisplay "X" become A,X,C.
			for (int iRow = 0; iRow < adapter.getCount(); iRow++)
				rows.add(iRow == iChoice ? sDisplay : adapter.getItem(iRow));
			adapter.clear();
			adapter.addAll(rows);
			
			// Also update the visible row directly, if it can be found by its tag
			TextView textView = (TextView) m_listView.findViewWithTag("lv_" + iChoice);
			
			// The row may be off screen or carry no such tag, in which case only the adapter
			// change shows.
			if (textView != null)
				textView.setText(sDisplay);
		}
	}
	
	/**
	 * Synchronized so that two callers cannot each inflate and cache a separate layout.
	 */
	@Override public synchronized View getView()
	{
		if (m_layout == null)
		{
			if (m_isStacked)
			{
				int iLayout;
				
				if (AndroidAirMobilityApplication.isTablet(((AndroidAirMobilityForm) m_form).getContext()))
					iLayout = R.layout.am_tablet_stacked_list;
				else
					iLayout = R.layout.am_stacked_list;
				
				m_layout = ((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(iLayout, null);
				
				TextView textView = (TextView) m_layout.findViewById(R.id.label);
				
				// A null prompt gives the label ":"; "Name" becomes "Name:", while "Name:" is kept
				// as is.
				String sLabel = m_sPrompt == null ? "" : m_sPrompt;
				
				if (!sLabel.endsWith(":"))
					sLabel += ":";
				
				textView.setText(sLabel);
				
				m_spinner = (Spinner) m_layout.findViewById(R.id.am_stacked_list_spinner);
				
				m_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent,View v,int iIndex,long iId) 
					{
						// The spinner position is used directly as the data set index, so the
						// adapter rows must stay in the data set's order.
						m_selectedListItem = m_dataSet.getListItem(iIndex);						
						
						((AndroidAirMobilityForm) m_form).updateAllFields();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0)
					{					
						setValueToDefault();
						
						((AndroidAirMobilityForm) m_form).updateAllFields();
					}	
				});
				
				// Now configure the repeating sequence widgets, if any
				
				if (m_repeatingSequence != null)
				{ 
				     // The add button is appended into control_layout; a click prepares the
				     // repeating sequence and only then shows it.
				     final View addButtonView = ((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(R.layout.am_rs_add_button,null);
				     
				     LinearLayout controlLayout = (LinearLayout) m_layout.findViewById(R.id.control_layout);
				     
				     controlLayout.addView(addButtonView);
				     
				     Button addButton = (Button) addButtonView.findViewById(R.id.am_rs_add_button);
				     
				     addButton.setOnClickListener(new View.OnClickListener() 
					{	
						@Override
						public void onClick(View v)
						{
							m_repeatingSequence.prepareAdd();
							
							m_repeatingSequence.show();
						}
					});	
				}
			}
			else
			{				
				m_layout = ((AndroidAirMobilityForm) m_form).getLayoutInflater().inflate(R.layout.am_single_choice_list,null);

				m_listView = (ListView) m_layout.findViewById(R.id.list_view);

				// Unfocusable rows let a tap reach the list's item click listener instead of a
				// child view.
				m_listView.setItemsCanFocus(false);
				m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

				m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			   	{
			   		@Override
					public void onItemClick(AdapterView<?> a,View v,int iIndex,long id)
				   {
						m_selectedListItem = m_dataSet.getListItem(iIndex);						
						
						((AndroidAirMobilityForm) m_form).updateAllFields();
				   }
			   	});
				
				TextView emptyTextView = (TextView) m_layout.findViewById(R.id.empty_text);
						   
			    // The empty view is shown in place of the list while the adapter has no rows.
			    m_listView.setEmptyView(emptyTextView);
				
				String sEmptyMessage = getAttribute("emptyMessage");
				
				if (!StringUtils.isEmpty(sEmptyMessage))
					emptyTextView.setText(sEmptyMessage);
			}
		}
		
		return m_layout;
	}

	@Override public void populateList()
	{
		// Ensures m_spinner or m_listView exists, since they are null before the first getView and
		// after exitForm.
		getView();
		
		List<String> data = ((AndroidListFieldDataSet) m_dataSet).getArrayList();		
		
		if (m_isStacked)
		{
			ArrayAdapter<String> stackListAdapter = new ArrayAdapter<String>(((AndroidAirMobilityForm) m_form).getContext(), android.R.layout.simple_spinner_item,data);
		    
			stackListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    
			m_spinner.setAdapter(stackListAdapter);   
			
			// The default is applied after the adapter is set so the selection lands on the new
			// rows.
			setValueToDefault();
		}
		else
		{
			m_listView.setAdapter(new ArrayAdapter<String>(((AndroidAirMobilityForm) m_form).getContext(),android.R.layout.simple_list_item_checked,data)
			{
			   @Override
			   public View getView(int iIndex,View convertView, ViewGroup parent)
			   {
			       // simple_list_item_checked rows are TextViews, which is why the cast holds.
			       TextView view = (TextView) super.getView(iIndex,convertView,parent);
			       
			       if (m_textSizeFloat != null)
			    	   view.setTextSize(m_textSizeFloat);
			       
			       return view;
			   }
			});		
			
			setValueToDefault();
			
			// If the default left nothing checked and rows exist, row 0 is checked on screen;
			// setItemChecked does not fire the click listener, so m_selectedListItem is not set
			// here.
			if ((m_listView.getCheckedItemPosition() < 0) && (m_listView.getAdapter().getCount() > 0))
				m_listView.setItemChecked(0,true);
		}
	}

	@Override public void enterField()
	{
		super.enterField();
		
		// Only the ListView form is checked; a spinner with rows always has a selection.
		if ((m_listView != null) && (m_listView.getCheckedItemPosition() < 0))
			setValueToDefault();
	}
	
	@Override public void exitForm()
	{
		super.exitForm();
		
		m_dataSet.clearFilters();  // Don't keep filter information once the form is closed
		
		// Clearing the views makes the next getView inflate fresh widgets for the next form.
		m_layout = null;
		m_listView = null;
		m_spinner = null;
	}
	
	@SuppressWarnings("unchecked")
	@Override public void saveState (Bundle savedInstanceState)
	{
		// A HashMap is Serializable, so the whole set goes into the Bundle as one entry.
		HashMap<String,Object> attributes = new HashMap<String,Object>();
        
		attributes.put("allowAdd",m_allowAdd);        
		attributes.put("appendCommandTable",m_appendCommandTable);
        
        if (m_dataSet != null)
        {
            // Empty or null values are left out, so restoreState keeps the data set's own value
            // for them.
            if (!StringUtils.isEmpty(m_dataSet.getDefaultKey()))
            	attributes.put("dataSetDefaultKey",m_dataSet.getDefaultKey());

            if (m_dataSet.getCommandList() != null)
            	attributes.put("dataSetCommandList",m_dataSet.getCommandList());
            
            if (m_dataSet.getFilterList() != null)
            	attributes.put("dataSetFilterList",m_dataSet.getFilterList());
 
            if (!StringUtils.isEmpty(m_dataSet.getCurrentKey()))
            	attributes.put("dataSetCurrentKey",m_dataSet.getCurrentKey());
        }
     
        // The key must match the one in restoreState; template 3 and id 7 give "field_data_3_7".
        String sKey = "field_data_" + getTemplateId() + "_" + getId();
        
        savedInstanceState.putSerializable(sKey,attributes);
	}
	
	@SuppressWarnings("unchecked")
	@Override public void restoreState(Bundle savedInstanceState)
	{
		HashMap<String,Object> attributes = null;

		// A failed read or cast is reported silently through ACRA and leaves attributes null, so
		// nothing is restored.
		try
		{
			String sKey = "field_data_" + getTemplateId() + "_" + getId();
			
			attributes = (HashMap<String,Object>) savedInstanceState.getSerializable(sKey);		
		}
		catch (Throwable e1)
		{
			ACRA.getErrorReporter().handleSilentException(e1);
		}
		
		if (attributes != null)
		{
			// The value is unboxed straight from the map, so the saveState bundle must always
			// contain allowAdd.
			m_allowAdd = (Boolean) attributes.get("allowAdd");
			
			if (m_dataSet != null)
			{
				if (attributes.containsKey("dataSetDefaultKey"))
					m_dataSet.setDefaultKey((String) attributes.get("dataSetDefaultKey"));
				
				if (attributes.containsKey("dataSetCommandList"))
					m_dataSet.setCommandList(AppUtils.makeVector(attributes.get("dataSetCommandList")));
				
				if (attributes.containsKey("dataSetFilterList"))
					m_dataSet.setFilterList(AppUtils.makeVector(attributes.get("dataSetFilterList")));
				
				if (attributes.containsKey("dataSetCurrentKey"))
					m_dataSet.setCurrentKey(m_form.getApplication(),(String) attributes.get("dataSetCurrentKey"));
				
				// The list is rebuilt after the keys and lists are restored so the rows reflect
				// the restored filters and current key.
				populateList();
			}		
			
			// The append commands are reapplied only after populateList, and only when a table
			// came back.
			m_appendCommandTable = AppUtils.makeHashtable(attributes.get("appendCommandTable"));
			
			if (m_appendCommandTable != null)
				applyAppendedCommands();
		}
	}

	@Override public void initialize()
	{
		super.initialize();
		
		String sTextSize = getAttribute("androidTextSize");
		
		// A value that is not a number makes Float.valueOf throw NumberFormatException.
		if (!StringUtils.isEmpty(sTextSize))
			m_textSizeFloat = Float.valueOf(sTextSize);
	}	
	
	/**
	 * Goes to whichever widget was built and does nothing before getView; a spinner selection
	 * fires onItemSelected, which updates m_selectedListItem, but setItemChecked does not fire the
	 * list's click listener.
	 */
	@Override public void setSelectedItem(int iIndex)
	{
		if (m_isStacked)
		{
			if (m_spinner != null)
				m_spinner.setSelection(iIndex);
		}
		else if (m_listView != null)
			m_listView.setItemChecked(iIndex,true);
	}
}
