/*
 * Shows a contact list as an Android ListView sorted by last name and then first name, with an add
 * button and a per-contact menu for notes, editing and deletion. initialize builds the menu labels
 * from the edit and delete permissions. getView inflates and caches the layout. populateList turns
 * m_dataSet into rows of display name, lowercase first name, lowercase last name and reference id,
 * sorts them, and installs an adapter whose row taps reach doItemMenuAction. Adds, edits and notes
 * go through m_repeatingSequence. saveState and restoreState carry the field definitions,
 * permissions and data-set keys through a Bundle, and a restore rebuilds the list.
 */
package com.lorvaFen.airMobility.client.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.list.AndroidListItemCollection;
import com.lorvaFen.airMobility.client.android.utils.AppUtils;
import com.lorvaFen.airMobility.client.field.AirMobilityField;
import com.lorvaFen.airMobility.client.field.ContactListAirMobilityField;
import com.lorvaFen.airMobility.client.list.ListItem;
import com.lorvaFen.airMobility.client.list.ListItemCollection;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.acra.ACRA;

public class AndroidContactListAirMobilityField extends ContactListAirMobilityField implements AndroidAirMobilityField {
    protected static final String CANCEL_MENU_ITEM = "Cancel";
    protected static final String DELETE_MENU_ITEM = "Delete";
    protected static final String EDIT_MENU_ITEM = "Edit";
    protected static final String NOTES_MENU_ITEM = "Add Notes";

    /**
     * Cached root view built by getView; exitForm clears it so the next getView inflates a new
     * one.
     */
    protected View m_layout;
    protected ListView m_listView;
    /**
     * Text size taken from the androidTextSize attribute; null keeps the size set by the row
     * layout.
     */
    protected Float m_textSizeFloat;
    /**
     * Menu labels in the order Add Notes, Edit if allowed, Delete if allowed, Cancel, so there are
     * 2 to 4 of them; null until initialize runs, and row taps do nothing while it is null.
     */
    protected CharSequence[] m_saMenuItems;
    
    
    public AndroidContactListAirMobilityField(long iTemplateId, long iId, String sPrompt, ListItemCollection fieldDefinitionList) {
        super(iTemplateId, iId, sPrompt, fieldDefinitionList);
    }
    
    public void initialize() {
        super.initialize();
        String sTextSize = getAttribute("androidTextSize");
        if (!(StringUtils.isEmpty(sTextSize))) {
            // A non-numeric attribute makes Float.valueOf throw NumberFormatException; "14" gives
            // 14.0.
            m_textSizeFloat = Float.valueOf(sTextSize);
        }
        // The order matters because a row tap runs entry 0 directly when there are only two
        // entries. With edit and delete both off, the list is [Add Notes, Cancel], and a tap opens
        // the notes dialog at once.
        List<CharSequence> itemMenuList = new ArrayList<CharSequence>();
        itemMenuList.add(NOTES_MENU_ITEM);
        if (m_allowEdit) {
            itemMenuList.add(EDIT_MENU_ITEM);
        }
        if (m_allowDelete) {
            itemMenuList.add(DELETE_MENU_ITEM);
        }
        itemMenuList.add(CANCEL_MENU_ITEM);
        m_saMenuItems = new CharSequence[itemMenuList.size()];
        itemMenuList.toArray(m_saMenuItems);
    }
    
    /**
     * Synchronized so the layout is inflated only once; populateList also calls it to make sure
     * m_listView exists.
     */
    public synchronized View getView() {
        if (m_layout == null) {
            m_layout = ((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(R.layout.am_contact_list, null);
            m_listView = (ListView)m_layout.findViewById(R.id.list_view);
            m_listView.setItemsCanFocus(false);
            m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            TextView emptyTextView = (TextView)m_layout.findViewById(R.id.empty_text);
            // The list shows this text view whenever the adapter reports no items.
            m_listView.setEmptyView(emptyTextView);
            String sEmptyMessage = this.getAttribute("emptyMessage");
            if (!(StringUtils.isEmpty(sEmptyMessage))) {
                emptyTextView.setText(sEmptyMessage);
            }
            Button addButton = (Button)m_layout.findViewById(R.id.add_contact_button);
            addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The sequence is readied for a new entry before it is shown, the same
                    // prepare-then-show order that doItemMenuAction uses for edits.
                    m_repeatingSequence.prepareAdd();
                    m_repeatingSequence.show();
                }
            });
        }
        return m_layout;
    }
    
    /**
     * Drops the view references so a later getView builds fresh views from the form's inflater.
     */
    public void exitForm() {
        super.exitForm();
        m_layout = null;
        m_listView = null;
    }
    
    /**
     * Row layout: [0] display name, [1] lowercase first name, [2] lowercase last name, [3] the
     * item's value, which doItemMenuAction uses as the reference id. getFirstName and getLastName
     * must not return null, because both results are lowercased.
     */
    protected void addFieldValuesToList(List<String[]> sortList, ListItem contactListItem) {
        String sFirstName = getFirstName(contactListItem);
        String sLastName = getLastName(contactListItem);
        StringBuffer sbContact = new StringBuffer();
        sbContact.append(getContactName(contactListItem));
        sortList.add(new String[] { sbContact.toString(), sFirstName.toLowerCase(), sLastName.toLowerCase(), contactListItem.getValue() });
    }

    /**
     * doDelete runs only on Yes; No just dismisses the dialog.
     */
    @Override
    protected void verifyDelete(final String sReferenceId, final ListItem contactListItem) {
        new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getContext()).
            setIcon(android.R.drawable.ic_dialog_alert).
            setTitle(getPrompt()).
            setMessage("Delete this contact?").
            setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doDelete(sReferenceId, contactListItem);
                    }
                }
            ).
            setNegativeButton("No", null).
            show();
    }

    public void populateList() {
        final List<String[]> sortList = new ArrayList<String[]>();
        for (int iPosition = 0;iPosition < m_dataSet.size();iPosition++) {
            ListItem contactListItem = m_dataSet.getListItem(iPosition);
            addFieldValuesToList(sortList, contactListItem);
        }
        // The sort key is last name, then "_", then first name, and the "_" is added only when
        // there is a last name. Smith, Ann gives "smith_ann", and a first name of Bob alone gives
        // "bob". Because '_' (95) is below 'e' (101), "smith_ann" sorts before "smithe_bob".
        // Collections.sort is stable, so rows with equal keys keep their data-set order.
        Collections.sort(sortList, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                String[] sa1 = (String[])lhs;
                String[] sa2 = (String[])rhs;
                StringBuffer sb1 = new StringBuffer();
                if (!(StringUtils.isEmpty(sa1[2]))) {
                    sb1.append(sa1[2]).append("_");
                }
                if (!(StringUtils.isEmpty(sa1[1]))) {
                    sb1.append(sa1[1]);
                }
                StringBuffer sb2 = new StringBuffer();
                if (!(StringUtils.isEmpty(sa2[2]))) {
                    sb2.append(sa2[2]).append("_");
                }
                if (!(StringUtils.isEmpty(sa2[1]))) {
                    sb2.append(sa2[1]);
                }
                return sb1.toString().compareTo(sb2.toString());
            }
        });
        
        // Holds the display names in the same index order as sortList, so a position means the
        // same row in both lists.
        final List<String> displayList = new ArrayList<String>();
        for (int iItem = 0;iItem < sortList.size();iItem++) {
            String[] saItem = sortList.get(iItem);
            displayList.add(saItem[0]);
        }
        
        // The adapter is set for a stacked display as well, so the contacts show on a page with
        // other fields.
        getView();
        // Data-set observers are ignored, so the list changes only when populateList runs again
        // and installs a new adapter. getItem returns the row array, and every getView call
        // inflates a new row instead of reusing convertView.
        m_listView.setAdapter(new ListAdapter() {
            public void registerDataSetObserver(DataSetObserver observer) {}
            public void unregisterDataSetObserver(DataSetObserver observer) {}
            public int getCount() {
                return displayList.size();
            }
            public Object getItem(int iPosition) {
                return sortList.get(iPosition);
            }
            public long getItemId(int iPosition) {
                return iPosition;
            }
            public int getItemViewType(int iPosition) {
                return 0;
            }
            public View getView(final int iPosition, View convertView, ViewGroup parent) {
                TextView listItem = (TextView)((AndroidAirMobilityForm)m_form).getLayoutInflater().inflate(R.layout.am_contact_list_item, null);
                // The tag lets the click handler get the whole row, including the reference id in
                // slot 3.
                listItem.setTag(sortList.get(iPosition));
                listItem.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (m_saMenuItems != null) {
                            final String[] saItem = (String[])view.getTag();
                            // With only one action besides Cancel, run it without showing the menu
                            if (m_saMenuItems.length == 2) {
                                doItemMenuAction(m_saMenuItems[0].toString(), saItem);
                            }
                            else {
                                // The dialog's item index points into m_saMenuItems. Cancel has no
                                // branch in doItemMenuAction, so choosing it only closes the
                                // dialog.
                                AlertDialog.Builder builder = new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getActivity());
                                builder.setTitle("Contact: " + saItem[0]);
                                builder.setItems(m_saMenuItems, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int iItem) {
                                        String sMenuItem = m_saMenuItems[iItem].toString();
                                        doItemMenuAction(sMenuItem, saItem);
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    }
                });
                listItem.setText(displayList.get(iPosition));
                if (m_textSizeFloat != null) listItem.setTextSize(m_textSizeFloat);
                return listItem;
            }
            public int getViewTypeCount() {
                return 1;
            }
            public boolean hasStableIds() {
                return true;
            }
            public boolean isEmpty() {
                return displayList.isEmpty();
            }
            public boolean areAllItemsEnabled() {
                return true;
            }
            public boolean isEnabled(int position) {
                return true;
            }
        });
        // If nothing is checked after the default is applied, the first row is checked. With three
        // contacts, row 0 is checked; an empty list stays unchecked.
        setValueToDefault();
        if (m_listView.getCheckedItemPosition() < 0) {
            if (m_listView.getAdapter().getCount() > 0) {
                m_listView.setItemChecked(0, true);
            }
        }
    }
    
    /**
     * The action is picked by comparing labels; Cancel and any other label match no branch and do
     * nothing.
     */
    protected void doItemMenuAction(String sMenuItem, String[] saItem) {
        final String sReferenceId = saItem[3];
        if (sMenuItem.equals(EDIT_MENU_ITEM)) {
            if (!(StringUtils.isEmpty(sReferenceId))) {
                ListItem contactListItem = m_dataSet.getListItem(sReferenceId);
                if (contactListItem != null) {
                    // rs_itemId is optional: if it is empty, itemIdInteger stays null, and a
                    // non-numeric value throws NumberFormatException.
                    String sItemId = contactListItem.getAttribute("rs_itemId");
                    Integer itemIdInteger = null;
                    if (!(StringUtils.isEmpty(sItemId))) {
                        itemIdInteger = Integer.valueOf(sItemId);
                    }
                    // Displays are cleared first. Then the stored display text for each defined
                    // contact field is copied into the matching sequence field before prepareEdit
                    // and show. A field definition is skipped when its value is empty, when the
                    // contact has no such field, or when no sequence field matches.
                    m_repeatingSequence.clearFieldDisplays();
                    for (int iPosition = 0;iPosition < m_fieldDefinitionList.size();iPosition++) {
                        ListItem fieldDefItem = m_fieldDefinitionList.getListItem(iPosition);
                        if (!(StringUtils.isEmpty(fieldDefItem.getValue()))) {
                            ListItem fieldItem = contactListItem.getFieldItem(fieldDefItem.getValue());
                            if (fieldItem != null) {
                                AirMobilityField contactField = getFieldByContactFieldId(fieldDefItem.getValue());
                                if (contactField != null) {
                                    contactField.setValue(fieldItem.getDisplayText());
                                }
                            }
                        }
                    }
                    m_repeatingSequence.prepareEdit(sReferenceId, itemIdInteger);
                    m_repeatingSequence.show();
                }
            }
        }
        else if (sMenuItem.equals(DELETE_MENU_ITEM)) {
            if (!(StringUtils.isEmpty(sReferenceId))) {
                ListItem contactListItem = m_dataSet.getListItem(sReferenceId);
                if (contactListItem != null) {
                    verifyDelete(sReferenceId, contactListItem);
                }
            }
        }
        else if (sMenuItem.equals(NOTES_MENU_ITEM)) {
            // The draft note comes from m_repeatingSequence, keyed by the reference id. The
            // history comes from the item's previousNotes list, whose entries are [heading, text].
            ListItem contactListItem = m_dataSet.getListItem(sReferenceId);
            LayoutInflater vi = ((AndroidAirMobilityForm)m_form).getLayoutInflater();
            View notesView = vi.inflate(R.layout.contact_notes, null);
            final EditText editTextView = (EditText)notesView.findViewById(R.id.note_text);
            String sNotes = m_repeatingSequence.getNote(sReferenceId);
            if (!(StringUtils.isEmpty(sNotes))) {
                editTextView.setText(sNotes);
            }
            Vector historyList = AppUtils.makeVector(contactListItem.getNoteList("previousNotes"));
            if (historyList != null) {
                LinearLayout historyLayout = (LinearLayout)notesView.findViewById(R.id.note_history_layout);
                for (int iNote = 0;iNote < historyList.size();iNote++) {
                    String[] saNoteInfo = (String[])historyList.elementAt(iNote);
                    if (!(StringUtils.isEmpty(saNoteInfo[0]))) {
                        // Headings are shown as "--heading--"; an empty heading or an empty text
                        // is left out.
                        AndroidAirMobilityApplication.addTextToTable(historyLayout, ((AndroidAirMobilityForm)m_form).getContext(), "--" + saNoteInfo[0] + "--", null, null, null, null);
                    }
                    if (!(StringUtils.isEmpty(saNoteInfo[1]))) {
                        AndroidAirMobilityApplication.addTextToTable(historyLayout, ((AndroidAirMobilityForm)m_form).getContext(), saNoteInfo[1], null, null, null, null);
                    }
                }
            }
            new AlertDialog.Builder(((AndroidAirMobilityForm)m_form).getActivity()).
            setIcon(android.R.drawable.ic_input_add).
            setTitle("Notes for " + contactListItem.getDisplayText()).
            setView(notesView).
            setPositiveButton("Save",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Save stores the edited text under the same reference id; Cancel keeps
                        // nothing.
                        m_repeatingSequence.updateNote(sReferenceId, editTextView.getText().toString());
                    }
                }).
            setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).
                show();
        }
    }
    
    /**
     * Saves under "field_data_<templateId>_<id>", so template 5 and field 12 give
     * "field_data_5_12", and two fields on one form do not overwrite each other. Only non-empty
     * keys and non-null lists are written. Contact rows are not saved, because restoreState
     * rebuilds them from m_dataSet.
     */
    public void saveState(Bundle outState) {
        Map dataMap = new HashMap();
        dataMap.put("fieldDefList", m_fieldDefinitionList);
        dataMap.put("allowEdit", m_allowEdit);
        dataMap.put("allowDelete", m_allowDelete);
        if (m_dataSet != null) {
            if (!(StringUtils.isEmpty(m_dataSet.getDefaultKey()))) {
                dataMap.put("dataSetDefaultKey", m_dataSet.getDefaultKey());
            }
            if (m_dataSet.getCommandList() != null) {
                dataMap.put("dataSetCommandList", m_dataSet.getCommandList());
            }
            if (m_dataSet.getFilterList() != null) {
                dataMap.put("dataSetFilterList", m_dataSet.getFilterList());
            }
            if (!(StringUtils.isEmpty(m_dataSet.getCurrentKey()))) {
                dataMap.put("dataSetCurrentKey", m_dataSet.getCurrentKey());
            }
        }
        outState.putSerializable("field_data_" + this.getTemplateId() + "_" + this.getId(), (HashMap)dataMap);
    }
    
    /**
     * Any error while reading the bundle is reported silently through ACRA and leaves dataMap
     * null, so nothing is restored.
     */
    public void restoreState(Bundle savedInstanceState) {
        HashMap dataMap = null;
        try {
            dataMap = (HashMap)savedInstanceState.getSerializable("field_data_" + this.getTemplateId() + "_" + this.getId());
        }
        catch (Throwable t) {
            ACRA.getErrorReporter().handleSilentException(t);
        }
        if (dataMap != null) {
            m_fieldDefinitionList = (AndroidListItemCollection)dataMap.get("fieldDefList");
            // Unboxing throws if the map holds no allowEdit or allowDelete; both are always
            // written by saveState.
            m_allowEdit = (Boolean)dataMap.get("allowEdit");
            m_allowDelete = (Boolean)dataMap.get("allowDelete");
            // Data-set values are applied, and the list rebuilt, only when m_dataSet exists. The
            // current key is set before populateList so the rows reflect it.
            if (m_dataSet != null) {
                if (dataMap.containsKey("dataSetDefaultKey")) {
                    m_dataSet.setDefaultKey((String)dataMap.get("dataSetDefaultKey"));
                }
                if (dataMap.containsKey("dataSetCommandList")) {
                    // makeVector turns the stored lists back into Vectors for the data set.
                    m_dataSet.setCommandList(AppUtils.makeVector(dataMap.get("dataSetCommandList")));
                }
                if (dataMap.containsKey("dataSetFilterList")) {
                    m_dataSet.setFilterList(AppUtils.makeVector(dataMap.get("dataSetFilterList")));
                }
                if (dataMap.containsKey("dataSetCurrentKey")) {
                    m_dataSet.setCurrentKey(m_form.getApplication(), (String)dataMap.get("dataSetCurrentKey"));
                }
                this.populateList();
            }
        }
    }
}
