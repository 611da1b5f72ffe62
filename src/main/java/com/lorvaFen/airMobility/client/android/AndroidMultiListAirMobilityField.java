/*
 * Shows a multi-select list field on Android in one of two modes and keeps its checked items in
 * step with the shared list data set. In stacked mode an expandable list with one group holds the
 * items, the group header shows the checked items joined together, and the check state lives in
 * m_selections. Otherwise a plain multiple-choice ListView holds the check state itself. getView
 * builds the layout once, populateList binds an adapter for the current mode and then applies the
 * default value, and most check changes go on to updateValue and the form's updateAllFields.
 * saveState and restoreState carry the field's settings and selections across a Bundle.
 */
package com.lorvaFen.airMobility.client.android;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.list.AndroidListFieldDataSet;
import com.lorvaFen.airMobility.client.android.ui.AmMultiListExpandableListView;
import com.lorvaFen.airMobility.client.android.utils.AppUtils;
import com.lorvaFen.airMobility.client.field.MultiListAirMobilityField;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;

public class AndroidMultiListAirMobilityField extends MultiListAirMobilityField implements AndroidAirMobilityField
{
    /**
     * Root view of the field; null until getView first runs and set back to null by exitForm, so
     * the next getView inflates it again.
     */
    protected View m_layout;
    /**
     * In stacked mode this holds an AmMultiListExpandableListView, and populateList and
     * setListHeight cast it to ExpandableListView; otherwise it holds a plain ListView in
     * multiple-choice mode.
     */
    protected ListView m_listView;
    protected ListAdapter m_listAdapter;
    /**
     * Checked state for stacked mode only, one entry per data set position; methods that find it
     * null allocate it at the data set's size, all false.
     */
    protected boolean[] m_selections;
    /**
     * Stays null unless the androidTextSize attribute is set; only the non-stacked adapter applies
     * it.
     */
    protected Float m_textSizeFloat;
    protected Map m_heightMap = new HashMap();

    /**
     * Constructor
     */
    public AndroidMultiListAirMobilityField(long iTemplateId, long iId, String sPrompt, boolean isRequired, String sDefaultValue)
    {
        super(iTemplateId, iId, sPrompt, isRequired, sDefaultValue);
        // The display value starts out as the default value passed to the constructor.
        m_sDisplayValue = sDefaultValue;
    }

    /**
     * Is the given item checked?
     */
    public boolean isItemChecked(int iIndex)
    {
        boolean isChecked = false;
        
        // Stacked mode answers from m_selections, because its rows check themselves and are not
        // tracked by the ListView; iIndex must be below the array length.
        if (m_isStacked)
        {
            if (m_selections == null)
            {
                int iLength = 0;
                if (m_dataSet != null)
                    iLength = m_dataSet.size();
                
                m_selections= new boolean[iLength];
            }
            isChecked = m_selections[iIndex];
        }
        else
        {
            // Before getView has run there is no list view, so every item reads as unchecked.
            if (m_listView != null)
                isChecked = m_listView.isItemChecked(iIndex);
        }
        return isChecked;
    }

    /**
     * Explicitly set the given item's checked state
     */
    public void setItemChecked(int iIndex, boolean isChecked)
    {
        // iIndex must fall inside m_selections in stacked mode; in non-stacked mode the call is
        // ignored while there is no list view.
        if (m_isStacked)
        {
            if (m_selections == null)
            {
                int iLength = 0;
                if (m_dataSet != null)
                    iLength = m_dataSet.size();
                m_selections= new boolean[iLength];
            }
            m_selections[iIndex] = isChecked;
        }
        else
        {
            if (m_listView != null)
                m_listView.setItemChecked(iIndex, isChecked);
        }

        ((AndroidAirMobilityForm)m_form).updateAllFields();
        
    }
    
    /**
     * Reset all selections
     */
    public void clearSelections()
    {
        // With no data set this method does nothing, and unlike setItemChecked it never refreshes
        // the form.
        if (m_dataSet != null)
        {
            if (m_isStacked)
            {
                if (m_selections == null)
                {
                    int iLength = 0;
                    if (m_dataSet != null)
                        iLength = m_dataSet.size();
                    
                    m_selections= new boolean[iLength];
                }
                for (int iSelection = 0; iSelection < m_selections.length; iSelection++)
                {
                    m_selections[iSelection] = false;
                }
            }
            else
            {
                if (m_listView != null)
                {
                    for (int iItem = 0; iItem < m_dataSet.size(); iItem++)
                    {
                        m_listView.setItemChecked(iItem, false);
                    }
                }
            }
        }
    }

    /**
     * Set the value of the field from a list of indexes
     */
    public void setValue(int[] iaListIndex)
    {
        // Stacked mode starts from a fresh all-false array sized to the data set, which drops any
        // selections made earlier.
        if (m_isStacked)
        {
            int iLength = 0;
            if (m_dataSet != null)
                iLength = m_dataSet.size();
            m_selections= new boolean[iLength];

            for (int iSelection = 0; iSelection < m_selections.length; iSelection++)
            {
                m_selections[iSelection] = false;
            }
        }

        if (m_dataSet != null)
        {
            // Each data set position is checked only if it appears in iaListIndex. For a data set
            // of 4 and indexes {1, 3}, items 1 and 3 are checked and 0 and 2 are cleared. Indexes
            // outside the data set, and repeated indexes, have no effect.
            for (int iChoice = 0; iChoice < m_dataSet.size(); iChoice++)
            {
                boolean isSelected = false;
                for (int iIndex = 0; iIndex < iaListIndex.length; iIndex++)
                {
                    if (iaListIndex[iIndex] == iChoice)
                    {
                        isSelected = true;
                        break;
                    }
                }
                setItemChecked(iChoice, isSelected);
            }
        }
        
        updateValue();
    }

    /**
     * Add to the list. When stacked, the new item is added selected.
     */
    @Override
    public void addItemToList(String sValue)
    {
        // In stacked mode m_selections grows by one entry, so it keeps the same length as the list
        // after the item is added.
        super.addItemToList(sValue);
        
        if (m_isStacked)
        {
            if (m_selections == null)
            {
                m_selections = new boolean[1];
                m_selections[0] = true;
            }
            else
            {
                // For example, an array of length 3 is copied into a new array of length 4, and
                // index 3 is set true so the new item starts out checked.
                boolean[] newSelections = new boolean[m_selections.length + 1];
                System.arraycopy(m_selections, 0, newSelections, 0, m_selections.length);

                newSelections[m_selections.length] = true;
                this.m_selections = newSelections;
            }
        }
    }

    public void initialize()
    {
        super.initialize();
        // Float.valueOf throws NumberFormatException if the attribute is not a number.
        String sTextSize = this.getAttribute("androidTextSize");
        if (StringUtils.isEmpty(sTextSize) == false)
        {
            m_textSizeFloat = Float.valueOf(sTextSize);
        }
    }

    public void postInitialize()
    {
        super.postInitialize();
        // populateList needs the attributes read during initialize, such as the text size, so it
        // runs only once initialization has finished.
        populateList();
    }

    public void setListHeight()
    {
        int iHeight = 56;
        if (((ExpandableListView)m_listView).isGroupExpanded(0) && m_dataSet != null)
        {
            for (int iChoice = 0; iChoice < m_dataSet.size(); iChoice++)
            {
                int iItemHeight = 0;
                View childView = m_listView.findViewWithTag("lv_" + iChoice);
                if (childView != null) iItemHeight += childView.getHeight();
                if (iItemHeight == 0)
                {
                    iItemHeight = 73;
                }
                iHeight += iItemHeight;
            }
        }
    }

    /**
     * Synchronized, and it builds the view only once, so populateList and the rest of the code can
     * call it freely and get the same layout each time.
     */
    public synchronized View getView()
    {
        if (m_layout == null)
        {
            if (this.m_isStacked)
            {
                if (AndroidAirMobilityApplication.isTablet(((AndroidAirMobilityForm)m_form).getContext()))
                {
                    m_layout = ((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(
                            R.layout.am_tablet_stacked_multi_list, null);
                    
                    TextView labelTextView = (TextView)m_layout.findViewById(R.id.label);
                    // The tablet label always ends in one colon: "Crew" becomes "Crew:" and
                    // "Crew:" stays as it is. The phone layout below does the opposite and strips
                    // one trailing colon.
                    String sPrompt = m_sPrompt == null ? "" : m_sPrompt;
                    if (!sPrompt.endsWith(":")) sPrompt += ":";
                    labelTextView.setText(sPrompt);
                }
                else
                {
                    m_layout = ((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(
                            R.layout.am_stacked_multi_list, null);
                    TextView labelTextView = (TextView)m_layout.findViewById(R.id.label);
                    String s = m_sPrompt == null ? "" : m_sPrompt;
                    labelTextView.setText(s.endsWith(":") ? s.substring(0, s.length() - 1) : s);                
                }
                AmMultiListExpandableListView elv = 
                    (AmMultiListExpandableListView)m_layout.findViewById(R.id.am_multi_choice_expandable_list_view);
                // Gives the custom expandable list a reference back to this field.
                elv.setMultiListField(this);
                
                elv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
                {
                    @Override
                    public void onGroupCollapse(int groupPosition)
                    {
                        setListHeight();
                    }
                });
                
                elv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
                {
                    @Override
                    public void onGroupExpand(int groupPosition)
                    {
                        setListHeight();
                    }
                });

                // In stacked mode doEitherOrCheck returns at once because of its m_isStacked test,
                // so this listener comes down to updating the value and refreshing the form.
                elv.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int iPosition, long iId)
                    {
                        doEitherOrCheck(iPosition, m_listView.isItemChecked(iPosition));
                        updateValue();
                        ((AndroidAirMobilityForm)m_form).updateAllFields();
                    }
                });
                
                m_listView = elv;
                
                if (m_repeatingSequence != null)
                {
                    // Fields in a repeating sequence get an add button, and tapping it runs
                    // prepareAdd and then show on that sequence.
                    View addButtonView = ((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(
                            R.layout.am_rs_add_button, null);
                    LinearLayout llControlLayout = (LinearLayout)m_layout.findViewById(R.id.control_layout);
                    llControlLayout.addView(addButtonView);
                    Button addButton = (Button)addButtonView.findViewById(R.id.am_rs_add_button);
                    addButton.setOnClickListener(new Button.OnClickListener()
                    {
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
                // Non-stacked path: a flat ListView that tracks multiple checked items by itself.
                m_layout = (FrameLayout)((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(
                        R.layout.am_multi_choice_list, null);

                m_listView = (ListView)m_layout.findViewById(R.id.am_multi_choice_list_view);
                // With item focus turned off, a tap on a row reaches the list's item click
                // handling, which toggles that row's check state.
                m_listView.setItemsCanFocus(false);
                m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                TextView emptyTextView = (TextView)m_layout.findViewById(R.id.empty_text);
                // The empty text view shows whenever the adapter has no items, and its text can be
                // replaced by the emptyMessage attribute below.
                m_listView.setEmptyView(emptyTextView);

                m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int iPosition, long iId)
                    {
                        // The ListView toggles the row before it calls this listener, so
                        // isItemChecked gives the state after the tap.
                        doEitherOrCheck(iPosition, m_listView.isItemChecked(iPosition));
                        updateValue();
                        ((AndroidAirMobilityForm)m_form).updateAllFields();
                    }
                });

                String sEmptyMessage = getAttribute("emptyMessage");
                if (StringUtils.isEmpty(sEmptyMessage) == false)
                {
                    emptyTextView.setText(sEmptyMessage);
                }
            }
        }
        return m_layout;
    }

    /**
     * Handle this check possibly being an either or check
     */
    public boolean doEitherOrCheck(int iIndex, boolean isChecked)
    {
        // Either-or handling applies only in non-stacked mode, with the option on and an either-or
        // index of 0 or more. Say item 0 is the either-or item. Checking 0 clears every other
        // item. Checking item 2 clears 0. Clearing item 2 while no item other than 0 is still
        // checked checks 0 again.
        if (!m_isStacked && m_isEitherOr && m_iEitherOrItem >= 0)
        {
            if (iIndex == m_iEitherOrItem && isChecked)
            {
                if (m_dataSet != null)
                {
                    for (int iChoice = 0; iChoice < m_dataSet.size(); iChoice++)
                    {
                        // Each call here goes through setItemChecked, so the form refreshes once
                        // for every other item in the list.
                        if (iChoice != iIndex)
                            setItemChecked(iChoice, false);
                    }
                }
                return false;
            }
            else if (iIndex != m_iEitherOrItem)
            {
                if (!isChecked)
                {
                    boolean anyChecked = false;
                    if (m_dataSet != null)
                    {
                        for (int iChoice = 0; iChoice < m_dataSet.size(); iChoice++)
                        {
                            // Both the either-or item and the item just cleared are left out of
                            // the count, so only the remaining items decide whether the either-or
                            // item comes back.
                            if (iChoice != m_iEitherOrItem && iChoice != iIndex)
                            {
                                if (isItemChecked(iChoice))
                                {
                                    anyChecked = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!anyChecked)
                    {
                        setItemChecked(m_iEitherOrItem, true);
                    }
                }
                else
                {
                    setItemChecked(m_iEitherOrItem, false);
                }
            }
        }
        // Every path returns false; the method acts only through its setItemChecked calls.
        return false;
    }
    
    protected String getHeaderText()
    {
        StringBuffer sbText = new StringBuffer();
    
        // An empty or missing data set shows the "< Select >" prompt in place of a list of checked
        // items.
        if (m_dataSet == null || m_dataSet.isEmpty())
        {
            return "< Select >";
        }

        for (int iChoice = 0; iChoice < m_dataSet.size(); iChoice++)
        {
            if (this.isItemChecked(iChoice))
            {
                sbText.append(m_dataSet.getListItem(iChoice).getDisplayText());
                sbText.append(" | ");
            }
        }
        // The separator is added after every checked item, so its last 3 characters are removed at
        // the end. With "A" and "C" checked, "A | C | " becomes "A | C"; with nothing checked, the
        // prompt is shown.
        return sbText.length() == 0 ? "< Select >" : sbText.substring(0, sbText.length() - 3);
    }
    
    protected void updateHeader()
    {
        if (m_listView != null)
        {
            // The header text view exists only inside the stacked group view, so in any other case
            // nothing is found and nothing changes.
            TextView tv = (TextView)m_listView.findViewById(R.id.am_stacked_multi_list_header_text);
            if (tv != null)
            {
                tv.setText(getHeaderText());
            }
        }
    }

    public void populateList()
    {
        // Makes sure m_listView exists before an adapter is set on it.
        getView();

        List<String> displayList;
        if (m_dataSet == null)
        {
            displayList = new ArrayList<String>();
        }
        else
        {
            // The string list is used only by the non-stacked ArrayAdapter; the stacked adapter
            // reads items straight from m_dataSet.
            displayList = ((AndroidListFieldDataSet)m_dataSet).getArrayList();
        }
        
        if (m_isStacked)
        {
            ((ExpandableListView)m_listView).setAdapter(new BaseExpandableListAdapter()
            {
                @Override
                public Object getChild(int iGroupPosition, int iChildPosition)
                {
                    // The single group's children are the data set items, in data set order.
                    return m_dataSet.getListItem(iChildPosition);
                }

                public long getChildId(int iGroupPosition, int iChildPosition)
                {
                    return iChildPosition;
                }

                public View getChildView(int iGroupPosition, int iChildPosition, boolean isLastChild,
                        View view, ViewGroup parent)
                {
                    CheckedTextView ctv;
                    if (view != null && view instanceof CheckedTextView)
                    {
                        // Use the view.
                        ctv = (CheckedTextView)view;
                    }
                    else
                    {
                        ctv = (CheckedTextView)((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(
                            R.layout.am_multi_choice_list_item, parent, false);
                    }
                    // Reads m_selections at this position, so the array must already cover every
                    // data set position when the list draws.
                    ctv.setChecked(m_selections[iChildPosition]);
                    ctv.setText(m_dataSet.getListItem(iChildPosition).getDisplayText());
                    // The tag "lv_<position>" lets the click handler below recover the row
                    // position, and lets setListHeight find each row.
                    ctv.setTag("lv_" + iChildPosition);
                    ctv.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            // Stacked rows toggle themselves on click. The tag "lv_5" gives
                            // substring "5", which parses to 5, and the new state is stored in
                            // m_selections[5]. The header text, the value and the form are then
                            // refreshed.
                            boolean isChecked = !((CheckedTextView)view).isChecked();
                            ((CheckedTextView)view).setChecked(isChecked);
                            String sTag = (String)view.getTag();
                            if (!StringUtils.isEmpty(sTag) && sTag.startsWith("lv_"))
                            {
                                String sPosition = sTag.substring(3);
                                int iPosition = Integer.parseInt(sPosition);
                                m_selections[iPosition] = isChecked;
                            }
                            updateHeader();
                            updateValue();
                            ((AndroidAirMobilityForm)m_form).updateAllFields();
                        }
                    });
                    
                    if (!AndroidAirMobilityApplication.isTablet(((AndroidAirMobilityForm)m_form).getContext()))
                    {
                        // On phones, stacked rows use a fixed text size of 15; the androidTextSize
                        // attribute is not applied here.
                        ctv.setTextSize(15);
                    }
                    
                    ctv.invalidate();
                    return ctv;
                }

                public int getChildrenCount(int iGroupPosition)
                {
                    return m_dataSet == null ? 0 : m_dataSet.size();
                }

                public Object getGroup(int iGroupPosition)
                {
                    // The group object is the prompt with one trailing colon removed, the same
                    // rule the phone label uses.
                    String s = m_sPrompt == null ? "" : m_sPrompt;
                    return s.endsWith(":") ? s.substring(0, s.length() - 1) : s;
                }

                public int getGroupCount()
                {
                    // There is always exactly one group, the collapsible header that holds every
                    // item.
                    return 1;
                }

                public long getGroupId(int iGroupPosition)
                {
                    return iGroupPosition;
                }

                public View getGroupView(int iGroupPosition, boolean isExpanded, View view,
                        ViewGroup parentView)
                {
                    LinearLayout layout;
                    if (view != null && view instanceof LinearLayout)
                    {
                        layout = (LinearLayout)view;
                    }
                    else
                    {
                        layout = (LinearLayout)((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(
                                R.layout.am_stacked_multi_list_header, parentView, false);
                    }
                    TextView tv = (TextView)layout.findViewById(R.id.am_stacked_multi_list_header_text);
                    // The header is rebuilt from the current selections each time the group view
                    // is bound, so expanding or collapsing shows the latest choices.
                    tv.setText(getHeaderText());
                    return layout;
                }

                public boolean hasStableIds()
                {
                    // Ids are taken from positions, and positions map straight onto data set
                    // indexes.
                    return true;
                }

                public boolean isChildSelectable(int groupPosition, int childPosition)
                {
                    return true;
                }
            });            
        }
        else
        {
            // Uses the platform's built-in multiple-choice row, whose root is a CheckedTextView,
            // which is what makes the cast in getView work.
            m_listView.setAdapter(new ArrayAdapter<String>(((AndroidAirMobilityForm)m_form).getContext(),
                android.R.layout.simple_list_item_multiple_choice, displayList)
            {
                @Override
                public View getView(int iPosition, View convertView, ViewGroup parent)
                {
                    CheckedTextView ctv = (CheckedTextView)super.getView(iPosition, convertView, parent);
                    if (m_textSizeFloat != null)
                    {
                        ctv.setTextSize(m_textSizeFloat.floatValue());
                    }
                    return ctv;
                }
            });
        }
        // Runs after the adapter is set, so the default value is applied to rows that are already
        // bound.
        setValueToDefault();
    }

    public void exitForm()
    {
        super.exitForm();
        // m_dataSet must not be null here.
        m_dataSet.clearFilters();
        // Dropping the view references makes the next getView inflate a fresh layout rather than
        // reuse views from the form that was left.
        m_layout = null;
        m_listView = null;
    }

    @Override
    public void saveState(Bundle outState)
    {
        // The map is stored as one Serializable under a key made from the template id and field
        // id, so several fields can share one Bundle. Boolean and int settings are autoboxed, and
        // m_selections is stored as it is, even when null.
        HashMap dataMap = new HashMap();
        dataMap.put("permChoicesAddedTable", this.m_permChoicesAddedTable);
        dataMap.put("permChoices", this.m_permChoices);
        dataMap.put("mandatoryValuesList", this.m_mandatoryValuesList);
        dataMap.put("isEitherOr", this.m_isEitherOr);
        dataMap.put("eitherOrItem", this.m_iEitherOrItem);
        dataMap.put("allowAdd", this.m_allowAdd);
        dataMap.put("selections", m_selections);

        // Data set keys and lists are stored only when present, and restoreState checks with
        // containsKey before it reads them back.
        if (m_dataSet != null)
        {
            if (StringUtils.isEmpty(m_dataSet.getDefaultKey()) == false)
            {
                dataMap.put("dataSetDefaultKey", m_dataSet.getDefaultKey());
            }
            if (m_dataSet.getCommandList() != null)
            {
                dataMap.put("dataSetCommandList", m_dataSet.getCommandList());
            }
            if (m_dataSet.getFilterList() != null)
            {
                dataMap.put("dataSetFilterList", m_dataSet.getFilterList());
            }
            if (StringUtils.isEmpty(m_dataSet.getCurrentKey()) == false)
            {
                dataMap.put("dataSetCurrentKey", m_dataSet.getCurrentKey());
            }
        }

        outState.putSerializable("field_data_" + getTemplateId() + "_" + getId(), dataMap);
    }

    @Override
    public void restoreState(Bundle savedInstanceState)
    {
        HashMap dataMap = null;
        try
        {
            dataMap = (HashMap)savedInstanceState.getSerializable("field_data_" + getTemplateId() + "_" + getId());
        }
        catch (Throwable t)
        {
            // If reading the map fails, the error is reported silently through ACRA, dataMap stays
            // null, and nothing is restored.
            ACRA.getErrorReporter().handleSilentException(t);
        }
        if (dataMap != null)
        {
            this.m_permChoicesAddedTable = AppUtils.makeHashtable(dataMap.get("permChoicesAddedTable"));
            this.m_permChoices = AppUtils.makeVector(dataMap.get("permChoices"));
            this.m_mandatoryValuesList = AppUtils.makeVector(dataMap.get("mandatoryValuesList"));
            // These unboxing casts assume the map came from saveState; a missing key would throw
            // when unboxed.
            this.m_isEitherOr = (Boolean)dataMap.get("isEitherOr");
            this.m_iEitherOrItem = (Integer)dataMap.get("eitherOrItem");
            this.m_allowAdd = (Boolean)dataMap.get("allowAdd");
            // The restored array is used as it is, with no check that its length matches the data
            // set.
            this.m_selections = (boolean[])dataMap.get("selections");

            if (m_dataSet != null)
            {
                if (dataMap.containsKey("dataSetDefaultKey"))
                {
                    m_dataSet.setDefaultKey((String)dataMap.get("dataSetDefaultKey"));
                }
                if (dataMap.containsKey("dataSetCommandList"))
                {
                    this.m_dataSet.setCommandList(AppUtils.makeVector(dataMap.get("dataSetCommandList")));
                }
                if (dataMap.containsKey("dataSetFilterList"))
                {
                    this.m_dataSet.setFilterList(AppUtils.makeVector(dataMap.get("dataSetFilterList")));
                }
                if (dataMap.containsKey("dataSetCurrentKey"))
                {
                    this.m_dataSet.setCurrentKey(m_form.getApplication(), (String)dataMap.get("dataSetCurrentKey"));
                }
                // Rebinds the adapter against the restored data set state; populateList ends by
                // calling setValueToDefault.
                populateList();
            }
        }
    }
    
    /**
     * Checks the item holding the value (a mandatory value), if the current list has one.
     */
    public void addValue(String sValue)
    {
        // findValue returns a negative index when the value is not in the current list, and then
        // nothing changes. m_dataSet must not be null.
        int iIndex = m_dataSet.findValue(sValue);
        if (iIndex >= 0)
        {
            setItemChecked(iIndex, true);
            updateHeader();
            updateValue();
        }
    }
    
    /**
     * Returns the live array, so any change a caller makes shows up directly in the stacked rows.
     */
    public boolean[] getSelections()
    {
        return m_selections;
    }
    
    public void setSelections(boolean[] selections)
    {
        // Replaces the array reference as it is; stacked rows read it at their positions, so it
        // should have one entry per data set item.
        this.m_selections = selections;
    }
}
