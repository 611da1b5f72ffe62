/*
 * Builds and manages the Android views for one page (group) of fields in a form, and saves and
 * restores that page's field data across activity restarts. initializeGroup decides whether a
 * single-field page is shown without a scroll view, and launchForm then builds one of three
 * layouts. A container form gets a collapsible header of all its fields plus a spinner and button
 * that load a contained form. A single-page form stacks every group's fields on one page, and any
 * other page shows only its own fields. setMode swaps the container between header and
 * contained-form modes by taking over the activity's Back and Next buttons, and exitForm detaches
 * every view and nulls the references so the next launchForm rebuilds them. saveState and
 * restoreState write and read Bundle entries whose keys are built from each field's template id
 * and id.
 */
package com.lorvaFen.airMobility.client.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.android.ui.ToggleScrollView;
import com.lorvaFen.airMobility.client.android.utils.AppUtils;
import com.lorvaFen.airMobility.client.android.utils.ErrorUtils;
import com.lorvaFen.airMobility.client.field.AirMobilityField;
import com.lorvaFen.airMobility.client.field.AirMobilityFieldGroup;
import com.lorvaFen.airMobility.client.field.BarCodeAirMobilityField;
import com.lorvaFen.airMobility.client.field.ContactListAirMobilityField;
import com.lorvaFen.airMobility.client.field.DisplayAirMobilityField;
import com.lorvaFen.airMobility.client.field.FileBrowserAirMobilityField;
import com.lorvaFen.airMobility.client.field.IndexedListAirMobilityField;
import com.lorvaFen.airMobility.client.field.IndexedMultiListAirMobilityField;
import com.lorvaFen.airMobility.client.field.LargeTextAirMobilityField;
import com.lorvaFen.airMobility.client.field.ListAirMobilityField;
import com.lorvaFen.airMobility.client.field.MultiListAirMobilityField;
import com.lorvaFen.airMobility.client.field.QueryIndexedListAirMobilityField;
import com.lorvaFen.airMobility.client.field.SignatureAirMobilityField;
import com.lorvaFen.airMobility.client.field.TimeSheetAirMobilityField;
import com.lorvaFen.airMobility.client.form.AirMobilityForm;
import com.lorvaFen.airMobility.client.form.AirMobilityFormCommands;
import com.lorvaFen.airMobility.client.form.RepeatingSequenceItem;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.acra.ACRA;

public class AndroidAirMobilityFieldGroup extends AirMobilityFieldGroup {

	public static int HEADER_MODE = 0;		// Shows the header fields and the add-form controls
	public static int FORM_MODE = 1;		// Shows the contained form's fields with Exit and Verify buttons
	public static int FORM_VERIFY_MODE = 2;
	
	private ScrollView m_scrollView;
	private LinearLayout m_layout;
	/**
	 * Root view handed out by getView: the scroll view for container and stacked layouts, and the
	 * bare layout for master-list and stand-alone pages. It is null until launchForm runs and
	 * again after exitForm, and the null checks in launchForm use this to build a layout only
	 * once.
	 */
	private View m_view;
	private AndroidAirMobilityForm m_androidForm;
	
	/**
	 * Set only by initializeGroup and only for one-field groups. It is read only in launchForm's
	 * multi-page branch, where true picks the unscrolled am_group layout.
	 */
	private boolean m_isStandAlone = false;
	
	/**
	 * Parallel to m_containedFormIdList: index i of both lists describes the same contained form,
	 * so the spinner's selected position indexes either list.
	 */
	private List<String> m_containedFormNameList = new ArrayList<String>();
	private List<String> m_containedFormIdList = new ArrayList<String>();
	/**
	 * Set when the add button loads a contained form, and cleared by HEADER_MODE. Verify does
	 * nothing while it is null.
	 */
	private AndroidAirMobilityForm m_currentContainedForm;
	private Spinner m_addFormSpinner;
	
	/**
	 * Holds the container form's own field views. The expandable list's listeners hide and show
	 * it.
	 */
	private LinearLayout m_collapsibleLayout;
	/**
	 * Receives the contained form's field views. It is emptied each time another contained form is
	 * loaded.
	 */
	private LinearLayout m_containedFormInnerLayout;
	private LinearLayout m_containedFormLayout;
	
	/**
	 * A one-group, one-empty-child list used only as an expand and collapse toggle for the header
	 * fields.
	 */
	private ExpandableListView m_expListView;
	
	/**
	 * The form is cast to AndroidAirMobilityForm, so constructing this with any other form type
	 * throws ClassCastException.
	 */
	public AndroidAirMobilityFieldGroup(AirMobilityForm form, long iTemplateId, long iId, int iGroupIndex) {
		super(form, iTemplateId, iId, iGroupIndex);
		m_androidForm = (AndroidAirMobilityForm) form;
	}
	
	@Override
	public void showInfo() {
		// Offered only on a page whose first field is an indexed list with additional info.
		((IndexedListAirMobilityField) getField(0)).showAdditionalInfo();
	}

	@Override
	public void initializeGroup() {
		// Groups with more than one field keep the initial false.
		if (size() == 1) {
			AirMobilityField field = getField(0);
			if (m_form.isSinglePage()) {
				// On a single-page form, only the first group of a form that has a master list
				// stands alone.
				m_isStandAlone = (m_form.hasMasterList() && (getGroupIndex() == 0)) ? true : false;
			} else {
				// On a multi-page form, the page stands alone only when its single field is one of
				// these types. Any other field type leaves it false. For example, a page holding
				// only a SignatureAirMobilityField gets true.
				m_isStandAlone = 
					((field instanceof BarCodeAirMobilityField)		||
				     (field instanceof ContactListAirMobilityField) ||
				     (field instanceof DisplayAirMobilityField) 	||
				     (field instanceof FileBrowserAirMobilityField) ||
				     (field instanceof IndexedListAirMobilityField) ||
				     (field instanceof IndexedMultiListAirMobilityField) ||
				     (field instanceof LargeTextAirMobilityField)	||
				     (field instanceof ListAirMobilityField)		||
				     (field instanceof MultiListAirMobilityField)	||
				     (field instanceof QueryIndexedListAirMobilityField) ||
				     (field instanceof SignatureAirMobilityField) ||
				     (field instanceof TimeSheetAirMobilityField)) ? true : false;
			}
		}
	}
	
	@Override
	protected void populateChildGroup() {
		
	}
	
	@Override
	public void postInitialize() {
		// Calls getView on every field so that all field views exist before the base class's
		// post-initialization runs. Each field must be an AndroidAirMobilityField, or the cast
		// throws.
		for (int iField=0; iField<size(); iField++) {
			((AndroidAirMobilityField) getField(iField)).getView(); // Force view
		}
		super.postInitialize();
	}
	
	/**
	 * Keys take the form prefix_templateId_id. For example, a field with template id 12 and id 3
	 * stores its value under "field_value_12_3". An empty value or master list key is not written
	 * at all, so restoreState falls back to the default for it.
	 */
	public void saveState(Bundle outState) {
		for (int iField=0; iField<this.size(); iField++) {
			// Save value and master list information
			AirMobilityField field = getField(iField);
			String sValue = field.getValueDisplay();
			if (!StringUtils.isEmpty(sValue)) {
				outState.putString("field_value_" + field.getTemplateId() + "_" + field.getId(), sValue);
			}
			String sMasterListKey = field.getCurrentMasterListKey();
			if (!StringUtils.isEmpty(sMasterListKey)) {
				outState.putString("field_master_list_key_" + field.getTemplateId() + "_" + field.getId(), sMasterListKey);
			}
			if (field.getRepeatingSequence() != null) {
				// Save RS
				HashMap rsMap = new HashMap();
				List<HashMap> itemList = new ArrayList<HashMap>();
				Iterator<RepeatingSequenceItem> iter = field.getRepeatingSequence().getItemTable().values().iterator();
				// The order of the item list follows the item table's iteration order. This does
				// not matter, because restoreState re-keys each item by its item id.
				while (iter.hasNext()) {
					RepeatingSequenceItem item = iter.next();
					HashMap rsItemMap = new HashMap();
					rsItemMap.put("itemId", item.getItemId());
					rsItemMap.put("command", item.getCommand());
					rsItemMap.put("referenceId", item.getReferenceId());
					rsItemMap.put("valuesMap", item.getValuesMap());
					itemList.add(rsItemMap);
				}
				rsMap.put("itemList", itemList);
				rsMap.put("noteTable", field.getRepeatingSequence().getNoteTable());
				rsMap.put("currentItemId", field.getRepeatingSequence().getCurrentItemId());
				rsMap.put("maxItemId", field.getRepeatingSequence().getMaxItemId());
				rsMap.put("editMode", field.getRepeatingSequence().getEditMode());
				rsMap.put("referenceId", field.getRepeatingSequence().getReferenceId());
				rsMap.put("keyValue", field.getRepeatingSequence().getKeyValue());
				outState.putSerializable("field_rs_data_" + field.getTemplateId()+ "_" + field.getId(), rsMap);
			}
			((AndroidAirMobilityField) this.getField(iField)).saveState(outState);
		}
		return;
	}
	
	public void restoreState(Bundle savedInstanceState) {
		for (int iField=0; iField<this.size(); iField++) {
			// Restore value and master list information
			AirMobilityField field = this.getField(iField);
			// Restore order: repeating sequence data first, then the field's own state, then the
			// master list key, and the value last. setValue therefore runs with the master list
			// key already in place.
			if (field.getRepeatingSequence() != null) {
				// Restore RS
				HashMap rsMap = null;
				// A failing read is reported silently through ACRA, and the map stays null. The
				// repeating sequence is then left as it was, and restoring continues with the
				// field's own state.
				try {
					rsMap = (HashMap) savedInstanceState.getSerializable("field_rs_data_" + field.getTemplateId()+ "_" + field.getId());
				} catch (Throwable t) {
					ACRA.getErrorReporter().handleSilentException(t);
				}
				if (rsMap != null) {
					List<HashMap> itemList = (List<HashMap>) rsMap.get("itemList");
					if (itemList != null) {
						for (int iItem=0; iItem<itemList.size(); iItem++) {
							HashMap rsItemMap = itemList.get(iItem);
							// Each item is rebuilt from its id and command. put replaces any
							// existing entry with the same item id, and the table is not cleared
							// first, so other entries stay.
							RepeatingSequenceItem item = new RepeatingSequenceItem(field.getRepeatingSequence(), (Integer) rsItemMap.get("itemId"), (String) rsItemMap.get("command"));
							item.setReferenceId((String) rsItemMap.get("referenceId"));
							item.setValuesMap(AppUtils.makeHashtable(rsItemMap.get("valuesMap")));
							field.getRepeatingSequence().getItemTable().put(item.getItemId(), item);
						}
					}
					field.getRepeatingSequence().setNoteTable(AppUtils.makeHashtable(rsMap.get("noteTable")));
					field.getRepeatingSequence().setCurrentItemId((Integer) rsMap.get("currentItemId"));
					field.getRepeatingSequence().setMaxItemId((Integer) rsMap.get("maxItemId"));
					field.getRepeatingSequence().setEditMode((String) rsMap.get("editMode"));
					field.getRepeatingSequence().setReferenceId((String) rsMap.get("referenceId"));
					field.getRepeatingSequence().setKeyValue((String) rsMap.get("keyValue"));
				}
			}
			((AndroidAirMobilityField) this.getField(iField)).restoreState(savedInstanceState);
			String sMasterListKey = savedInstanceState.getString("field_master_list_key_" + field.getTemplateId() + "_" + field.getId());
			if (!StringUtils.isEmpty(sMasterListKey)) {
				field.setCurrentMasterListKey(sMasterListKey);
			}
			// A missing or empty saved value resets the field to its default rather than leaving
			// its current value.
			String sValue = savedInstanceState.getString("field_value_" + field.getTemplateId() + "_" + field.getId());
			if (!StringUtils.isEmpty(sValue)) {
				field.setValue(sValue);
			} else {
				field.setValueToDefault();
			}
			
		}
		return;
	}

	@Override
	public void reset() {
	}
	
	public void focus() {
		// Valid only after launchForm has set m_layout. Before that, or after exitForm, m_layout
		// is null.
		m_layout.requestFocus();
	}

	@Override
	public void launchForm() {
		super.launchForm();
		LayoutInflater inflater = (LayoutInflater) m_androidForm.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Container branch: the page shows the container's fields in a collapsible header, plus
		// controls that load one contained form below them.
		if (m_androidForm.isContainer()) {
			// Launching field group where there are groups below that launch sub-forms
			setGroupTitle(m_form.getTitle());
			// Built only once per launch cycle, because exitForm nulls m_view so the next launch
			// rebuilds it.
			if (m_view == null) {
				m_scrollView = (ScrollView) inflater.inflate(R.layout.am_collapsible_form, null);
				m_layout = (LinearLayout) m_scrollView.findViewById(R.id.am_collapsible_form_layout);
				m_view = m_scrollView;
				
				m_collapsibleLayout = (LinearLayout) m_layout.findViewById(R.id.header_form_layout);
				m_containedFormLayout = (LinearLayout) m_layout.findViewById(R.id.contained_form_outer_layout);
				m_containedFormInnerLayout = (LinearLayout) m_layout.findViewById(R.id.contained_form_inner_layout);
				
				m_expListView = (ExpandableListView) m_layout.findViewById(R.id.expandable_list_view);
				m_expListView.setDivider(null);
				m_expListView.setDividerHeight(0);

				// Returning false lets the list's default click handling expand or collapse the
				// group.
				m_expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
						return false;
					}
				});
			    // Collapsing hides the header fields and calls disable on the scroll view. The
			    // cast means the inflated root must be a ToggleScrollView.
			    m_expListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			        public void onGroupCollapse(int groupPosition) {
			            if (m_collapsibleLayout != null) {
			            	m_collapsibleLayout.setVisibility(View.GONE);
			            }
			            ((ToggleScrollView)m_scrollView).disable();
			        }
			    });
			    m_expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			        public void onGroupExpand(int groupPosition) {
			            if (m_collapsibleLayout != null) {
			            	m_collapsibleLayout.setVisibility(View.VISIBLE);
			            }
			            ((ToggleScrollView)m_scrollView).enable();
			        }
			    });
				// The adapter has one group with a fixed header text and one empty child. The list
				// works purely as the toggle whose listeners show or hide m_collapsibleLayout.
				m_expListView.setAdapter(new BaseExpandableListAdapter() {
						@Override
						public Object getChild(int groupPosition, int childPosition) {
							return "";
						}

						@Override
						public long getChildId(int groupPosition, int childPosition) {
							return childPosition;
						}

						@Override
						public View getChildView(int groupPosition, int childPosition,
								boolean isLastChild, View convertView, ViewGroup parent) {
							View textView;
				            // A recycled view is reused only if it is the text1 TextView from
				            // simple_expandable_list_item_1. Anything else is inflated fresh.
				            if (convertView == null || !(convertView instanceof TextView) || convertView.getId() != android.R.id.text1) {
				            	textView =
				            		((AndroidAirMobilityForm) m_form)
				            		.getLayoutInflater()
				            		.inflate(android.R.layout.simple_expandable_list_item_1,
				            				parent, false);
				            } else {
				            	textView = convertView;
				            }
				            // Empty, zero-height child row
				            ((TextView)textView).setText("");
				            textView.setFocusable(false);
				            // Zero height makes the only child row take no space when the group is
				            // expanded.
				            textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
				            return textView;
						}

						@Override
						public int getChildrenCount(int groupPosition) {
							return 1;
						}

						@Override
						public Object getGroup(int groupPosition) {
							return "";
						}

						@Override
						public int getGroupCount() {
							return 1;
						}

						@Override
						public long getGroupId(int groupPosition) {
							return groupPosition;
						}

						@Override
						public View getGroupView(int groupPosition, boolean isExpanded,
								View convertView, ViewGroup parent) {
							LinearLayout layout;
				            // Any recycled LinearLayout is reused as the header row.
				            if (convertView != null && convertView instanceof LinearLayout) {
				            	layout = (LinearLayout) convertView;
				            } else {
				            	layout = (LinearLayout) ((AndroidAirMobilityForm) m_form)
				            		.getLayoutInflater().inflate(R.layout.am_collapsible_form_header, parent, false);
				            }
							((TextView) layout.findViewById(R.id.am_collapsible_form_header_text)).setText("Location information ...");
				            return layout;
						}

						@Override
						public boolean hasStableIds() {
							return true;
						}

						@Override
						public boolean isChildSelectable(int groupPosition, int childPosition) {
							return true;
						}
					});
				// Starting expanded fires the expand listener, so the header fields are visible
				// and scrolling is enabled.
				m_expListView.expandGroup(0);
				
				// Set up form list
				m_containedFormIdList.clear();
				m_containedFormNameList.clear();
				// The attribute has the form "id|name~id|name". For example, "a|Alpha~b|Beta"
				// gives the ids [a, b] and the names [Alpha, Beta]. An entry without "|" makes
				// saFormInfo[1] throw ArrayIndexOutOfBoundsException.
				String sContainedForms = m_form.getAttribute("containedForms");
				if (!StringUtils.isEmpty(sContainedForms)) {
					String[] saForms = sContainedForms.split("~");
					for (int iForm=0; iForm<saForms.length; iForm++) {
						// The pipe is escaped because split takes a regular expression, in which a
						// bare | means alternation.
						String[] saFormInfo = saForms[iForm].split("\\|");
						m_containedFormIdList.add(saFormInfo[0]);
						m_containedFormNameList.add(saFormInfo[1]);
					}
				}
				m_addFormSpinner = (Spinner) m_layout.findViewById(R.id.add_form_spinner);
		        // The adapter is backed by the names list, so each spinner position matches the
		        // same index in m_containedFormIdList.
		        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
		        		((AndroidAirMobilityForm) m_form).getContext(),
		        		android.R.layout.simple_spinner_item,
		        		m_containedFormNameList);
		        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        m_addFormSpinner.setAdapter(adapter);
		        Button addFormButton = (Button) m_layout.findViewById(R.id.add_form_button);
		        addFormButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is negative when nothing is selected, for example when the
						// list is empty.
						if (m_addFormSpinner.getSelectedItemPosition() < 0) {
							return;
						}
						// Looks up the selected form's XML by id. An id without XML in the table
						// leaves the page unchanged.
						String sFormXml = (String) m_form.getContainedFormTable().get(m_containedFormIdList.get(m_addFormSpinner.getSelectedItemPosition()));
						if (StringUtils.isEmpty(sFormXml)) {
							return;
						}
						AndroidAirMobilityForm containedForm = null;
						try {
							// A parse failure is shown to the user, and the page then stays in
							// header mode.
							containedForm = (AndroidAirMobilityForm) AirMobilityForm.getFormFromXml(m_form.getApplication(), sFormXml, m_androidForm.getActivity());
						} catch (Exception e) {
							e.printStackTrace();
							m_androidForm.displayError(ErrorUtils.getErrorDisplay(e));
						}
						if (containedForm == null) {
							return;
						}
						containedForm.setActivity(m_androidForm.getActivity());
						// The form is reset and included in the container, and it becomes this
						// group's included form, before its fields are shown.
						containedForm.reset();
						// Included in the container, the contained form is verified and submitted with it.
						containedForm.includeInForm(m_form, getGroupIndex());
						setIncludedForm(containedForm);
						TextView tv = (TextView) m_layout.findViewById(R.id.contained_form_title_text);
						tv.setText(containedForm.getTitle());
						m_currentContainedForm = containedForm;
						
						// Only one contained form's fields are shown at a time, so the previous
						// form's views are removed first.
						m_containedFormInnerLayout.removeAllViews();
						
						// Groups with a repeating sequence are skipped. Hidden fields are still
						// added, but with visibility GONE.
						for (int iGroup=0; iGroup<containedForm.getNumberOfGroups(); iGroup++) {
							AndroidAirMobilityFieldGroup group = (AndroidAirMobilityFieldGroup) containedForm.getGroup(iGroup);
							if (group.getRepeatingSequence() == null) {
								for (int iField=0; iField<group.size(); iField++) {
									AirMobilityField field = group.getField(iField);
									View view = ((AndroidAirMobilityField) field).getView();
									if (field.isHidden()) {
										view.setVisibility(View.GONE);
									}
									m_containedFormInnerLayout.addView(view);
								}
							}
						}
						// Switches the page to the contained form, which also rebinds the Back and
						// Next buttons.
						setMode(FORM_MODE);
					}
		        });
		        
		        // Add the form's fields to the collapsible header
			    for (int iGroup=0; iGroup<m_androidForm.getNumberOfGroups(); iGroup++) {
			    	AndroidAirMobilityFieldGroup group = (AndroidAirMobilityFieldGroup) m_androidForm.getGroup(iGroup);
			    	// Groups with a repeating sequence are skipped here too. Their fields never
			    	// appear in the header.
			    	if (group.getRepeatingSequence() == null) {
			    		for (int iField=0; iField<group.size(); iField++) {
			    			AirMobilityField field = group.getField(iField);
			    			View view = ((AndroidAirMobilityField) field).getView();
			    			if (field.isHidden()) {
			    				view.setVisibility(View.GONE);
			    			}
							m_collapsibleLayout.addView(view);
			    		}
			    	}
			    }
			}
		} else {
			if (m_androidForm.isSinglePage()) {
				AirMobilityField firstField = getField(0);
				// A master-list first field gets a plain am_group layout containing only that
				// field. This layout is rebuilt on every launch, without the m_view check.
				if (firstField.isMasterList()) {
					m_layout = (LinearLayout) inflater.inflate(R.layout.am_group, null);
					m_layout.addView(((AndroidAirMobilityField) firstField).getView());
					m_view = m_layout;
				} else {
					setGroupTitle(m_form.getTitle());
					// Built once: every non-master-list field from all of the form's groups is
					// stacked into this one scroll view.
					if (m_view == null) {
						m_scrollView = (ScrollView) inflater.inflate(R.layout.am_stacked_group, null);
						m_view = m_scrollView;
						m_layout = (LinearLayout) m_scrollView.findViewById(R.id.am_stacked_group_linear_layout);
						
						for (int iGroup=0; iGroup<m_androidForm.getNumberOfGroups(); iGroup++) {
							AndroidAirMobilityFieldGroup group = (AndroidAirMobilityFieldGroup) m_androidForm.getGroup(iGroup);
							if (group.getRepeatingSequence() == null) {
								for (int iField=0; iField<group.size(); iField++) {
									AirMobilityField field = group.getField(iField);
									if (!field.isMasterList()) {
										View view = ((AndroidAirMobilityField) field).getView();
										if (field.isHidden()) {
											view.setVisibility(View.GONE);
										}
										m_layout.addView(view);
									}
								}
							}
						}
						
						// Runs after all field views have been added to the layout.
						m_androidForm.updateAllFields();
					}
				}
			} else {
				// Multi-page branch: a stand-alone page gets an unscrolled layout, and any other
				// page gets a scrolling stacked layout. Both are rebuilt on every launch.
				if (m_isStandAlone) {
					m_layout = (LinearLayout) inflater.inflate(R.layout.am_group, null);
					m_view = m_layout;
				} else {
					m_scrollView = (ScrollView) inflater.inflate(R.layout.am_stacked_group, null);
					m_layout = (LinearLayout) m_scrollView.findViewById(R.id.am_stacked_group_linear_layout);
					m_view = m_scrollView;
				}
				for (int iField=0; iField<size(); iField++) {
					View view = ((AndroidAirMobilityField) getField(iField)).getView();
					// A field without a view (QueryIndexedList) has nothing to show, and a
					// repeating sequence's fields are shown in FormActivity's dialog, not on its page.
					if (view == null || getRepeatingSequence() != null) {
						continue;
					}
					if (getField(iField).isHidden()) {
						view.setVisibility(View.GONE);
					}
					m_layout.addView(view);
				}
			}
		}
	}
	
	@Override
	public void updateForChangedData() {
		// After the base update, the activity's Back and Next buttons are refreshed to match the
		// changed data.
		super.updateForChangedData();
		m_androidForm.getActivity().setBackNextButtons();
	}
	
	/**
	 * Needs the container layout built by launchForm, because the contained-form layout and the
	 * expandable list are only set there. Values other than HEADER_MODE and FORM_MODE change
	 * nothing.
	 */
	public void setMode(int iMode) {
		if (iMode == HEADER_MODE) {
			View formControlLayout = m_layout.findViewById(R.id.add_form_control_layout);
			formControlLayout.setVisibility(View.VISIBLE);
			// Leaving form mode drops the contained form, so the container no longer includes it.
			m_currentContainedForm = null;
			setIncludedForm(null);
			m_containedFormLayout.setVisibility(View.GONE);
			m_androidForm.getActivity().setBackNextButtons();
		} else if (iMode == FORM_MODE) {
			View formControlLayout = m_layout.findViewById(R.id.add_form_control_layout);
			formControlLayout.setVisibility(View.GONE);
			m_containedFormLayout.setVisibility(View.VISIBLE);
			// In form mode, Back becomes Exit, which returns the page to HEADER_MODE.
			m_androidForm.getActivity().hijackBackButton("Exit", new Runnable() {
				@Override
				public void run() {
					setMode(HEADER_MODE);
				}
			});
			// Collapsing fires the collapse listener, which hides the header fields and disables
			// scrolling while the contained form is shown.
			m_expListView.collapseGroup(0);
			m_androidForm.getActivity().hijackNextButton("Verify", new Runnable() {
				@Override
				public void run() {
					if (m_currentContainedForm != null) {
						// The contained form has no current page, so its VERIFY checks no page:
						// the container's pages and the contained form's are checked here, as Next does.
						AirMobilityForm[] forms = { m_androidForm, m_currentContainedForm };
						for (int iForm=0; iForm<forms.length; iForm++) {
							for (int iGroup=0; iGroup<forms[iForm].getNumberOfGroups(); iGroup++) {
								// Hidden pages and repeating sequences are not shown here, and are not checked.
								AirMobilityFieldGroup group = forms[iForm].getGroup(iGroup);
								// A hidden group or a group with a repeating sequence counts as
								// having no error. The first error found is displayed and stops
								// the check, so VERIFY is not run.
								String sError = (group.isHidden() || group.getRepeatingSequence() != null) ? "" : group.validate();
								if (!StringUtils.isEmpty(sError)) {
									m_androidForm.displayError(sError);
									return;
								}
							}
						}
						m_currentContainedForm.executeCommand(AirMobilityFormCommands.FORM_COMMAND_VERIFY);
						// After VERIFY, Back returns the form to its first group.
						m_androidForm.getActivity().hijackBackButton("Back", new Runnable() {
							@Override
							public void run() {
								m_androidForm.displayGroup(0);
							}
						});
					}
				}
			});
		}
	}
	
	@Override
	public void exitForm() {
		// Views are detached from their parents so the same field views can be added to a new
		// layout on the next launch. Android refuses to add a view that already has a parent.
		if (m_layout != null) {
			m_layout.removeAllViews();
		}
		if (m_scrollView != null) {
			m_scrollView.removeAllViews();
		}
		// Nulling these makes the m_view == null checks in launchForm rebuild the layouts. The
		// base class's exitForm runs last.
		m_collapsibleLayout = null;
		m_containedFormInnerLayout = null;
		m_containedFormLayout = null;
		m_addFormSpinner = null;
		m_expListView = null;
		setIncludedForm(null);
		m_layout = null;
		m_scrollView = null;
		m_view = null;
		super.exitForm();
	}
	
	public View getView() {
		// Null before launchForm and after exitForm.
		return m_view;
	}

}
