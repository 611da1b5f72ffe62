/*
 * Adapts the shared form model to Android: it shows groups through a FormActivity, raises dialogs,
 * builds the XML summary used for verification and persists entered data. Edits reach
 * updateAllFields, which flags the form as needing a save. A background timer, started once a
 * group has been launched, polls that flag and calls saveRecord, which gathers the form's and
 * every group's state into a Bundle and stores it under the form id. Exiting stops the timer and
 * clears the flag. The context and activity must be set first, since dialogs, layout inflation and
 * every store read them.
 */
package com.lorvaFen.airMobility.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.lorvaFen.airMobility.client.AirMobilityApplication;
import com.lorvaFen.airMobility.client.android.activity.FormActivity;
import com.lorvaFen.airMobility.client.android.storage.LastFieldValueStore;
import com.lorvaFen.airMobility.client.android.storage.PhotoStore;
import com.lorvaFen.airMobility.client.android.storage.SavedRecordStore;
import com.lorvaFen.airMobility.client.android.storage.WhittledValuesStore;
import com.lorvaFen.airMobility.client.android.utils.Timer;
import com.lorvaFen.airMobility.client.field.AirMobilityField;
import com.lorvaFen.airMobility.client.field.AirMobilityFieldGroup;
import com.lorvaFen.airMobility.client.field.DisplayAirMobilityField;
import com.lorvaFen.airMobility.client.field.IndexedMultiListAirMobilityField;
import com.lorvaFen.airMobility.client.field.MultiListAirMobilityField;
import com.lorvaFen.airMobility.client.form.AirMobilityCommand;
import com.lorvaFen.airMobility.client.form.AirMobilityForm;
import com.lorvaFen.airMobility.client.utils.StringUtils;
import com.lorvaFen.airMobility.client.utils.XMLUtils;

import java.util.Vector;

import org.acra.ACRA;

public class AndroidAirMobilityForm extends AirMobilityForm {
	
	/**
	 * Activity that displays groups and repeating-sequence dialogs; exit finishes it when leaving
	 * navigation.
	 */
	protected FormActivity m_activity;
	/**
	 * Used for dialogs, the layout inflater and every local store this class opens.
	 */
	protected Context m_context;
	protected Timer m_saveDataTimer;
	/**
	 * Written by updateAllFields and read and cleared by the timer thread, hence volatile so each
	 * tick sees the latest value.
	 */
	protected volatile boolean m_needsSaving = false;

	public AndroidAirMobilityForm(AirMobilityApplication application, long iId, String sTitle) {
		super(application, iId, sTitle);
	}

	@Override
	public void log(String sMessage) {
		Log.d("AirMobilityForm", sMessage);
	}

	public void saveRecord() throws Exception {
		saveRecord(false);
	}

	/**
	 * Bundle keys are added only when they apply: autoLoad when requested, groupIndex when a group
	 * is current (index 0 or more), reloadParameters when non-empty. The form times and group
	 * states are then added by saveState, and the bundle is stored under the form id as a string,
	 * so id 42 is stored as "42".
	 */
	public void saveRecord(boolean bAutoLoad) throws Exception {
		Bundle bundle = new Bundle();
		if (bAutoLoad) {
			bundle.putBoolean("autoLoad", true);
		}
		int iIndex = getCurrentGroupIndex();
		if (iIndex >= 0) {
			bundle.putInt("groupIndex", iIndex);
		}
		if (m_saReloadParameters != null && m_saReloadParameters.length > 0) {
			bundle.putStringArray("reloadParameters", m_saReloadParameters);
		}
		saveState(bundle);
		SavedRecordStore srStore = new SavedRecordStore(getContext());
		srStore.saveFormData(Long.toString(getId()), bundle);
	}
	
	/**
	 * Uses the same id string as saveRecord, and also removes the photos kept for this form.
	 */
	public void clearSavedRecord() {
		SavedRecordStore srStore = new SavedRecordStore(getContext());
		srStore.clearRecord(Long.toString(getId()));
		PhotoStore photoStore = new PhotoStore(getContext());
		photoStore.removePhotosForForm(Long.toString(getId()));
	}
	
	/**
	 * Any earlier timer still alive is stopped first, so restarting does not leave the old saver
	 * running beside the new one.
	 */
	public void startSaveDataTimer() {
		endSaveDataTimer();
		m_saveDataTimer = new Timer(1, 2) {
			@Override
			protected void doProcess() {
				// Saves only when something changed since the last successful save; after a
				// failure the flag stays set, so a later tick tries again.
				if (m_needsSaving) {
					try {
						saveRecord();
						m_needsSaving = false;
					} catch (Throwable t) {
						// Failures go to the crash reporter as a silent exception, with no dialog
						// shown.
						ACRA.getErrorReporter().handleSilentException(new Exception("Failed to save data.", t));
					}
				}
			}
		};
		m_saveDataTimer.start();
	}
	
	public void endSaveDataTimer() {
		if (m_saveDataTimer != null) {
			if (m_saveDataTimer.isAlive()) {
				m_saveDataTimer.terminate();
			}
		}
	}

	/**
	 * The form's start and end times go in first, then each group writes its own entries into the
	 * same Bundle; every group must be an AndroidAirMobilityFieldGroup or the cast fails.
	 */
	public void saveState(Bundle outState) {
		outState.putLong("formStartTime", m_iStartTime);
		outState.putLong("formEndTime", m_iEndTime);
		for (int iGroup = 0; iGroup < m_fieldGroups.length; iGroup++) {
			((AndroidAirMobilityFieldGroup)getGroup(iGroup)).saveState(outState);
		}
	}
	
	/**
	 * Times are restored only when present, so a bundle lacking them keeps the current values;
	 * groups are restored in the same order saveState wrote them.
	 */
	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey("formStartTime")) {
			m_iStartTime = savedInstanceState.getLong("formStartTime");
		}
		if (savedInstanceState.containsKey("formEndTime")) {
			m_iEndTime = savedInstanceState.getLong("formEndTime");
		}
		for (int iGroup = 0; iGroup < m_fieldGroups.length; iGroup++) {
			((AndroidAirMobilityFieldGroup)getGroup(iGroup)).restoreState(savedInstanceState);
		}
	}
	
	/**
	 * Marks the form for the next timer save and recalculates fields for the changed data. It then
	 * sets each field's view GONE when the field or its group is hidden and VISIBLE otherwise;
	 * fields whose view is null are skipped.
	 */
	public void updateAllFields() {
		m_needsSaving = true;
		if (m_fieldGroups != null) {
			updateFieldsForChangedData();
			if (m_fields != null) {
				for (int iField=0; iField<size(); iField++) {
					AirMobilityField field = getField(iField);
					View fieldView = ((AndroidAirMobilityField)field).getView();
					if (fieldView != null) {
						if (field.getGroup().isHidden() || field.isHidden()) {
							// GONE rather than INVISIBLE, so hidden fields take no space in the
							// layout.
							fieldView.setVisibility(View.GONE);
						} else {
							fieldView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	}

	@Override
	public void displayError(String sErrorMessage) {
		displayError("Error", sErrorMessage);
	}

	@Override
	public void displayError(String sTitle, String sErrorMessage) {
		// Built on m_context, so setContext must have been called before any error is shown.
		new AlertDialog.Builder(m_context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(sTitle)
		.setMessage(sErrorMessage)
		.setPositiveButton("Ok", null)
		.show();
	}

	/**
	 * Passes the outbox item id to every photo and signature field; fields of other types are left
	 * alone.
	 */
	public void markPhotosSaved(Integer outboxItemIdInteger) {
		for (int iField=0; iField<m_fields.length; iField++) {
			if (m_fields[iField] instanceof AndroidPhotoAirMobilityField) {
				((AndroidPhotoAirMobilityField)m_fields[iField]).markPhotosSaved(outboxItemIdInteger);
			} else if (m_fields[iField] instanceof AndroidSignatureAirMobilityField) {
				((AndroidSignatureAirMobilityField)m_fields[iField]).markSignaturesSaved(outboxItemIdInteger);
			}
		}
		
	}
	
	public void setCurrentMasterListKey(String sMasterListKey, AirMobilityField crit_field) {
		// Recorded as custom crash-report data, so later reports carry the master list key in use.
		ACRA.getErrorReporter().putCustomData("currentMasterListKey", sMasterListKey);
		super.setCurrentMasterListKey(sMasterListKey, crit_field);
	}
	
	@Override
	protected void afterLaunch(AirMobilityFieldGroup group) {
		super.afterLaunch(group);
		// Autosave begins once the form has launched a group.
		startSaveDataTimer();
	}
	
	@Override
	public void exit(boolean exitNav) {
		super.exit(exitNav);
		// Stopping the timer and clearing the flag keeps a pending tick from saving the record
		// after the form has exited.
		endSaveDataTimer();
		m_needsSaving = false;
		// Finishes the activity only when leaving navigation and an activity is attached.
		if (exitNav && (m_activity != null)) {
			m_activity.finish();
		}
	}
	
	/**
	 * A page of a repeating sequence is not shown in the flow here: RepeatingSequence.show()
	 * arrives this way, and the sequence's pages open together in FormActivity's dialog while the
	 * current page stays as it is.
	 */
	@Override
	public void showGroup(int iGroup, String sMessage) {
		if (iGroup >= 0 && iGroup < groupCount() && getGroup(iGroup).getRepeatingSequence() != null) {
			m_activity.displayRsDialog(getGroup(iGroup).getRepeatingSequence());
		} else {
			super.showGroup(iGroup, sMessage);
		}
	}

	@Override
	protected void displayGroup(int iGroup) {
		// The group is cast to AndroidAirMobilityFieldGroup before the activity swaps it in as the
		// content.
		m_activity.setContainerView(
				(AndroidAirMobilityFieldGroup)getGroup(iGroup));
	}

	/**
	 * Returns null when no context has been set.
	 */
	public LayoutInflater getLayoutInflater() {
		LayoutInflater layoutInflater = null;
		if (m_context != null) {
			layoutInflater = (LayoutInflater)m_context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		return layoutInflater;
	}

	@Override
	protected void displayGroupAfterMessage(final int iGroup, String sMessage) {
		// The group is shown only after the user taps Ok on the message.
		new AlertDialog.Builder(m_context)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle("Form Message")
		.setMessage(sMessage)
		.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				showGroup(iGroup);
			}
		}
		)
		.show();

	}

	/**
	 * Builds an XML Display document of Item elements. When submissionDisplayCategories is set, it
	 * is split on '~' and paired by position with submissionDisplayCategoryFields, also split on
	 * '~', where each entry lists field keys separated by '|'. For example, categories "Site~Crew"
	 * with fields "a|b~c" give a Site heading with a and b, then a Crew heading with c. Otherwise
	 * every eligible field is listed.
	 */
	@Override
	public String getVerifyDataDisplay() {
		StringBuffer sbDisplay = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Display>");
		String sCategories = getAttribute("submissionDisplayCategories");
		if (!StringUtils.isEmpty(sCategories)) {
			String saCategories[] = StringUtils.split(sCategories, '~');
			String sCatFields = getAttribute("submissionDisplayCategoryFields");
			String saCatFields[] = StringUtils.split(sCatFields, '~');
			for (int iCat = 0; iCat < saCategories.length; iCat++) {
				// Each category heading is framed by two separators above it and two below.
				sbDisplay.append("<Item type=\"separator\" />");
				sbDisplay.append("<Item type=\"separator\" />");
				sbDisplay.append("<Item type=\"text\" style=\"bold\" alignment=\"center\">");
				sbDisplay.append(saCategories[iCat]);
				sbDisplay.append("</Item>");
				sbDisplay.append("<Item type=\"separator\" />");
				sbDisplay.append("<Item type=\"separator\" />");
				String saFieldKeys[] = StringUtils.split(saCatFields[iCat], '|');
				for (int iField = 0; iField < saFieldKeys.length; iField++) {
					AirMobilityField field = getFieldByKey(saFieldKeys[iField]);
					// Keys with no matching field add no item.
					if (field != null) {
						sbDisplay.append(getFieldDisplay(field));
					}
					if (iField < saFieldKeys.length - 1) {
						sbDisplay.append("<Item type=\"separator\" />");
					}
				}
			}
		} else {
			Vector fieldDisplayList = new Vector();
			// This form's fields, then those of the forms its groups include (a container's
			// contained form), as the submission has them.
			for (int iGroup = -1; iGroup < groupCount(); iGroup++) {
			// Index -1 selects this form itself; a group whose included form is null contributes
			// nothing.
			AirMobilityForm form = (iGroup < 0) ? this : getGroup(iGroup).getIncludedForm();
			for (int iField=0; form != null && iField<form.size(); iField++) {
				AirMobilityField field = form.getField(iField);
				// Leaves out display-only fields, hidden fields, fields in hidden groups and
				// fields belonging to a repeating sequence.
				if ((!(field instanceof DisplayAirMobilityField)) && !field.getGroup().isHidden() 
						&& (field.getGroup().getRepeatingSequence()==null) && !field.isHidden()) {
					// Only the exact value "true" opts a field out of the summary.
					String sNoSubmissionDisplay = field.getAttribute("noSubmissionDisplay");
					if ((sNoSubmissionDisplay == null) || (!sNoSubmissionDisplay.equals("true"))) {
						fieldDisplayList.addElement(getFieldDisplay(field));
					}
				}
			}
			}
			for (int iField=0; iField<fieldDisplayList.size(); iField++) {
				sbDisplay.append(fieldDisplayList.elementAt(iField));
				// Separators go between entries, with none after the last.
				if (iField < fieldDisplayList.size()-1) {
					sbDisplay.append("<Item type=\"separator\" />");
				}
			}
		}
		sbDisplay.append("</Display>");

		return sbDisplay.toString();
	}

	/**
	 * Produces a bold title item followed by indented value items, with the text passed through
	 * XMLUtils.formatXmlString.
	 */
	protected String getFieldDisplay(AirMobilityField field) {
		StringBuffer sbField = new StringBuffer();
		String sTitle = field.getPrompt();
		// One trailing colon is dropped, so "Weight:" becomes "Weight".
		if (sTitle.endsWith(":")) {
			sTitle = sTitle.substring(0, sTitle.length()-1);
		}
		sbField.append("<Item type=\"text\" style=\"bold\">");
		sbField.append(XMLUtils.formatXmlString(sTitle));
		sbField.append("</Item>");
		String sValue = field.getSubmissionDisplay();
		// An empty value is shown as "--".
		if (StringUtils.isEmpty(sValue)) {
			sValue = "--";
		}
		if ((field instanceof MultiListAirMobilityField) ||
				(field instanceof IndexedMultiListAirMobilityField)) {
			// Multi-select values are split on ';' into one indented item each, so "Red;Blue"
			// gives two items.
			String saValues[] = StringUtils.split(sValue, ';');
			for (int iValue=0; iValue<saValues.length; iValue++) {
				sbField.append("<Item type=\"text\" indent=\"15\">");
				sbField.append(XMLUtils.formatXmlString(saValues[iValue]));
				sbField.append("</Item>");
			}
		} else {
			sbField.append("<Item type=\"text\" indent=\"15\">");
			sbField.append(XMLUtils.formatXmlString(sValue));
			sbField.append("</Item>");
		}
		return sbField.toString();
	}


	@Override
	public void displayMessage(String sTitle, String sMessage, final AirMobilityCommand commands[]) {
		// With no commands, only an Ok button closes the dialog; with one command, its button runs
		// it; with two, the first becomes the negative button and the second the positive.
		if ((commands == null) || (commands.length == 0)) {			
			new AlertDialog.Builder(m_context)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(sTitle)
			.setMessage(sMessage)
			.setPositiveButton("Ok", null)
			.show();
		} else {
			if (commands.length == 1) {
				final AirMobilityCommand command = commands[0];
				new AlertDialog.Builder(m_context)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(sTitle)
				.setMessage(sMessage)
				.setPositiveButton(command.getDisplay(),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						executeCommand(command);
					}
				}
						)
						.show();
			} else if (commands.length == 2) {
				final AirMobilityCommand negativeCommand = commands[0];
				final AirMobilityCommand positiveCommand = commands[1];
				new AlertDialog.Builder(m_context)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(sTitle)
				.setMessage(sMessage)
				.setNegativeButton(negativeCommand.getDisplay(),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						executeCommand(negativeCommand);
					}
				}
						)
						.setPositiveButton(positiveCommand.getDisplay(),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								executeCommand(positiveCommand);
							}
						}
								)
								.show();
			}
		}
	}

	/**
	 * Goes through the activity's own form message display instead of the dialogs built above.
	 */
	public void displayVerifyMessage(String sTitle, String sMessage, AirMobilityCommand commands[]) {
		this.getActivity().displayFormMessage(sTitle, sMessage, commands);
	}

	public String getLastFieldValue(AirMobilityField field) {
		// The key joins the form id, template id and field id with underscores, so 7, 3 and 12
		// give "7_3_12"; the form id is taken from field.getForm().
		String sFieldKey = new StringBuilder(
				Long.toString(field.getForm().getId()))
		.append("_")
		.append(Long.toString(field.getTemplateId()))
		.append("_")
		.append(Long.toString(field.getId()))
		.toString();
		LastFieldValueStore lfvStore = new LastFieldValueStore(getContext());
		return lfvStore.getLastFieldValue(sFieldKey);
	}

	public void storeLocalMasterListFieldValue(String sKey, String sValue) {
		LastFieldValueStore lfvStore = new LastFieldValueStore(getContext());
		// The "local_" prefix keeps these keys apart from the other keys in the same store, such
		// as the numeric ones built by getLastFieldValue.
		lfvStore.setLastFieldValue("local_" + sKey, sValue);
	}

	public String getLocalMasterListFieldValue(String sKey) {
		LastFieldValueStore lfvStore = new LastFieldValueStore(getContext());
		return lfvStore.getLastFieldValue("local_" + sKey);
	}
	
	/**
	 * Stores under the key exactly as given, with no prefix.
	 */
	public void setLastFieldValue(String sKey, String sValue) {
		LastFieldValueStore lfvStore = new LastFieldValueStore(getContext());
		lfvStore.setLastFieldValue(sKey, sValue);
	}

	public FormActivity getActivity() {
		return m_activity;
	}

	public void setActivity(FormActivity activity) {
		m_activity = activity;
	}

	public Context getContext() {
		return m_context;
	}

	public void setContext(Context context) {
		m_context = context;
	}

	/**
	 * Removes the whittled values stored under this form's numeric id.
	 */
	@Override
	public void removeStoredWhittledValues() {
		WhittledValuesStore wvStore = new WhittledValuesStore(getContext());
		wvStore.removeValuesForForm(getId());
	}
	
}
