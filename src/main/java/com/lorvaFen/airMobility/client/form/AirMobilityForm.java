/*
 * Defines the abstract base of a multi-page data-entry form whose pages ("groups") and fields are
 * built from server XML by getFormFromXml and then driven by navigation commands. After parsing,
 * the caller sets groups and fields, runs initialize, and then calls launch. From there showGroup
 * and executeCommand move the user between pages. They track the current page index and the
 * display mode (page, additional end-of-form display, or verify summary), and they pick Back and
 * Next commands for each page. Once the user confirms the verify summary, the form produces
 * submission XML and a URL, and it records last-entered and master-list-keyed values for later
 * defaults. Subclasses supply the rendering, message display and persistent value storage through
 * the abstract and hook methods.
 */
package com.lorvaFen.airMobility.client.form;

import com.lorvaFen.airMobility.client.AirMobilityApplication;
import com.lorvaFen.airMobility.client.ValidationRequirement;
import com.lorvaFen.airMobility.client.field.AirMobilityField;
import com.lorvaFen.airMobility.client.field.AirMobilityFieldGroup;
import com.lorvaFen.airMobility.client.field.ContactListAirMobilityField;
import com.lorvaFen.airMobility.client.field.DisplayAirMobilityField;
import com.lorvaFen.airMobility.client.field.IndexedListAirMobilityField;
import com.lorvaFen.airMobility.client.field.IndexedMultiListAirMobilityField;
import com.lorvaFen.airMobility.client.field.ListAirMobilityField;
import com.lorvaFen.airMobility.client.field.MultiListAirMobilityField;
import com.lorvaFen.airMobility.client.list.IndexedListItem;
import com.lorvaFen.airMobility.client.list.KeyedIndexedList;
import com.lorvaFen.airMobility.client.list.ListField;
import com.lorvaFen.airMobility.client.list.ListFieldDataSet;
import com.lorvaFen.airMobility.client.list.ListFilter;
import com.lorvaFen.airMobility.client.list.ListItem;
import com.lorvaFen.airMobility.client.list.ListItemCollection;
import com.lorvaFen.airMobility.client.utils.DateUtils;
import com.lorvaFen.airMobility.client.utils.StringUtils;
import com.lorvaFen.airMobility.client.xml.Document;
import com.lorvaFen.airMobility.client.xml.Node;
import com.lorvaFen.airMobility.client.xml.NodeList;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Concrete subclasses must implement the display methods and the local value storage. They may
 * also override the protected hooks (additional display, back into additional processing, other
 * commands, after launch, after exit, clean up) that this class calls at fixed points in
 * navigation.
 */
public abstract class AirMobilityForm {
	/**
	 * Pages in XML order; each page's group index equals its position here, because getFormFromXml
	 * passes the current list size when creating it, and showGroup and the command code index this
	 * array by that value.
	 */
	protected AirMobilityFieldGroup[] m_fieldGroups;
	/**
	 * Every field of every page, in page order and then field order within each page; lookups by
	 * ids and the verify summary both walk this array.
	 */
	protected AirMobilityField[] m_fields;
	protected AirMobilityApplication m_application;
	protected String[] m_saReloadParameters;
	protected String m_sUnavailableMessage;
	protected String m_sTitle;
	protected String m_sRemoteSiteUrl;
	protected String m_serverApiMethod;
	protected String m_sValidateMethod;
	/**
	 * Left at -1 unless the form XML carries a returnOnSubmission attribute.
	 */
	protected int m_iReturnOnSubmission;
	/**
	 * In-memory values keyed as formId_templateId_fieldId_masterKey, filled from Default/Value
	 * nodes while parsing and read back when the local store has nothing for a key.
	 */
	protected Hashtable m_masterListValuesTable;
	/**
	 * Maps a contained form's id attribute to its XML text, with an XML declaration prepended so
	 * each entry is a standalone document.
	 */
	protected Hashtable m_containedFormTable;
	/**
	 * Listeners are asked in insertion order on Next; the first one that returns true takes over
	 * navigation.
	 */
	protected Vector m_onNextListenerList;
	/**
	 * Index into m_fieldGroups of the page on screen, or -1 when none is entered: after
	 * construction, after reset, and after verifyData leaves the last page.
	 */
	protected int m_iCurrentGroupIndex;
	/**
	 * Position of the page in the including form that hosts this form; only meaningful while
	 * m_includedByForm is set.
	 */
	protected int m_iIncludedByFormGroup;
	/**
	 * Holds one of GROUP_DISPLAY, ADDITIONAL_DISPLAY or VERIFY_DISPLAY and decides how Back,
	 * Verify and Current OK behave in executeCommand.
	 */
	protected int m_iDisplay;
	/**
	 * Stays null until getFormFromXml assigns the form node's attributes, so setAttribute does
	 * nothing and getAttribute returns null before that.
	 */
	protected Hashtable m_attributes;
	protected AirMobilityForm m_includedByForm;
	protected AirMobilityCommand m_currentBackCommand;
	protected AirMobilityCommand m_currentNextCommand;
	/**
	 * Set only at the end of initialize, which makes later initialize calls no-ops.
	 */
	protected volatile boolean m_isInitialized = false;
	/**
	 * True only for the duration of a launch call, and m_isExiting likewise only for the duration
	 * of exit.
	 */
	protected volatile boolean m_isLaunching;
	protected volatile boolean m_isExiting;
	protected boolean m_hasMasterList;
	protected boolean m_isAvailable;
	protected boolean m_isHidden;
	protected boolean m_isSinglePage;
	protected boolean m_isContainer;
	/**
	 * Both times stay -1 until set; launch sets the start and submission sets the end, and the
	 * submission XML carries them only when neither is -1.
	 */
	protected long m_iStartTime;
	protected long m_iEndTime;
	protected long m_iId;

	/**
	 * Validation modes read from the form's validateMethod attribute: page by page as the user
	 * presses Next, or every page in turn when the verify summary is requested.
	 */
	public final static String INDIVIDUALLY_VALIDATE_METHOD = "individually";
	public final static String ALL_AT_ONCE_VALIDATE_METHOD = "all_at_once";
	/**
	 * Display modes stored in m_iDisplay; the constructor and reset put the form back to
	 * GROUP_DISPLAY.
	 */
	public final static int GROUP_DISPLAY = 0;
	public final static int ADDITIONAL_DISPLAY = 1;
	public final static int VERIFY_DISPLAY = 2;
	
	/**
	 * @param application
	 */
	public AirMobilityForm(AirMobilityApplication application, long iId, String sTitle) {
		m_containedFormTable = new Hashtable();
		m_masterListValuesTable = new Hashtable();
		m_onNextListenerList = new Vector();
		// Starting at -1 means the first showGroup call always runs enterGroup on the chosen page
		// and never calls exitGroup first.
		m_iCurrentGroupIndex = -1;
		m_iDisplay = GROUP_DISPLAY;
		m_isLaunching = false;
		m_isExiting = false;
		m_isHidden = false;
		m_isAvailable = true;
		m_sValidateMethod = INDIVIDUALLY_VALIDATE_METHOD;
		// -1 marks "not recorded" for both timestamps and for the return-on-submission setting.
		m_iStartTime = -1;
		m_iEndTime = -1;
		m_iReturnOnSubmission = -1;
		setApplication(application);
		setId(iId);
		setTitle(sTitle);
	}

	/**
	 * @return
	 */
	public static String getApiVersion(AirMobilityApplication application) {
		// Missing or empty configuration falls back to version "2", so only an explicit "1"
		// selects the older node and attribute names below.
		String sApiVersion = application.getConfigValues().getValue("serverApiVersion");
		if (StringUtils.isEmpty(sApiVersion)) {
			sApiVersion = "2";
		}
		return sApiVersion;
	}

	public static String getFormNodeName(AirMobilityApplication application) {
		// With version "1" the form root is named Application; any other version uses Form. The
		// three helpers below switch the page node name, id attribute and submit command the same
		// way.
		return (getApiVersion(application).equals("1")) ? "Application" : "Form";
	}

	public static String getIdAttributeName(AirMobilityApplication application) {
		return (getApiVersion(application).equals("1")) ? "applicationId" : "formId";
	}

	public static String getPageNodeName(AirMobilityApplication application) {
		return (getApiVersion(application).equals("1")) ? "Group" : "Page";
	}
	
	public static String getSubmitCommand(AirMobilityApplication application) {
		return (getApiVersion(application).equals("1")) ? "submitData" : "submitFormData";
	}

	/**
	 * Returns null both when no attributes have been loaded and when the key is absent, so callers
	 * cannot tell the two cases apart.
	 */
	public String getAttribute(String sKey) {
		String sValue = null;
		if (m_attributes != null) {
			sValue = (String) m_attributes.get(sKey);
		}
		return sValue;
	}

	public void setAttribute(String sKey, String sValue) {
		if (m_attributes != null) {
			m_attributes.put(sKey, sValue);
		}
	}

	/**
	 * @param form
	 * @param iGroup
	 */
	public void includeInForm(AirMobilityForm form, int iGroup) {
		// Commands are rebuilt because whether this form's last page offers Verify or Next depends
		// on the host page's position in the including form.
		m_includedByForm = form;
		m_iIncludedByFormGroup = iGroup;
		setCommands();
	}

	/**
	 * @param listener
	 */
	public void addOnNextListener(FormCommandListener listener) {
		m_onNextListenerList.addElement(listener);
	}

	/**
	 * @throws Exception
	 */
	public synchronized void initialize() throws Exception {
		// Synchronized with the flag check so that only the first call does the work. It needs
		// m_fieldGroups to have been set by setFieldGroups, since the loops below index it.
		if (!m_isInitialized) {
			// Check XML passed in for container flag.
			String sIsContainer = getAttribute("isContainer");
			// The container flag is read from the attributes that getFormFromXml stored, so it is
			// false for a form that was not built from XML.
			m_isContainer = (sIsContainer != null && sIsContainer.trim().equalsIgnoreCase("true"));

			setCommands();
			int iGroup;
			// Every group is initialized before any group is post-initialized, so a group's
			// postInitialize can rely on all other groups already having run initialize.
			for (iGroup = 0; iGroup < m_fieldGroups.length; iGroup++) {
				m_fieldGroups[iGroup].initialize();
			}
			for (iGroup = 0; iGroup < m_fieldGroups.length; iGroup++) {
				m_fieldGroups[iGroup].postInitialize();
			}
			// The reset sets display mode, group state and field values to their starting point
			// before the form is marked initialized.
			reset();
			m_isInitialized = true;
		}
	}

	/**
	 * 
	 */
	public void resetGroups() {
		// Tolerates a form with no groups, such as an unavailable form, and still clears the
		// current index.
		if (m_fieldGroups != null) {
			for (int iGroup = 0; iGroup < m_fieldGroups.length; iGroup++) {
				m_fieldGroups[iGroup].reset();
			}
		}
		m_iCurrentGroupIndex = -1;
	}

	/**
	 * 
	 */
	public void resetFields() {
		if (m_fields != null) {
			for (int iField = 0; iField < m_fields.length; iField++) {
				m_fields[iField].reset();
			}
		}
	}

	/**
	 * 
	 */
	public void reset() {
		// Display mode is reset first, then groups (which also sets the current index to -1), then
		// every field.
		m_iDisplay = GROUP_DISPLAY;
		resetGroups();
		resetFields();
	}

	/**
	 * @return
	 */
	public int getNumberOfGroups() {
		return m_fieldGroups.length;
	}

	/**
	 * @param iGroup
	 */
	public void showGroup(int iGroup) {
		showGroup(iGroup, null);
	}

	/**
	 * @param sKey
	 */
	public void showGroup(String sKey) {
		// An empty key or one that matches no page leaves the screen unchanged.
		AirMobilityFieldGroup group = getGroupByKey(sKey);
		if (group != null) {
			showGroup(group.getGroupIndex());
		}
	}

	/**
	 * @param iGroup
	 * @param sMessage
	 */
	public void showGroup(int iGroup, String sMessage) {
		// Does nothing when the form has no pages.
		if ((m_fieldGroups) == null || m_fieldGroups.length == 0) {
			return;
		}

		// Negative indexes are treated as the first page, which is how cancelSubmission returns to
		// page 0 after verifyData has set the index to -1; indexes past the end are not clamped.
		if (iGroup < 0) {
			iGroup = 0;
		}

		// Exit and enter hooks run only on a real page change; re-showing the current page just
		// refreshes commands and redraws it.
		if (iGroup != m_iCurrentGroupIndex) {
			if (m_iCurrentGroupIndex >= 0) {
				m_fieldGroups[m_iCurrentGroupIndex].exitGroup();
			}
			m_fieldGroups[iGroup].enterGroup();
			m_iCurrentGroupIndex = iGroup;
		}

		// Back/Next commands are recomputed on every show, since they depend on the new current
		// page.
		setCurrentBackNextCommands();

		// With a message the subclass shows it before the page, as verifyData does with a
		// validation error.
		if (StringUtils.isEmpty(sMessage)) {
			displayGroup(iGroup);
		} else {
			displayGroupAfterMessage(iGroup, sMessage);
		}
	}

	/**
	 * 
	 */
	public void showLastGroup() {
		// On a single-page form the last page is page 1 when a master list page precedes it,
		// otherwise page 0. On a multi-page form it walks back from the final page past hidden
		// pages and repeating-sequence pages; for example, with five pages where page 4 is hidden
		// and page 3 belongs to a sequence, page 2 is shown.
		if (m_fieldGroups != null && m_fieldGroups.length > 0) {
			if (m_isSinglePage) {
				showGroup((m_hasMasterList) ? 1 : 0);
			} else {
				AirMobilityFieldGroup lastGroup = m_fieldGroups[m_fieldGroups.length - 1];
				while (lastGroup != null && (lastGroup.isHidden() || lastGroup.getRepeatingSequence() != null)) {
					lastGroup = lastGroup.getPreviousGroup();
				}
				if (lastGroup != null) {
					showGroup(lastGroup.getGroupIndex());
				}
			}
		}
	}

	/**
	 * @param sKey
	 * @param masterListField
	 */
	public void setCurrentMasterListKey(String sKey, AirMobilityField masterListField) {
		// Apply new value to all other fields in this form where in same Group
		// or a group with
		// lower Clear Level.
		if (m_fields != null) {
			// The master field itself is skipped. Each other field with a clear level no higher
			// than the master's gets the new key before setValueToDefault runs, so that reset sees
			// the new key in place.
			for (int iField = 0; iField < m_fields.length; iField++) {
				if (m_fields[iField] != masterListField && m_fields[iField].getClearLevel() <= masterListField.getClearLevel()) {
					m_fields[iField].setCurrentMasterListKey(sKey);
					m_fields[iField].setValueToDefault();
				}
			}
		}
	}

	/**
	 * 
	 */
	public void setCurrentBackNextCommands() {
		// Single-page forms use fixed command pairs. Multi-page forms derive Back from whether a
		// previous page exists and Next from the next visible page, with the last page of a
		// repeating sequence getting a save command.
		if (m_isSinglePage) {
			/**
			 * If single page, only two groups. Group 0 is the master list group
			 * (with the search Next command). Group 1 contains the current Back
			 * command (Return To List) and the current OK command (Verify Data).
			 */
			if (m_hasMasterList) {
				// A master-list single-page form with a current index other than 0 or 1 keeps
				// whatever commands it had.
				if (m_iCurrentGroupIndex == 0) {
					m_currentBackCommand = AirMobilityFormCommands.FORM_COMMAND_EXIT;
					m_currentNextCommand = AirMobilityFormCommands.FORM_COMMAND_NEXT;
				} else if (m_iCurrentGroupIndex == 1) {
					m_currentBackCommand = AirMobilityFormCommands.FORM_COMMAND_BACK;
					m_currentNextCommand = AirMobilityFormCommands.FORM_COMMAND_VERIFY;
				}
			} else {
				m_currentBackCommand = AirMobilityFormCommands.FORM_COMMAND_EXIT;
				m_currentNextCommand = AirMobilityFormCommands.FORM_COMMAND_VERIFY;
			}
		} else {
			// The multi-page branch indexes the array directly, so it must only run while a page
			// is entered (index 0 or more).
			AirMobilityFieldGroup currentGroup = m_fieldGroups[m_iCurrentGroupIndex];
			// Back becomes Exit on the first page, that is, whenever the current page has no
			// previous page.
			m_currentBackCommand = (currentGroup.getPreviousGroup() == null) ? AirMobilityFormCommands.FORM_COMMAND_EXIT : AirMobilityFormCommands.FORM_COMMAND_BACK;
			AirMobilityFieldGroup nextGroup = currentGroup.getNextGroup();
			if (nextGroup != null) {
				nextGroup = currentGroup.getNextGroup();
				// Skip hidden groups and groups of a repeating sequence the current group is not part of.
				while (nextGroup != null && (nextGroup.isHidden() || (nextGroup.getRepeatingSequence() != null && (currentGroup.getRepeatingSequence() == null || nextGroup == currentGroup)))) {
					nextGroup = nextGroup.getNextGroup();
				}
			}

			// The save command wins over Verify and Next. For example, in a three-page sequence
			// the page with sequence index 2 gets Save, whatever follows it.
			if (currentGroup.getRepeatingSequence() != null && currentGroup.getRepeatingSequenceIndex() == currentGroup.getRepeatingSequence().getNumberOfGroups() - 1) {
				m_currentNextCommand = AirMobilityFormCommands.FORM_COMMAND_SAVE_REPEATING_SEQUENCE;
			} else if (nextGroup == null) {
				m_currentNextCommand = AirMobilityFormCommands.FORM_COMMAND_VERIFY;
			} else {
				m_currentNextCommand = AirMobilityFormCommands.FORM_COMMAND_NEXT;
			}
		}
	}

	/**
	 * @return
	 */
	public AirMobilityCommand getCurrentBackCommand() {
		return m_currentBackCommand;
	}

	/**
	 * @return
	 */
	public AirMobilityCommand getCurrentNextCommand() {
		return m_currentNextCommand;
	}

	/**
	 * 
	 */
	public void updateMasterListValues() {
		// For each field it records the last value and, for fields defaulting to the last
		// master-list value that currently have a master key, stores the display value under
		// formId_templateId_fieldId_masterKey. Any throwable ends the pass quietly, leaving later
		// fields unrecorded.
		int iField = 0;

		try {
			while (iField < m_fields.length) {
				AirMobilityField field = m_fields[iField];
				setLastFieldValue(field);
				if (field.getDefaultType() != null && field.getDefaultType().equals("lastKnownMasterListValue") && !StringUtils.isEmpty(field.getCurrentMasterListKey())) {
					storeLocalMasterListFieldValue((Long.toString(m_iId) + '_' + Long.toString(field.getTemplateId()) + '_' + Long.toString(field.getId()) + '_' + field.getCurrentMasterListKey()), field.getValueDisplay());
				}
				iField++;
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * 
	 */
	public void doSubmissionTasks() {
		// Stamps the end time and stores values without queuing the form; processSubmission does
		// the same and then saves to the outbox.
		m_iEndTime = System.currentTimeMillis();
		updateMasterListValues();
	}

	/**
	 * 
	 */
	public void processSubmission() {
		m_iEndTime = System.currentTimeMillis();
		updateMasterListValues();
		try {
			// If saving to the outbox fails, the error text is shown in a message whose only
			// command is Current OK, which executeCommand maps back to the current page or verify
			// summary.
			m_application.saveToOutBox(this);
		} catch (Throwable t) {
			AirMobilityCommand[] commands = { AirMobilityFormCommands.FORM_COMMAND_CURRENT_OK };
			displayMessage("Submission Error", StringUtils.getErrorDisplay(t), commands);
		}
	}

	/**
	 * 
	 */
	public void afterSubmission() {
		// Pages are notified before fields.
		for (int iGroup = 0; iGroup < m_fieldGroups.length; iGroup++) {
			m_fieldGroups[iGroup].afterSubmission();
		}
		for (int iField = 0; iField < m_fields.length; iField++) {
			m_fields[iField].afterSubmission();
		}
	}

	/**
	 * 
	 */
	public void cancelSubmission() {
		// After verifyData the index is -1, so this shows page 0 rather than the page the user
		// left.
		showGroup(m_iCurrentGroupIndex);
	}

	/**
	 * @param sQuery
	 * @return
	 */
	public String queryValue(String sQuery) {
		// Query format is "kind;templateId_fieldId", where kind is "value" or "type". For example,
		// "value;12_7" returns the display value of field 7 of template 12. Unknown kinds or
		// fields give null, and a query with no ';' fails on the missing second part.
		String sValue = null;
		String[] saQuery = StringUtils.split(sQuery, ';');
		AirMobilityField checkField = getFieldByKey(saQuery[1]);
		if (checkField != null) {
			if (saQuery[0].equals("value")) {
				sValue = checkField.getValueDisplay();
			} else if (saQuery[0].equals("type")) {
				sValue = checkField.getType();
			}
		}
		return sValue;
	}

	/**
	 * @param sQuery
	 * @return
	 */
	public boolean matchFieldValueQuery(String sQuery) {
		// Query format is "kind;templateId_fieldId;v1|v2|...". It matches when the field's value
		// or type equals any listed value. For multi-select fields the stored value is split on
		// ';' and any overlap matches; for example, a value "A;B" against "B|C" is true. An empty
		// field value never matches.
		boolean isMatch = false;
		String[] saQuery = StringUtils.split(sQuery, ';');
		String[] saIds = StringUtils.split(saQuery[1], '_');
		long iTemplateId = Long.parseLong(saIds[0]);
		long iFieldId = Long.parseLong(saIds[1]);
		AirMobilityField checkField = getFieldByIds(iTemplateId, iFieldId);
		if (checkField != null) {
			String[] saValues = StringUtils.split(saQuery[2], '|');
			String sCheckValue = null;
			if (saQuery[0].equals("value")) {
				sCheckValue = checkField.getValueDisplay();
			} else if (saQuery[0].equals("type")) {
				sCheckValue = checkField.getType();
			}
			if (!StringUtils.isEmpty(sCheckValue)) {
				if (checkField instanceof MultiListAirMobilityField || checkField instanceof IndexedMultiListAirMobilityField) {
					String[] saCheckValues = StringUtils.split(sCheckValue, ';');
					for (int iCheckValue = 0; iCheckValue < saCheckValues.length; iCheckValue++) {
						for (int iValue = 0; iValue < saValues.length; iValue++) {
							if (saValues[iValue] != null && saValues[iValue].equals(saCheckValues[iCheckValue])) {
								isMatch = true;
								break;
							}
						}
						if (isMatch) {
							break;
						}
					}
				} else {
					for (int iValue = 0; iValue < saValues.length; iValue++) {
						if (saValues[iValue] != null && saValues[iValue].equals(sCheckValue)) {
							isMatch = true;
							break;
						}
					}
				}
			}
		}
		return isMatch;
	}

	/**
	 * 
	 */
	protected void updateFieldsForChangedData() {
		/**
		 * Update all fields and groups.
		 */
		int iGroup;
		// Fields refresh first so that page and field hide checks see current values. Field hide
		// checks run only on pages that stay visible, and the current page gets the last refresh.
		if (m_fields != null) {
			for (int iField = 0; iField < m_fields.length; iField++) {
				m_fields[iField].updateForChangedData();
			}
		}
		if (m_fieldGroups != null) {
			for (iGroup = 0; iGroup < m_fieldGroups.length; iGroup++) {
				AirMobilityFieldGroup group = getGroup(iGroup);
				if (group != null) {
					group.checkForHide();
					if (!group.isHidden()) {
						for (int iField = 0; iField < group.size(); iField++) {
							AirMobilityField field = group.getField(iField);
							field.checkForHide();
						}
					}
				}
			}
			if (getCurrentGroupIndex() >= 0 && getCurrentGroupIndex() < m_fieldGroups.length) {
				m_fieldGroups[getCurrentGroupIndex()].updateForChangedData();
			}
		}
	}

	/**
	 * @param command
	 */
	public void executeCommand(AirMobilityCommand command) {
		// Visibility is refreshed before anything else so that the page skipping below uses
		// up-to-date hidden flags.
		updateFieldsForChangedData();

		AirMobilityFieldGroup currentGroup;
		if (m_iCurrentGroupIndex >= 0) {
			currentGroup = m_fieldGroups[m_iCurrentGroupIndex];
		} else {
			currentGroup = null;
		}
		// A select-from-list on a page whose first field is multi-select matches none of the
		// branches below and so goes to otherCommands instead of validating and advancing.
		boolean isMultiList = (currentGroup != null && currentGroup.getField(0) != null && (currentGroup.getField(0) instanceof MultiListAirMobilityField || currentGroup.getField(0) instanceof IndexedMultiListAirMobilityField));

		if (command == AirMobilityFormCommands.FORM_COMMAND_NEXT || command == AirMobilityFormCommands.FORM_COMMAND_VERIFY || (command == AirMobilityFormCommands.FORM_SELECT_FROM_LIST && !isMultiList)) {
			/**
			 * Validate.
			 */
			String sError;
			// Only the current page is validated, and only in page-by-page mode. Otherwise
			// validation is left to verifyData, and an empty string stands for "no error".
			if (currentGroup != null && m_sValidateMethod.equals(INDIVIDUALLY_VALIDATE_METHOD)) {
				sError = currentGroup.validate();
			} else {
				sError = "";
			}
			if (!sError.equals("")) {
				/**
				 * Display error page.
				 */
				displayError(sError);
			} else {
				// Next and single-select list choices advance to the next page that is not hidden.
				// Pages of a repeating sequence are skipped unless the current page is itself in a
				// sequence, and the current page is never reselected.
				if (command == AirMobilityFormCommands.FORM_COMMAND_NEXT || (command == AirMobilityFormCommands.FORM_SELECT_FROM_LIST && !isMultiList)) {
					AirMobilityFieldGroup nextGroup = null;
					if (currentGroup != null) {
						nextGroup = currentGroup.getNextGroup();
						while (nextGroup != null && (nextGroup.isHidden() || (nextGroup.getRepeatingSequence() != null && (currentGroup.getRepeatingSequence() == null || nextGroup == currentGroup)))) {
							nextGroup = nextGroup.getNextGroup();
						}
					}

					boolean isConsumed = false;
					// Listeners see the current and computed next page (which may be null) and can
					// consume the step; only when none does the form move on or complete.
					for (int iListener = 0; iListener < m_onNextListenerList.size(); iListener++) {
						FormCommandListener listener = (FormCommandListener) m_onNextListenerList.elementAt(iListener);
						isConsumed = listener.handleNext(this, currentGroup, nextGroup);
						if (isConsumed) {
							break;
						}
					}
					if (!isConsumed) {
						if (nextGroup != null) {
							showGroup(nextGroup.getGroupIndex());
						} else {
							completeForm();
						}
					}
				} else if (command == AirMobilityFormCommands.FORM_COMMAND_VERIFY || (command == AirMobilityFormCommands.FORM_SELECT_FROM_LIST && !isMultiList)) {
					// From the additional end-of-form display, Verify goes straight to the
					// summary; from a page it goes through completeForm so the additional display
					// gets its chance first.
					if (m_iDisplay == ADDITIONAL_DISPLAY) {
						verifyData();
					} else {
						completeForm();
					}
				}
			}
		} else if (command == AirMobilityFormCommands.FORM_COMMAND_BACK || command == AirMobilityFormCommands.FORM_COMMAND_CURRENT_BACK) {
			// From the verify summary, the subclass hook may claim the Back step and return to the
			// additional display. Otherwise both end-of-form displays drop back to the last
			// visible page.
			if (m_iDisplay == VERIFY_DISPLAY && backIntoAdditionalEndOfFormProcessing()) {
				m_iDisplay = ADDITIONAL_DISPLAY;
			} else if (m_iDisplay == ADDITIONAL_DISPLAY || m_iDisplay == VERIFY_DISPLAY) {
				m_iDisplay = GROUP_DISPLAY;
				showLastGroup();
			} else {
				m_iDisplay = GROUP_DISPLAY;
				if (currentGroup != null) {
					// Inside a repeating sequence, Current Back starts from the current page and
					// Back from the previous one, skipping hidden pages. It stays in the sequence
					// when that page belongs to the same sequence, or when the sequence has no
					// return page. Otherwise it jumps to the sequence's return page.
					if (currentGroup.getRepeatingSequence() != null) {
						RepeatingSequence thisRs = currentGroup.getRepeatingSequence();
						AirMobilityFieldGroup prevGroup = (command == AirMobilityFormCommands.FORM_COMMAND_CURRENT_BACK) ? currentGroup : currentGroup.getPreviousGroup();
						while (prevGroup != null && prevGroup.isHidden()) {
							prevGroup = prevGroup.getPreviousGroup();
						}
						if ((prevGroup != null && prevGroup.getRepeatingSequence() != null && prevGroup.getRepeatingSequence() == thisRs) || currentGroup.getRepeatingSequence().getReturnDisplayGroup() == null) {
							if (prevGroup != null) {
								showGroup(prevGroup.getGroupIndex());
							}
						} else {
							showGroup(currentGroup.getRepeatingSequence().getReturnDisplayGroup().getGroupIndex());
						}
					} else {
						// Outside a sequence the walk back skips hidden pages and sequence pages.
						// Running off the start asks the application to confirm leaving the form.
						AirMobilityFieldGroup prevGroup = (command == AirMobilityFormCommands.FORM_COMMAND_CURRENT_BACK) ? currentGroup : currentGroup.getPreviousGroup();
						while (prevGroup != null && (prevGroup.isHidden() || (prevGroup.getRepeatingSequence() != null && (currentGroup.getRepeatingSequence() == null || prevGroup == currentGroup)))) {
							prevGroup = prevGroup.getPreviousGroup();
						}
						if (prevGroup != null) {
							showGroup(prevGroup.getGroupIndex());
						} else {
							/**
							 * Back to form beginning, exit form.
							 */
							m_application.verifyExit(this);
						}
					}
				}
			}
		} else if (command == AirMobilityFormCommands.FORM_COMMAND_CURRENT_OK) {
			// From the verify summary this rebuilds the summary; otherwise it redisplays the
			// current page, for example after an error message.
			if (m_iDisplay == VERIFY_DISPLAY) {
				verifyData();
			} else {
				showGroup(m_iCurrentGroupIndex);
			}
		} else if (command == AirMobilityFormCommands.FORM_COMMAND_SUBMIT || command == AirMobilityFormCommands.FORM_COMMAND_RETRY) {
			// Submit and Retry both hand the form to the application's submission check.
			m_application.verifyDataSubmission(this);
		} else if (command == AirMobilityFormCommands.FORM_COMMAND_MORE) {
			// Starts a fresh entry of the same form from the first page.
			reset();
			showGroup(0);
		} else if (command == AirMobilityFormCommands.FORM_COMMAND_RETURN) {
			// Clears entered data and asks the application to refresh with this form and a null
			// second argument.
			reset();
			m_application.refresh(this, null);
		} else if (command == AirMobilityFormCommands.FORM_COMMAND_EXIT) {
			m_application.verifyExit(this);
		} else if (command == AirMobilityFormCommands.FORM_COMMAND_SHOW_INFO) {
			if (currentGroup != null) {
				currentGroup.showInfo();
			}
		} else if (command == AirMobilityFormCommands.FORM_COMMAND_SAVE_REPEATING_SEQUENCE) {
			if (currentGroup != null && currentGroup.getRepeatingSequence() != null) {
				currentGroup.getRepeatingSequence().save();
			}
		} else {
			// Commands not handled above go to the subclass hook, which does nothing by default.
			otherCommands(command);
		}
	}

	/**
	 * 
	 */
	protected void completeForm() {
		// Subclasses that report an additional display run their processing and switch to that
		// mode; otherwise the verify summary is shown directly.
		if (hasAdditionalFormDisplay()) {
			doAdditionalEndOfFormProcessing();
			m_iDisplay = ADDITIONAL_DISPLAY;
		} else {
			verifyData();
		}
	}

	/**
	 * @return
	 */
	protected boolean hasAdditionalFormDisplay() {
		return false;
	}

	/**
	 * 
	 */
	protected void doAdditionalEndOfFormProcessing() {
	}

	/**
	 * @return
	 */
	protected boolean backIntoAdditionalEndOfFormProcessing() {
		return false;
	}

	/**
	 * 
	 */
	public void verifyData() {
		// A form included in another form defers to the including form, so the summary and
		// validation cover the whole outer form.
		if (m_includedByForm != null) {
			m_includedByForm.verifyData();
		} else {
			boolean proceed = true;
			// In all-at-once mode pages are validated in order, and the first failing page is
			// shown with its error, which stops verification.
			if (m_sValidateMethod.equals(ALL_AT_ONCE_VALIDATE_METHOD)) {
				for (int iGroup = 0; iGroup < m_fieldGroups.length; iGroup++) {
					AirMobilityFieldGroup group = m_fieldGroups[iGroup];
					String sError = group.validate();
					if (!StringUtils.isEmpty(sError)) {
						proceed = false;
						showGroup(iGroup, sError);
						break;
					}
				}
			}

			if (proceed) {
				// Leaves the entered page and sets the index to -1, so a later showGroup always
				// re-enters a page with its enter hook.
				m_iDisplay = VERIFY_DISPLAY;
				m_currentBackCommand = AirMobilityFormCommands.FORM_COMMAND_CURRENT_BACK;
				m_currentNextCommand = AirMobilityFormCommands.FORM_COMMAND_SUBMIT;
				if (m_fieldGroups != null && m_iCurrentGroupIndex >= 0) {
					m_fieldGroups[m_iCurrentGroupIndex].exitGroup();
					m_iCurrentGroupIndex = -1;
				}

				AirMobilityCommand[] commands = { AirMobilityFormCommands.FORM_COMMAND_CURRENT_BACK, AirMobilityFormCommands.FORM_COMMAND_SUBMIT };
				displayVerifyMessage("Verify Data", getVerifyDataDisplay(), commands);
			}
		}
	}

    /**
     * @param sTitle
     * @param sMessage
     * @param commands
     */
    public void displayVerifyMessage(String sTitle, String sMessage, AirMobilityCommand[] commands) {
    	// Public and non-final, so subclasses can render the summary differently from an ordinary
    	// message.
    	displayMessage(sTitle, sMessage, commands);
    }

	/**
	 * 
	 */
	public void refreshGroupDisplay() {
		// Does nothing while no page is entered, such as on the verify summary.
		if (m_iCurrentGroupIndex >= 0) {
			displayGroup(m_iCurrentGroupIndex);
		}
	}

	/**
	 * 
	 */
	public void setCommands() {
		// Builds each page's default command set: Exit on page 0 and Back elsewhere, then Verify
		// or Next, plus Show Info when the page's first field is an indexed list with extra info.
		// A page counts as last only if there is no additional display and the page is the form's
		// final one. When the form is included elsewhere, its host page must also be the parent's
		// final page; for example, with a five-page parent, hosting on page 4 gives Verify and
		// hosting on page 2 gives Next.
		for (int iGroup = 0; iGroup < m_fieldGroups.length; iGroup++) {
			boolean lastGroup = (!hasAdditionalFormDisplay() && iGroup == m_fieldGroups.length - 1 && (m_includedByForm == null || m_iIncludedByFormGroup >= m_includedByForm.groupCount() - 1));
			// A group whose first field is an indexed list with additional info also offers Show Info.
			boolean hasAdditionalInfo = (m_fieldGroups[iGroup].size() > 0 && m_fieldGroups[iGroup].getField(0) instanceof IndexedListAirMobilityField && ((IndexedListAirMobilityField) m_fieldGroups[iGroup].getField(0)).hasAdditionalInfo());
			AirMobilityCommand[] commands = new AirMobilityCommand[hasAdditionalInfo ? 3 : 2];
			commands[0] = ((iGroup == 0) ? AirMobilityFormCommands.FORM_COMMAND_EXIT : AirMobilityFormCommands.FORM_COMMAND_BACK);
			commands[1] = (lastGroup ? AirMobilityFormCommands.FORM_COMMAND_VERIFY : AirMobilityFormCommands.FORM_COMMAND_NEXT);
			if (hasAdditionalInfo) {
				commands[2] = AirMobilityFormCommands.FORM_COMMAND_SHOW_INFO;
			}
			// The last page of a repeating sequence replaces Verify or Next with the save command.
			if (m_fieldGroups[iGroup].getRepeatingSequence() != null && m_fieldGroups[iGroup].getRepeatingSequenceIndex() == m_fieldGroups[iGroup].getRepeatingSequence().getNumberOfGroups() - 1) {
				commands[1] = AirMobilityFormCommands.FORM_COMMAND_SAVE_REPEATING_SEQUENCE;
			}
			m_fieldGroups[iGroup].setCommands(commands);
		}
	}

	/**
	 * @param command
	 */
	protected void otherCommands(AirMobilityCommand command) {
	}

	/**
	 * @param sGroupKey
	 */
	public void launch(String sGroupKey) {
		// For an available form, the start time is recorded and the end time cleared. Single-page
		// forms launch only pages 0 and 1 and open page 1 when the key names a later page of a
		// master-list form. Multi-page forms launch every page and bind included forms before
		// showing the page named by the key; an unknown key shows nothing and passes null to
		// afterLaunch.
		m_isLaunching = true;
		if (m_isAvailable) {
			m_iStartTime = System.currentTimeMillis();
			m_iEndTime = -1;

			if (m_isSinglePage) {
				m_fieldGroups[0].launchForm();
				if (m_hasMasterList && m_fieldGroups.length > 1) {
					m_fieldGroups[1].launchForm();
				}
				int iGroup = 0;
				if (m_hasMasterList) {
					AirMobilityFieldGroup group = getGroupByKey(sGroupKey);
					if (group != null && group.getGroupIndex() > 0) {
						iGroup = 1;
					}
				}
				showGroup(iGroup);

				afterLaunch(m_fieldGroups[iGroup]);
			} else {
				// Launch groups first, then form.
				for (int iGroup = 0; iGroup < m_fieldGroups.length; iGroup++) {
					m_fieldGroups[iGroup].launchForm();
					if (m_fieldGroups[iGroup].getIncludedForm() != null) {
						m_fieldGroups[iGroup].getIncludedForm().includeInForm(this, iGroup);
					}
				}
				showGroup(sGroupKey);

				afterLaunch(getGroupByKey(sGroupKey));
			}
		} else {
			// An unavailable form shows its configured message, or a default naming the title, and
			// never touches its pages.
			String sMessage;
			if (StringUtils.isEmpty(m_sUnavailableMessage)) {
				sMessage = "Form \"" + m_sTitle + "\" is unavailable.";
			} else {
				sMessage = m_sUnavailableMessage;
			}
			m_application.displayFormUnavailableMessage(sMessage);
		}
		m_isLaunching = false;
	}

	/**
	 * @param iGroupIndex
	 */
	public void launch(int iGroupIndex) {
		// Same flow as the key-based launch, but selecting by index. On a multi-page form the
		// index is used directly to pick the page passed to afterLaunch, so it must be a valid
		// page index.
		m_isLaunching = true;
		if (m_isAvailable) {
			m_iStartTime = System.currentTimeMillis();
			m_iEndTime = -1;

			if (m_isSinglePage) {
				m_fieldGroups[0].launchForm();
				if (m_hasMasterList && m_fieldGroups.length > 1) {
					m_fieldGroups[1].launchForm();
				}
				int iGroup = 0;
				if (m_hasMasterList && iGroupIndex > 0) {
					iGroup = 1;
				}
				showGroup(iGroup);

				afterLaunch(m_fieldGroups[iGroup]);
			} else {
				// Launch groups first, then form.
				for (int iGroup = 0; iGroup < m_fieldGroups.length; iGroup++) {
					m_fieldGroups[iGroup].launchForm();
					if (m_fieldGroups[iGroup].getIncludedForm() != null) {
						m_fieldGroups[iGroup].getIncludedForm().includeInForm(this, iGroup);
					}
				}
				showGroup(iGroupIndex);

				afterLaunch(m_fieldGroups[iGroupIndex]);
			}
		} else {
			String sMessage;
			if (StringUtils.isEmpty(m_sUnavailableMessage)) {
				sMessage = "Form \"" + m_sTitle + "\" is unavailable.";
			} else {
				sMessage = m_sUnavailableMessage;
			}
			m_application.displayFormUnavailableMessage(sMessage);
		}
		m_isLaunching = false;
	}
	
	protected void afterLaunch(AirMobilityFieldGroup group){
		
	}

	/**
	 * 
	 */
	public void launch() {
		// Opens the first page.
		launch(0);
	}

	/**
	 * @param doExitNavigation
	 */
	public void exit(boolean doExitNavigation) {
		// When navigating out of a form included on a parent page after the first, the parent
		// simply shows the page before the host, and this form's state is kept. Otherwise the form
		// is cleaned, reset and every page exits, and the application leaves the form only when
		// navigation was requested. afterExit runs in both cases.
		m_isExiting = true;
		if (doExitNavigation && m_includedByForm != null && m_iIncludedByFormGroup > 0) {
			m_includedByForm.showGroup(m_iIncludedByFormGroup - 1);
		} else {
			cleanUpForExit();
			reset();
			for (int iGroup = 0; iGroup < m_fieldGroups.length; iGroup++) {
				m_fieldGroups[iGroup].exitForm();
			}
			if (doExitNavigation) {
				m_application.exitForm();
			}
		}
		afterExit();
		m_isExiting = false;
	}
	
	protected void afterExit(){
		
	}

	/**
	 * 
	 */
	public void exit() {
		// Exits with navigation, as the Back-from-first-page and Exit commands expect.
		exit(true);
	}

	/**
	 * 
	 */
	protected void cleanUpForExit() {
	}

	/**
	 * @return
	 */
	public int size() {
		// Counts fields across all pages, not the pages themselves.
		return m_fields.length;
	}

	/**
	 * @return
	 */
	public int groupCount() {
		return m_fieldGroups.length;
	}

	/**
	 * @param iGroupIndex
	 * @return
	 */
	public AirMobilityFieldGroup getGroup(int iGroupIndex) {
		return m_fieldGroups[iGroupIndex];
	}

	/**
	 * @param iField
	 * @return
	 */
	protected String getDisplayText(int iField) {
		// Required fields get a trailing asterisk; for example, a required prompt "Name" becomes
		// "Name*".
		String sDisplayText = m_fields[iField].getPrompt();
		if (m_fields[iField].isRequired()) {
			sDisplayText += "*";
		}
		return sDisplayText;
	}

	/**
	 * @param submissionNode
	 */
	protected void populateAdditionalSubmissionAttributes(Node submissionNode) {

	}

	/**
	 * @param sSubmissionXml
	 * @throws Exception
	 */
	public void populateFieldValues(String sSubmissionXml) throws Exception {
		// Loads a stored submission back into the fields, matching each Field node by templateId
		// and id. An IllegalArgumentException, including a NumberFormatException from a bad form
		// id, becomes "Invalid record data.". Every failure is then wrapped once more, so callers
		// always see "Error parsing record data: ..." with the inner message, or "Null pointer."
		// when there is none.
		try {
			try {
				Document document = new Document();
				document.initialize(sSubmissionXml);

				NodeList submissionNodes = document.getNodeList("/AirMobilityClientMessage/DataSubmission");
				if (submissionNodes != null && submissionNodes.size() > 0) {
					Node submissionNode = submissionNodes.getNode(0);
					long iFormId = Long.parseLong(submissionNode.getAttribute(getIdAttributeName(m_application)));
					// The subclass hook sees the submission node before the form id is checked for
					// being positive.
					populateAdditionalSubmissionAttributes(submissionNode);
					if (iFormId <= 0) {
						throw new Exception("Invalid form ID.");
					}

					NodeList fieldNodes = submissionNode.getAllChildNodes("Field");
					for (int iField = 0; iField < fieldNodes.size(); iField++) {
						Node fieldNode = fieldNodes.getNode(iField);
						long iTemplateId = 0;
						long iFieldId = 0;
						// Unparseable ids leave zero, which the next check treats as "skip this
						// node".
						try {
							iTemplateId = Long.parseLong(fieldNode.getAttribute("templateId"));
							iFieldId = Long.parseLong(fieldNode.getAttribute("id"));
						} catch (Exception e) {
						}
						if (iTemplateId > 0 && iFieldId > 0) {
							AirMobilityField field = getFieldByIds(iTemplateId, iFieldId);
							if (field != null) {
								// Display fields ignore stored data and go back to their default;
								// other fields get the trimmed value, or an empty string when the
								// Value node is absent or blank.
								if (field instanceof DisplayAirMobilityField) {
									field.setValue(field.getDefaultValue());
								} else {
									String sValue = null;
									Node valueNode = fieldNode.getFirstChildNode("Value");
									if (valueNode != null) {
										if (!StringUtils.isEmpty(valueNode.getCData())) {
											sValue = valueNode.getCData().trim();
										}
									}

									if (StringUtils.isEmpty(sValue)) {
										field.setValue("");
									} else {
										field.setValue(sValue);
									}
								}
								// Each populated field is exited so that it can apply its own
								// post-edit handling to the loaded value.
								field.exitField();
							}
						}
					}
				}
			} catch (IllegalArgumentException e) {
				throw new Exception("Invalid record data.");
			}
		} catch (Throwable t) {
			String sError = t.getMessage();
			if (sError == null) {
				sError = "Null pointer.";
			}
			throw new Exception("Error parsing record data: " + sError);
		}
	}

	/**
	 * @param iField
	 * @return
	 */
	public String getFieldValue(int iField) {
		return (m_fields[iField]).getValueDisplay();
	}

	/**
	 * @param field
	 */
	public void setLastFieldValue(AirMobilityField field) {
		// Keys have the form formId_templateId_fieldId; for example, form 5, template 12, field 7
		// gives "5_12_7". The storage itself belongs to the subclass.
		setLastFieldValue((Long.toString(getId()) + '_' + Long.toString(field.getTemplateId()) + '_' + Long.toString(field.getId())), field.getValueDisplay());
	}

	/**
	 * @param field
	 * @param sValue
	 */
	public void setLastFieldValue(AirMobilityField field, String sValue) {
		setLastFieldValue((Long.toString(getId()) + '_' + Long.toString(field.getTemplateId()) + '_' + Long.toString(field.getId())), sValue);
	}

	/**
	 * @param sKey
	 * @param sValue
	 */
	public void setLastMasterListFieldValue(String sKey, String sValue) {
		// Writes only to the in-memory table, never to the subclass's local store.
		m_masterListValuesTable.put(sKey, sValue);
	}

	/**
	 * @param field
	 * @return
	 */
	public String getLastMasterListFieldValue(AirMobilityField field) {
		String sValue = null;
		// Returns null when the field has no current master-list key.
		if (!StringUtils.isEmpty(field.getCurrentMasterListKey())) {
			sValue = getLastMasterListFieldValue((Long.toString(getId()) + '_' + Long.toString(field.getTemplateId()) + '_' + Long.toString(field.getId()) + '_' + field.getCurrentMasterListKey()));
		}
		return sValue;
	}

	/**
	 * @param field
	 * @return
	 */
	public String getMasterListSpecificValue(AirMobilityField field) {
		// Reads only the in-memory table filled during parsing, never the local store.
		String sKey = (Long.toString(getId()) + '_' + Long.toString(field.getTemplateId()) + '_' + Long.toString(field.getId()) + '_' + field.getCurrentMasterListKey());
		return (String) (m_masterListValuesTable.get(sKey));
	}

	/**
	 * @param sKey
	 * @return
	 */
	public String getLastMasterListFieldValue(String sKey) {
		// A locally stored value wins; the in-memory table is used only when the local store has
		// nothing for the key.
		String sValue = getLocalMasterListFieldValue(sKey);
		if (StringUtils.isEmpty(sValue)) {
			sValue = (String) (m_masterListValuesTable.get(sKey));
		}
		return sValue;
	}

	/**
	 * @param iField
	 * @param sValue
	 */
	public void setFieldValue(int iField, String sValue) {
		(m_fields[iField]).setValue(sValue);
	}

	/**
	 * @return
	 */
	public String getVerifyDataDisplay() {
		// Maps each field key to its submission display text and renders the summary from that
		// map.
		Hashtable valueMap = new Hashtable();
		for (int iField = 0; iField < m_fields.length; iField++) {
			AirMobilityField field = m_fields[iField];
			valueMap.put(field.getKey(), field.getSubmissionDisplay());
		}
		return getVerifyDataDisplay(valueMap);
	}

	/**
	 * @param valueMap
	 * @return
	 */
	public String getVerifyDataDisplay(Hashtable valueMap) {
		// Numbering runs across included forms first, whose entries show only "n: value", and then
		// this form's fields as "n: prompt" with the value indented on the next line. Display
		// fields, hidden fields, and fields on hidden or repeating-sequence pages are left out.
		int iDisplay = 0;
		StringBuffer sbDisplay = new StringBuffer();
		AirMobilityField field;
		String sValue;
		String sSubmissionDisplay;

		for (int iGroup = 0; iGroup < m_fieldGroups.length; iGroup++) {
			AirMobilityForm includedForm = (m_fieldGroups[iGroup]).getIncludedForm();
			if (includedForm != null) {
				for (int iField = 0; iField < includedForm.size(); iField++) {
					field = includedForm.getField(iField);
					sSubmissionDisplay = (String) valueMap.get(field.getKey());
					if (StringUtils.isEmpty(sSubmissionDisplay)) {
						sSubmissionDisplay = "";
					}

					if (!(field instanceof DisplayAirMobilityField) && !field.isHidden()) {
						iDisplay++;
						sbDisplay.append(Integer.toString(iDisplay) + ": " + sSubmissionDisplay + "\r\n");
					}
				}
			}
		}

		for (int iField = 0; iField < m_fields.length; iField++) {
			field = m_fields[iField];
			sSubmissionDisplay = (String) valueMap.get(field.getKey());
			if (StringUtils.isEmpty(sSubmissionDisplay)) {
				sSubmissionDisplay = "";
			}
			if (!(field instanceof DisplayAirMobilityField) && !(field.getGroup().isHidden()) && field.getGroup().getRepeatingSequence() == null && !(field.isHidden())) {
				iDisplay++;
				sbDisplay.append(Integer.toString(iDisplay));
				sbDisplay.append(": ");
				sbDisplay.append(field.getPrompt());
				// Multi-select values are split on ';' and each printed on its own indented line;
				// an empty selection leaves just the prompt line.
				if (field instanceof MultiListAirMobilityField || field instanceof IndexedMultiListAirMobilityField) {
					sValue = sSubmissionDisplay;
					if (StringUtils.isEmpty(sValue)) {
						sbDisplay.append("\r\n");
					} else {
						String[] saValues = StringUtils.split(sValue, ';');
						for (int iValue = 0; iValue < saValues.length; iValue++) {
							sbDisplay.append("\r\n   ");
							sbDisplay.append(saValues[iValue]);
						}
					}
				} else {
					sbDisplay.append("\r\n   ");
					sbDisplay.append(sSubmissionDisplay);
				}
			}
			// The separator is appended after every field except the last, including skipped ones.
			// For example, two visible text fields "Name"/"Ann" and "City"/"Oslo" give "1:
			// Name\r\n   Ann\r\n2: City\r\n   Oslo".
			if (iField < m_fields.length - 1) {
				sbDisplay.append("\r\n");
			}
		}

		return sbDisplay.toString();
	}

	/**
	 * @return
	 */
	public int getDisplayMode() {
		return m_iDisplay;
	}

	/**
	 * @param iField
	 * @return
	 */
	public AirMobilityField getField(int iField) {
		return m_fields[iField];
	}

	/**
	 * @param iTemplateId
	 * @param iFieldId
	 * @return
	 */
	public AirMobilityField getFieldByIds(long iTemplateId, long iFieldId) {
		// Linear search returning the first field with both ids equal, or null when none matches.
		AirMobilityField field = null;
		for (int iField = 0; iField < m_fields.length; iField++) {
			if (m_fields[iField].getTemplateId() == iTemplateId && m_fields[iField].getId() == iFieldId) {
				field = m_fields[iField];
				break;
			}
		}
		return field;
	}

	/**
	 * @param sKey
	 * @return
	 */
	public AirMobilityField getFieldByKey(String sKey) {
		// The key is "templateId_fieldId"; both parts must parse as int. An empty key returns null
		// without searching.
		AirMobilityField field = null;
		if (!StringUtils.isEmpty(sKey)) {
			String[] saIds = StringUtils.split(sKey, '_');
			field = getFieldByIds(Integer.parseInt(saIds[0]), Integer.parseInt(saIds[1]));
		}
		return field;
	}

	/**
	 * @param iTemplateId
	 * @param iGroupId
	 * @return
	 */
	public AirMobilityFieldGroup getGroupByIds(long iTemplateId, long iGroupId) {
		AirMobilityFieldGroup group = null;
		for (int iGroup = 0; iGroup < m_fieldGroups.length; iGroup++) {
			if (m_fieldGroups[iGroup].getTemplateId() == iTemplateId && m_fieldGroups[iGroup].getId() == iGroupId) {
				group = m_fieldGroups[iGroup];
				break;
			}
		}
		return group;
	}

	/**
	 * @param sKey
	 * @return
	 */
	public AirMobilityFieldGroup getGroupByKey(String sKey) {
		// Same key format as getFieldByKey; a null result means the key is empty or matches no
		// page.
		AirMobilityFieldGroup group = null;
		if (!StringUtils.isEmpty(sKey)) {
			String[] saIds = StringUtils.split(sKey, '_');
			group = getGroupByIds(Integer.parseInt(saIds[0]), Integer.parseInt(saIds[1]));
		}
		return group;
	}

	/**
	 * @param groups
	 * @param iTemplateId
	 * @param iGroupId
	 * @return
	 */
	private static AirMobilityFieldGroup getGroupByIds(AirMobilityFieldGroup[] groups, long iTemplateId, long iGroupId) {
		// Used while parsing, before the form's own page array has been set.
		AirMobilityFieldGroup group = null;
		for (int iGroup = 0; iGroup < groups.length; iGroup++) {
			if (groups[iGroup].getTemplateId() == iTemplateId && groups[iGroup].getId() == iGroupId) {
				group = groups[iGroup];
				break;
			}
		}
		return group;
	}

	/**
	 * @param application
	 * @param sFormXml
	 * @param listener
	 * @return
	 * @throws Exception
	 */
	public static AirMobilityForm getFormFromXml(AirMobilityApplication application, String sFormXml, FormInitListener listener) throws Exception {
		// Builds a form from its definition XML. Pages, then their fields, are created through the
		// application's factory, and parent links, child links and repeating sequences are
		// resolved afterwards from deferred tables once every field and page exists. Any malformed
		// required attribute aborts the whole parse with an "Invalid data" exception.
		NodeList containedAppNodeList;
		Vector pageList = new Vector();
		Vector fieldList = new Vector();

		/**
		 * Determine API version, either "1" for old applications or "2" for new
		 * forms.
		 */
		String sApiVersion = getApiVersion(application);
		String sFormNodeName = AirMobilityForm.getFormNodeName(application);

		Document document = new Document();
		document.initialize(sFormXml);
		Node formNode = document.getRootNode();
		// The error names the root node expected for the configured API version.
		if (formNode == null) {
			throw new Exception("No \"" + sFormNodeName + "\" node.");
		}

		// The root's id attribute must parse as a long; the concrete form subclass comes from the
		// factory.
		long iFormId = Long.parseLong(formNode.getAttribute("id"));
		String sTitle = formNode.getAttribute("title");
		AirMobilityForm form = application.getClientFactory().createForm(application, iFormId, sTitle);
		// The listener runs before any attribute is applied, so it sees a bare form with only id
		// and title.
		if (listener != null) {
			listener.beforeInitialize(form);
		}

		String sRemoteSiteUrl = formNode.getAttribute("remoteSiteUrl");
		if (!StringUtils.isEmpty(sRemoteSiteUrl)) {
			form.setRemoteSiteUrl(sRemoteSiteUrl);
		}

		String sReturnOnSubmission = formNode.getAttribute("returnOnSubmission");
		if (!StringUtils.isEmpty(sReturnOnSubmission)) {
			form.setReturnOnSubmission(Integer.parseInt(sReturnOnSubmission));
		}

		String sHidden = formNode.getAttribute("hidden");
		if (sHidden != null && sHidden.toLowerCase().trim().equals("true")) {
			form.setHidden(true);
		}

		// An unavailable form returns without pages, fields or stored attributes; launch then only
		// shows the unavailable message.
		String sAvailable = formNode.getAttribute("unavailable");
		if (sAvailable != null && sAvailable.toLowerCase().trim().equals("true")) {
			form.setAvailable(false);
			String sUnavailableMessage = formNode.getAttribute("unavailableMessage");
			if (!StringUtils.isEmpty(sUnavailableMessage)) {
				form.setUnavailableMessage(sUnavailableMessage);
			}
		} else {
			String sValidateMethod = formNode.getAttribute("validateMethod");
			if (!StringUtils.isEmpty(sValidateMethod)) {
				form.setValidateMethod(sValidateMethod.trim());
			}

			// The application sees the root attributes first; the form then keeps the same table,
			// which initialize later reads for the container flag.
			application.setAdditionalFormAttributes(form, formNode.getAllAttributes());

			form.m_attributes = formNode.getAllAttributes();

			// Parent links are collected by key and resolved after parsing, because a parent field
			// may appear after its children.
			Hashtable parentChildFieldTable = new Hashtable();
			Hashtable parentChildPageTable = new Hashtable();
			// Repeating sequences are deferred because their group lists can name pages that come
			// later in the document.
			Vector rsList = new Vector();

			String sPagePath;
			// Version 1 lists pages as Group nodes under Application; later versions use
			// Section/Page under whichever root the document has.
			if (sApiVersion.equals("1")) {
				sPagePath = "/Application/Group";
			} else {
				// A contained form's root is <Application> (see ContainedApplications below).
				sPagePath = ((document.getNodeList("/Form").size() > 0) ? "/Form" : "/Application") + "/Section/Page";
			}
			NodeList pageNodes = document.getNodeList(sPagePath);
			for (int iPage = 0; iPage < pageNodes.size(); iPage++) {
				Node pageNode = pageNodes.getNode(iPage);
				String sPageType = pageNode.getAttribute("type");

				String sPageTemplateId = pageNode.getAttribute("templateId");
				String sPageId = pageNode.getAttribute("id");
				long iPageTemplateId;
				long iPageId;
				try {
					iPageTemplateId = Long.parseLong(sPageTemplateId);
				} catch (Exception e) {
					throw new Exception("Invalid data: Invalid \"templateId\" attribute.");
				}
				try {
					iPageId = Long.parseLong(sPageId);
				} catch (Exception e) {
					throw new Exception("Invalid data: Invalid \"id\" attribute.");
				}
				// The group index passed here is the page's position, which matches its slot in
				// the final array.
				AirMobilityFieldGroup page = application.getClientFactory().createFieldGroup(form, iPageTemplateId, iPageId, pageList.size());
				pageList.addElement(page);

				// Each FieldSets child becomes one vector of field keys, and the page receives the
				// vectors in document order.
				if (sPageType != null && sPageType.equals("indexedChildPage")) {
					Vector allFieldSets = new Vector();
					NodeList setNodes = pageNode.getAllChildNodes("FieldSets");
					for (int iSet = 0; iSet < setNodes.size(); iSet++) {
						Vector fieldSet = new Vector();
						Node setNode = setNodes.getNode(iSet);
						NodeList choiceNodes = setNode.getAllChildNodes("FieldSet");
						for (int iField = 0; iField < choiceNodes.size(); iField++) {
							Node choiceNode = choiceNodes.getNode(iField);
							String sFieldKey = choiceNode.getAttribute("fieldKey");
							fieldSet.addElement(sFieldKey);
						}
						allFieldSets.addElement(fieldSet);
					}
					page.setAllFieldSets(allFieldSets);
				}

				String sPageTitle = pageNode.getAttribute("title");
				if (!StringUtils.isEmpty(sPageTitle)) {
					page.setGroupTitle(sPageTitle);
				}

				String sAtLeastRequired = pageNode.getAttribute("atLeastRequired");
				if (!StringUtils.isEmpty(sAtLeastRequired)) {
					try {
						int iAtLeastRequired = Integer.parseInt(sAtLeastRequired);
						page.setAtLeastRequired(iAtLeastRequired);
					} catch (Exception e) {
						throw new Exception("Invalid data: Invalid \"atLeastRequired\" attribute.");
					}
				}

				// Pages are grouped under the raw parentFieldKey text, which is later matched
				// against "templateId_fieldId" built from each field's ids.
				String sParentFieldKey = pageNode.getAttribute("parentFieldKey");
				if (!StringUtils.isEmpty(sParentFieldKey)) {
					Vector childVector = (Vector) parentChildPageTable.get(sParentFieldKey);
					if (childVector == null) {
						childVector = new Vector();
						parentChildPageTable.put(sParentFieldKey, childVector);
					}
					childVector.addElement(page);
				}

				// Conditions are '~'-separated items, each split on ';'; for example, "a;b~c;d"
				// becomes [["a","b"],["c","d"]]. The hide and navigation command attributes below
				// use the same format.
				String sShowOnField = pageNode.getAttribute("showOnField");
				if (!StringUtils.isEmpty(sShowOnField)) {
					Vector showOnFieldList = new Vector();
					String[] saItems = StringUtils.split(sShowOnField, '~');
					for (int iItem = 0; iItem < saItems.length; iItem++) {
						showOnFieldList.addElement(StringUtils.split(saItems[iItem], ';'));
					}
					page.setShowOnFieldList(showOnFieldList);
				}

				String sHideOnField = pageNode.getAttribute("hideOnField");
				if (!StringUtils.isEmpty(sHideOnField)) {
					Vector hideOnFieldList = new Vector();
					String[] saItems = StringUtils.split(sHideOnField, '~');
					for (int iItem = 0; iItem < saItems.length; iItem++) {
						hideOnFieldList.addElement(StringUtils.split(saItems[iItem], ';'));
					}
					page.setHideOnFieldList(hideOnFieldList);
				}

				String sNextNavCommands = pageNode.getAttribute("nextNavCommands");
				if (!StringUtils.isEmpty(sNextNavCommands)) {
					Vector nextNavCommandList = new Vector();
					String[] saCommands = StringUtils.split(sNextNavCommands, '~');
					for (int iCommand = 0; iCommand < saCommands.length; iCommand++) {
						nextNavCommandList.addElement(StringUtils.split(saCommands[iCommand], ';'));
					}
					page.setNextNavCommandList(nextNavCommandList);
				}

				String sPrevNavCommands = pageNode.getAttribute("previousNavCommands");
				if (!StringUtils.isEmpty(sPrevNavCommands)) {
					Vector prevNavCommandList = new Vector();
					String[] saCommands = StringUtils.split(sPrevNavCommands, '~');
					for (int iCommand = 0; iCommand < saCommands.length; iCommand++) {
						prevNavCommandList.addElement(StringUtils.split(saCommands[iCommand], ';'));
					}
					page.setPrevNavCommandList(prevNavCommandList);
				}

				// The attribute naming an included form depends on the API version.
				String sIncludedFormAttrName;
				if (sApiVersion.equals("1")) {
					sIncludedFormAttrName = "includedAppId";
				} else {
					sIncludedFormAttrName = "includedFormId";
				}
				String sIncludedFormId = pageNode.getAttribute(sIncludedFormAttrName);
				if (!StringUtils.isEmpty(sIncludedFormId)) {
					try {
						long iIncludedFormId = Long.parseLong(sIncludedFormId);
						page.setIncludedFormId(iIncludedFormId);
					} catch (Exception e) {
						throw new Exception("Invalid data: Invalid \"" + sIncludedFormAttrName + "\" attribute.");
					}
				}

				NodeList fieldNodes = pageNode.getAllChildNodes("Field");
				for (int iField = 0; iField < fieldNodes.size(); iField++) {
					Node fieldNode = fieldNodes.getNode(iField);
					String sType = fieldNode.getAttribute("type");
					String sTemplateId = fieldNode.getAttribute("templateId");
					String sId = fieldNode.getAttribute("id");
					String sPrompt = fieldNode.getAttribute("prompt");
					String sRequired = fieldNode.getAttribute("required");
					// Only "yes" in any case marks a field required; values such as "true" do not.
					boolean isRequired = (sRequired != null && sRequired.trim().toLowerCase().equals("yes")) ? true : false;
					boolean isMasterList = false;
					String sIsMasterList = fieldNode.getAttribute("isMasterList");
					if (sIsMasterList != null && sIsMasterList.trim().equalsIgnoreCase("true")) {
						isMasterList = true;
					}
					// Either flag makes the field a master-list field, and one such field is
					// enough to mark the whole form as having a master list.
					if (!isMasterList) {
						String sIsStoreField = fieldNode.getAttribute("isStoreField");
						if (sIsStoreField != null && sIsStoreField.trim().equalsIgnoreCase("true")) {
							isMasterList = true;
						}
					}
					if (isMasterList) {
						form.setHasMasterList(true);
					}

					// Fields without a Default node keep type "none" and an empty default value.
					String sDefaultValue = "";
					String sDefaultType = "none";
					String sLastFormValue = null;
					Node defaultNode = fieldNode.getFirstChildNode("Default");
					if (defaultNode != null) {
						String sDefaultTypeAttr = defaultNode.getAttribute("type");
						if (!StringUtils.isEmpty(sDefaultTypeAttr)) {
							sDefaultType = sDefaultTypeAttr;
						}
						// Only these two default types read a fixed default value from the Value
						// child.
						if (sDefaultType.equals("specificValue") || sDefaultType.equals("numberSequence")) {
							Node defaultValueNode = defaultNode.getFirstChildNode("Value");
							if (defaultValueNode != null) {
								if (!StringUtils.isEmpty(defaultValueNode.getCData())) {
									sDefaultValue = defaultValueNode.getCData();
								}
							}
						} else if (sDefaultType.equals("lastKnownForm")) {
							Node lastFormValueNode = defaultNode.getFirstChildNode("LastFormValue");
							if (lastFormValueNode != null) {
								if (!StringUtils.isEmpty(lastFormValueNode.getCData())) {
									sLastFormValue = lastFormValueNode.getCData();
								}
							}
						} else if (sDefaultType.equals("lastKnownMasterListValue") || sDefaultType.equals("masterListSpecificValue")) {
							NodeList mlvNodes = defaultNode.getAllChildNodes("Value");
							if (mlvNodes != null) {
								for (int iIndex = 0; iIndex < mlvNodes.size(); iIndex++) {
									Node mlvNode = mlvNodes.getNode(iIndex);
									String sKey = mlvNode.getAttribute("key");
									if (!StringUtils.isEmpty(sKey)) {
										String sMlvKey = Long.toString(iFormId) + '_' + sTemplateId + '_' + sId + '_' + sKey;
										String sLastValue = mlvNode.getCData();
										form.setLastMasterListFieldValue(sMlvKey, sLastValue);
									}
								}
							}
						}
					}

					// This collection from ListItems serves only as the fallback "default"
					// collection for List and Multi-List fields whose data set ends up with none.
					ListItemCollection list = application.getClientFactory().createListItemCollection();

					Node list_items = fieldNode.getFirstChildNode("ListItems");
					if (list_items != null) {
						NodeList item_nodes = list_items.getAllChildNodes("ListItem");
						for (int iNode = 0; iNode < item_nodes.size(); iNode++) {

							Node listItemNode = item_nodes.getNode(iNode);
							String sDisplayText = listItemNode.getCData();
							String sListId = listItemNode.getAttribute("id");
							String sItemType = listItemNode.getAttribute("type");
							String sIsDefault = listItemNode.getAttribute("isDefault");
							if (!StringUtils.isEmpty(sItemType)) {
								sItemType.trim();
							}
							// Items without display text are dropped; an id turns the item into an
							// indexed item.
							if (!StringUtils.isEmpty(sDisplayText)) {
								ListItem listItem;
								if (!StringUtils.isEmpty(sListId)) {
									listItem = application.getClientFactory().createIndexedListItem(sListId, sDisplayText);
								} else {
									listItem = application.getClientFactory().createListItem(sDisplayText);
								}
								if (listItem != null) {
									listItem.setDefault(sIsDefault != null && sIsDefault.trim().equalsIgnoreCase("true"));
									list.addListItem(listItem);
								}
							}
						}
					}

					if (sDefaultValue == null) {
						sDefaultValue = "";
					}

					String sMaxLength = fieldNode.getAttribute("maxLength");
					// Zero is passed when maxLength is absent.
					int iMaxLength = 0;
					if (!StringUtils.isEmpty(sMaxLength)) {
						try {
							iMaxLength = Integer.parseInt(sMaxLength);
						} catch (Exception e) {
							throw new Exception("Invalid data: Invalid \"maxLength\" attribute.");
						}
					}

					int iPrecision = 0;

					long iTemplateId;
					long iId;
					// Required attributes are checked in a fixed order (templateId, id, prompt,
					// type), so the first missing one is the error reported.
					if (StringUtils.isEmpty(sTemplateId)) {
						throw new Exception("Invalid data: \"templateId\" attribute is required.");
					}
					try {
						iTemplateId = Long.parseLong(sTemplateId);
					} catch (Exception e) {
						throw new Exception("Invalid data: Invalid \"templateId\" attribute.");
					}
					if (StringUtils.isEmpty(sId)) {
						throw new Exception("Invalid data: \"id\" attribute is required.");
					}
					try {
						iId = Long.parseLong(sId);
					} catch (Exception e) {
						throw new Exception("Invalid data: Invalid \"id\" attribute.");
					}
					if (StringUtils.isEmpty(sPrompt)) {
						throw new Exception("Invalid data: \"prompt\" attribute is required.");
					}
					if (StringUtils.isEmpty(sType)) {
						throw new Exception("Invalid data: \"type\" attribute is required.");
					}

					AirMobilityField field;
					// Type names are matched exactly and case-sensitively; anything unlisted goes
					// to the factory's generic field creator.
					if (sType.equals("Text")) {
						field = application.getClientFactory().createTextField(iTemplateId, iId, sPrompt, isRequired, sDefaultValue, iMaxLength);
					} else if (sType.equals("Large text")) {
						field = application.getClientFactory().createLargeTextField(iTemplateId, iId, sPrompt, isRequired, sDefaultValue);
					} else if (sType.equals("Display")) {
						// KeyedValue children give the display field a key-to-text table, set only
						// when at least one such child exists.
						field = application.getClientFactory().createDisplayField(iTemplateId, iId, sPrompt, sDefaultValue);
						NodeList keyedValueNodes = fieldNode.getAllChildNodes("KeyedValue");
						if (keyedValueNodes.size() > 0) {
							Hashtable valueTable = new Hashtable();
							for (int iNode = 0; iNode < keyedValueNodes.size(); iNode++) {
								Node keyedValueNode = keyedValueNodes.getNode(iNode);
								String sKey = keyedValueNode.getAttribute("key");
								String sDisplayValue = keyedValueNode.getCData();
								valueTable.put(sKey, sDisplayValue);
							}
							((DisplayAirMobilityField) field).setValueTable(valueTable);
						}
					} else if (sType.equals("Numeric")) {
						String sAllowNegatives = fieldNode.getAttribute("allowNegatives");
						boolean allowNegatives = (sAllowNegatives != null && sAllowNegatives.trim().toLowerCase().equals("true"));
						field = application.getClientFactory().createNumericField(iTemplateId, iId, sPrompt, isRequired, sDefaultValue, iMaxLength, iPrecision, allowNegatives);
					} else if (sType.equals("List") || sType.equals("Menu")) {
						// Each ChoiceSet becomes a collection under its key and command. Without
						// ChoiceSets, Choice children directly under the field form the "default"
						// collection, and if that is still empty the ListItems collection is used.
						field = application.getClientFactory().createListField(iTemplateId, iId, sPrompt, sDefaultValue);
						ListAirMobilityField listField = (ListAirMobilityField) field;
						listField.setDataSet(application.getClientFactory().createListFieldDataSet());
						NodeList choiceSetNodes = fieldNode.getAllChildNodes("ChoiceSet");
						for (int iSet = 0; iSet < choiceSetNodes.size(); iSet++) {
							String sKey = choiceSetNodes.getNode(iSet).getAttribute("key");
							String sCommand = choiceSetNodes.getNode(iSet).getAttribute("command");
							addListChoiceNodes(application, listField, choiceSetNodes.getNode(iSet), sKey, sCommand);
						}
						if (choiceSetNodes == null || choiceSetNodes.size() == 0) {
							addListChoiceNodes(application, listField, fieldNode, "default", null);
						}
						if (listField.getDataSet().hasNoCollections()) {
							listField.getDataSet().addCollection("default", list, null, null);
						}
					} else if (sType.equals("Multi-List")) {
						field = application.getClientFactory().createMultiListField(iTemplateId, iId, sPrompt, isRequired, sDefaultValue);
						MultiListAirMobilityField multiListField = (MultiListAirMobilityField) field;
						multiListField.setDataSet(application.getClientFactory().createListFieldDataSet());
						NodeList choiceSetNodes = fieldNode.getAllChildNodes("ChoiceSet");
						for (int iSet = 0; iSet < choiceSetNodes.size(); iSet++) {
							String sKey = choiceSetNodes.getNode(iSet).getAttribute("key");
							String sCommand = choiceSetNodes.getNode(iSet).getAttribute("command");
							addListChoiceNodes(application, multiListField, choiceSetNodes.getNode(iSet), sKey, sCommand);
						}
						if (choiceSetNodes == null || choiceSetNodes.size() == 0) {
							addListChoiceNodes(application, multiListField, fieldNode, "default", null);
						}
						if (multiListField.getDataSet().hasNoCollections()) {
							multiListField.getDataSet().addCollection("default", list, null, null);
						}
						String sEitherOr = fieldNode.getAttribute("eitherOr");
						boolean isEitherOr = (sEitherOr != null && sEitherOr.trim().equalsIgnoreCase("true"));
						multiListField.setEitherOr(isEitherOr);
						String sEitherOrItem = fieldNode.getAttribute("eitherOrItemNumber");
						if (!StringUtils.isEmpty(sEitherOrItem)) {
							// The item number is parsed without a guard, so a non-numeric value
							// surfaces as a NumberFormatException rather than an "Invalid data"
							// message.
							multiListField.setEitherOrItem(Integer.parseInt(sEitherOrItem));
						}
						String sAllowAdd = fieldNode.getAttribute("allowAdd");
						boolean allowAdd = (sAllowAdd != null && sAllowAdd.trim().equalsIgnoreCase("true"));
						multiListField.setAllowAdd(allowAdd);
						String sMandatoryValues = fieldNode.getAttribute("mandatoryValues");
						if (!StringUtils.isEmpty(sMandatoryValues)) {
							Vector mandatoryValuesList = new Vector();
							String[] saItems = StringUtils.split(sMandatoryValues, '~');
							for (int iItem = 0; iItem < saItems.length; iItem++) {
								mandatoryValuesList.addElement(StringUtils.split(saItems[iItem], ';'));
							}
							multiListField.setMandatoryValuesList(mandatoryValuesList);
						}
						// A PermanentChoices node takes precedence; otherwise the permanentChoices
						// attribute is split on '|'.
						Node permChoicesNode = fieldNode.getFirstChildNode("PermanentChoices");
						if (permChoicesNode != null) {
							NodeList choiceNodes = permChoicesNode.getAllChildNodes("Choice");
							for (int iNode = 0; iNode < choiceNodes.size(); iNode++) {
								Node choiceNode = choiceNodes.getNode(iNode);
								String sDisplay = choiceNode.getAttribute("display");
								if (!StringUtils.isEmpty(sDisplay)) {
									multiListField.addPermanentChoice(sDisplay);
								}
							}
						} else {
							String sPermChoices = fieldNode.getAttribute("permanentChoices");
							if (!StringUtils.isEmpty(sPermChoices)) {
								String[] saChoices = StringUtils.split(sPermChoices, '|');
								for (int iChoice = 0; iChoice < saChoices.length; iChoice++) {
									multiListField.addPermanentChoice(saChoices[iChoice]);
								}
							}
						}
					} else if (sType.equals("Yes/No")) {
						field = application.getClientFactory().createYesNoField(iTemplateId, iId, sPrompt, sDefaultValue);
					} else if (sType.equals("Checkbox")) {
						field = application.getClientFactory().createCheckboxField(iTemplateId, iId, sPrompt, sDefaultValue);
					} else if (sType.equals("Date")) {
						field = application.getClientFactory().createDateField(iTemplateId, iId, sPrompt, isRequired);
					} else if (sType.equals("DateTime")) {
						field = application.getClientFactory().createDateTimeField(iTemplateId, iId, sPrompt, isRequired);
					} else if (sType.equals("Phone")) {
						field = application.getClientFactory().createPhoneNumberField(iTemplateId, iId, sPrompt, isRequired);
					} else if (sType.equals("Email")) {
						field = application.getClientFactory().createEmailField(iTemplateId, iId, sPrompt, isRequired);
					} else if (sType.equals("QueryIndexedList")) {
						field = application.getClientFactory().createQueryIndexedListField(iTemplateId, iId, sPrompt);
					} else if (sType.equals("IndexedList")) {
						boolean hasAdditionalInfo = false;
						field = application.getClientFactory().createIndexedListField(iTemplateId, iId, sPrompt, sDefaultValue);
						IndexedListAirMobilityField indexedListField = (IndexedListAirMobilityField) field;
						indexedListField.setDataSet(application.getClientFactory().createListFieldDataSet());
						NodeList choiceSetNodes = fieldNode.getAllChildNodes("ChoiceSet");
						for (int iSet = 0; iSet < choiceSetNodes.size(); iSet++) {
							String sKey = choiceSetNodes.getNode(iSet).getAttribute("key");
							String sCommand = choiceSetNodes.getNode(iSet).getAttribute("command");
							// The flag becomes true once any collection has info items. Later
							// collections are still added but cannot clear it, and the field's
							// Show Info command depends on it.
							if (!hasAdditionalInfo) {
								hasAdditionalInfo = addIndexedListChoiceNodes(application, indexedListField, choiceSetNodes.getNode(iSet), sKey, sCommand);
							} else {
								addIndexedListChoiceNodes(application, indexedListField, choiceSetNodes.getNode(iSet), sKey, sCommand);
							}
						}
						if (choiceSetNodes == null || choiceSetNodes.size() == 0) {
							if (!hasAdditionalInfo) {
								hasAdditionalInfo = addIndexedListChoiceNodes(application, indexedListField, fieldNode, "default", null);
							} else {
								addIndexedListChoiceNodes(application, indexedListField, fieldNode, "default", null);
							}
						}
						indexedListField.setHasAdditionalInfo(hasAdditionalInfo);

						// These master-list values are stored under their key attribute as given,
						// unlike Default values, which get the form and field ids prefixed.
						Node lkmlvNode = fieldNode.getFirstChildNode("LastKnownMasterListValues");
						if (lkmlvNode != null) {
							NodeList mlValueNodes = lkmlvNode.getAllChildNodes("LastKnownMasterListValue");
							if (mlValueNodes != null) {
								for (int iMlv = 0; iMlv < mlValueNodes.size(); iMlv++) {
									Node mlvNode = mlValueNodes.getNode(iMlv);
									String sKey = mlvNode.getAttribute("key");
									String sValue = mlvNode.getCData();
									if (!StringUtils.isEmpty(sKey) && !StringUtils.isEmpty(sValue)) {
										form.setLastMasterListFieldValue(sKey, sValue);
									}
								}
							}
						}
					} else if (sType.equals("IndexedMultiList")) {
						boolean hasAdditionalInfo = false;
						field = application.getClientFactory().createIndexedMultiListField(iTemplateId, iId, sPrompt, isRequired, sDefaultValue);
						IndexedMultiListAirMobilityField indexedMultiListField = (IndexedMultiListAirMobilityField) field;
						indexedMultiListField.setDataSet(application.getClientFactory().createListFieldDataSet());
						NodeList choiceSetNodes = fieldNode.getAllChildNodes("ChoiceSet");
						for (int iSet = 0; iSet < choiceSetNodes.size(); iSet++) {
							String sKey = choiceSetNodes.getNode(iSet).getAttribute("key");
							String sCommand = choiceSetNodes.getNode(iSet).getAttribute("command");
							if (!hasAdditionalInfo) {
								hasAdditionalInfo = addIndexedListChoiceNodes(application, indexedMultiListField, choiceSetNodes.getNode(iSet), sKey, sCommand);
							} else {
								addIndexedListChoiceNodes(application, indexedMultiListField, choiceSetNodes.getNode(iSet), sKey, sCommand);
							}
						}
						if (choiceSetNodes == null || choiceSetNodes.size() == 0) {
							if (!hasAdditionalInfo) {
								hasAdditionalInfo = addIndexedListChoiceNodes(application, indexedMultiListField, fieldNode, "default", null);
							} else {
								addIndexedListChoiceNodes(application, indexedMultiListField, fieldNode, "default", null);
							}
						}
						String sEitherOr = fieldNode.getAttribute("eitherOr");
						boolean isEitherOr = (sEitherOr != null && sEitherOr.trim().equalsIgnoreCase("true"));
						indexedMultiListField.setEitherOr(isEitherOr);
						String sEitherOrItem = fieldNode.getAttribute("eitherOrItemNumber");
						if (!StringUtils.isEmpty(sEitherOrItem)) {
							indexedMultiListField.setEitherOrItem(Integer.parseInt(sEitherOrItem));
						}
						String sAllowAdd = fieldNode.getAttribute("allowAdd");
						boolean allowAdd = (sAllowAdd != null && sAllowAdd.trim().equalsIgnoreCase("true"));
						indexedMultiListField.setAllowAdd(allowAdd);
						String sMandatoryValues = fieldNode.getAttribute("mandatoryValues");
						if (!StringUtils.isEmpty(sMandatoryValues)) {
							Vector mandatoryValuesList = new Vector();
							String[] saItems = StringUtils.split(sMandatoryValues, '~');
							for (int iItem = 0; iItem < saItems.length; iItem++) {
								mandatoryValuesList.addElement(StringUtils.split(saItems[iItem], ';'));
							}
							indexedMultiListField.setMandatoryValuesList(mandatoryValuesList);
						}
						Node permChoicesNode = fieldNode.getFirstChildNode("PermanentChoices");
						if (permChoicesNode != null) {
							NodeList choiceNodes = permChoicesNode.getAllChildNodes("Choice");
							for (int iNode = 0; iNode < choiceNodes.size(); iNode++) {
								Node choiceNode = choiceNodes.getNode(iNode);
								String sValue = choiceNode.getAttribute("value");
								String sDisplay = choiceNode.getAttribute("display");
								// Permanent choices here are value/display pairs, and both
								// attributes must be present.
								if (!StringUtils.isEmpty(sValue) && !StringUtils.isEmpty(sDisplay)) {
									indexedMultiListField.addPermanentChoice(new String[] { sValue, sDisplay });
								}
							}
						}
					} else if (sType.equals("BarCode")) {
						String sMultiCode = fieldNode.getAttribute("multiCode");
						boolean isMultiCode = (sMultiCode != null && sMultiCode.trim().equalsIgnoreCase("true"));
						field = application.getClientFactory().createBarCodeAirMobilityField(iTemplateId, iId, sPrompt, isRequired, isMultiCode);
					} else if (sType.equals("NFC")) {
						field = application.getClientFactory().createNfcAirMobilityField(iTemplateId, iId, sPrompt, isRequired);
					} else if (sType.equals("Photo")) {
						field = application.getClientFactory().createPhotoAirMobilityField(iTemplateId, iId, sPrompt, isRequired);
					} else if (sType.equals("Signature")) {
						field = application.getClientFactory().createSignatureAirMobilityField(iTemplateId, iId, sPrompt, isRequired);
					} else if (sType.equals("TimeSheet")) {
						// Each category is stored as a two-element array of id and display text.
						Vector categoryList = new Vector();
						Node catListNode = fieldNode.getFirstChildNode("CategoryList");
						if (catListNode != null) {
							NodeList catNodes = catListNode.getAllChildNodes("Category");
							for (int iNode = 0; iNode < catNodes.size(); iNode++) {
								Node catNode = catNodes.getNode(iNode);
								String sCatId = catNode.getAttribute("id");
								String sDisplay = catNode.getAttribute("display");
								String[] saCategory = new String[2];
								saCategory[0] = sCatId;
								saCategory[1] = sDisplay;
								categoryList.addElement(saCategory);
							}
						}
						String sTimeValues = fieldNode.getAttribute("timeValues");
						String[] saTimeValues;
						// Time values are '|'-separated; without the attribute the field gets an
						// empty array.
						if (!StringUtils.isEmpty(sTimeValues)) {
							saTimeValues = StringUtils.split(sTimeValues, '|');
						} else {
							saTimeValues = new String[0];
						}

						field = application.getClientFactory().createTimeSheetAirMobilityField(iTemplateId, iId, sPrompt, isRequired, categoryList, saTimeValues);
					} else if (sType.equals("Url")) {
						field = application.getClientFactory().createUrlField(iTemplateId, iId, sPrompt);
					} else if (sType.equals("FileBrowser")) {
						field = application.getClientFactory().createFileBrowserAirMobilityField(iTemplateId, iId, sPrompt);
					} else if (sType.equals("Contact-List")) {
						ListItemCollection fieldDefinitionList = application.getClientFactory().createListItemCollection();
						Node contactFieldsNode = fieldNode.getFirstChildNode("ContactFields");
						if (contactFieldsNode != null) {
							NodeList cfNodeList = contactFieldsNode.getAllChildNodes("ContactField");
							for (int iNode = 0; iNode < cfNodeList.size(); iNode++) {
								Node cfNode = cfNodeList.getNode(iNode);
								String sFieldId = cfNode.getAttribute("fieldId");
								String sFieldPrompt = cfNode.getAttribute("prompt");
								// A contact field definition needs both fieldId and prompt; type
								// and required are optional extras.
								if (!StringUtils.isEmpty(sFieldId) && !StringUtils.isEmpty(sFieldPrompt)) {
									IndexedListItem fieldDefItem = application.getClientFactory().createIndexedListItem(sFieldId, sFieldPrompt);
									fieldDefinitionList.addListItem(fieldDefItem);

									String sFieldType = cfNode.getAttribute("type");
									if (!StringUtils.isEmpty(sFieldType)) {
										fieldDefItem.setType(sFieldType);
									}
									String sFieldRequired = cfNode.getAttribute("required");
									if (!StringUtils.isEmpty(sFieldRequired)) {
										fieldDefItem.setAttribute("required", sFieldRequired);
									}
								}
							}
						}
						field = application.getClientFactory().createContactListAirMobilityField(iTemplateId, iId, sPrompt, fieldDefinitionList);
						ContactListAirMobilityField contactListField = (ContactListAirMobilityField) field;
						contactListField.setDataSet(application.getClientFactory().createListFieldDataSet());
						NodeList choiceSetNodes = fieldNode.getAllChildNodes("ChoiceSet");
						for (int iSet = 0; iSet < choiceSetNodes.size(); iSet++) {
							String sKey = choiceSetNodes.getNode(iSet).getAttribute("key");
							String sCommand = choiceSetNodes.getNode(iSet).getAttribute("command");
							addContactListChoiceNodes(application, contactListField, choiceSetNodes.getNode(iSet), sKey, sCommand);
						}
						// Without ChoiceSets the Contacts node becomes the "default" collection;
						// with neither, the data set stays empty.
						if (choiceSetNodes == null || choiceSetNodes.size() == 0) {
							Node contactsNode = fieldNode.getFirstChildNode("Contacts");
							if (contactsNode != null) {
								addContactListChoiceNodes(application, contactListField, contactsNode, "default", null);
							}
						}
					} else {
						field = application.getClientFactory().createOtherField(sType, iTemplateId, iId, sPrompt, isRequired, fieldNode.getAllAttributes());
					}

					// A null from the factory, for any type, means the application does not
					// support that type.
					if (field == null) {
						throw new Exception("Invalid data: \"" + sType + "\" type is not supported by this application.");
					}

					field.setMasterList(isMasterList);

					// Fields are marked stacked whenever their page has more than one Field node.
					field.setStacked(fieldNodes.size() > 1);

					// Each ListFilter node's attributes go to a factory filter chosen by its type,
					// startsWith or matchingValue.
					if (field instanceof ListField) {
						NodeList filterNodes = fieldNode.getAllChildNodes("ListFilter");
						for (int iNode = 0; iNode < filterNodes.size(); iNode++) {
							Node filterNode = filterNodes.getNode(iNode);
							ListFilter listFilter = null;
							ListFieldDataSet dataSet = ((ListField) field).getDataSet();
							if (dataSet != null) {
								Hashtable attrValueTable = filterNode.getAllAttributes();
								String sFilterType = (String) attrValueTable.get("type");
								if (sFilterType.equals("startsWith")) {
									listFilter = application.getClientFactory().createStartsWithListFilter(attrValueTable);
								} else if (sFilterType.equals("matchingValue")) {
									listFilter = application.getClientFactory().createMatchingValueListFilter(attrValueTable);
								}
								dataSet.addListFilter(listFilter);
							}
						}
					}

					String sFieldShowOnField = fieldNode.getAttribute("showOnField");
					if (!StringUtils.isEmpty(sFieldShowOnField)) {
						Vector showOnFieldList = new Vector();
						String[] saItems = StringUtils.split(sFieldShowOnField, '~');
						for (int iItem = 0; iItem < saItems.length; iItem++) {
							showOnFieldList.addElement(StringUtils.split(saItems[iItem], ';'));
						}
						field.setShowOnFieldList(showOnFieldList);
					}

					// Field-level hide conditions use the same '~' and ';' format as the
					// page-level ones.
					sHideOnField = fieldNode.getAttribute("hideOnField");
					if (!StringUtils.isEmpty(sHideOnField)) {
						Vector hideOnFieldList = new Vector();
						String[] saItems = StringUtils.split(sHideOnField, '~');
						for (int iItem = 0; iItem < saItems.length; iItem++) {
							hideOnFieldList.addElement(StringUtils.split(saItems[iItem], ';'));
						}
						field.setHideOnFieldList(hideOnFieldList);
					}

					String sValidationIndexFieldId = fieldNode.getAttribute("validationIndexFieldId");
					String sValidationIndexAppId = fieldNode.getAttribute("validationIndexAppId");
					// The app id is read only when a numeric field id is present; each bad number
					// produces its own "Invalid data" message.
					if (!StringUtils.isEmpty(sValidationIndexFieldId)) {
						try {
							long iValidationIndexFieldId = Long.parseLong(sValidationIndexFieldId);
							field.setValidationIndexFieldId(iValidationIndexFieldId);
							if (!StringUtils.isEmpty(sValidationIndexAppId)) {
								try {
									long iValidationIndexAppId = Long.parseLong(sValidationIndexAppId);
									field.setValidationIndexAppId(iValidationIndexAppId);
								} catch (Exception e) {
									throw new Exception("Invalid data: Invalid \"validationIndexAppId\" attribute.");
								}
							}
						} catch (NumberFormatException e) {
							throw new Exception("Invalid data: Invalid \"validationIndexFieldId\" attribute.");
						}
					}

					// The parent id is only checked to be numeric. The parent key is built with
					// this field's own template id, so parent and child must share a template; for
					// example, template 12 with parent "3" gives "12_3".
					String sParentFieldId = fieldNode.getAttribute("parentFieldId");
					if (!StringUtils.isEmpty(sParentFieldId)) {
						try {
							Long.parseLong(sParentFieldId);
						} catch (Exception e) {
							throw new Exception("Invalid data: Invalid \"parentFieldId\" attribute.");
						}
						String sParentKey = Long.toString(field.getTemplateId()) + '_' + sParentFieldId;
						Vector childVector = (Vector) parentChildFieldTable.get(sParentKey);
						if (childVector == null) {
							childVector = new Vector();
							parentChildFieldTable.put(sParentKey, childVector);
						}
						childVector.addElement(field);
					}

					// Append order here defines field indexes in m_fields.
					fieldList.addElement(field);

					field.setForm(form);
					field.setGroup(page);
					page.addField(field);

					field.setDefaultType(sDefaultType);
					field.setDefaultValue(sDefaultValue);
					// A lastKnownForm value is written to the subclass store under this field's
					// formId_templateId_fieldId key.
					if (!StringUtils.isEmpty(sLastFormValue)) {
						form.setLastFieldValue(field, sLastFormValue);
					}

					Node rsNode = fieldNode.getFirstChildNode("RepeatingSequence");
					if (rsNode != null) {
						String sReturnGroup = rsNode.getAttribute("returnGroup");
						String sGroupList = rsNode.getAttribute("groupList");
						// The field, its return page and group list are kept together until every
						// page exists.
						Object[] oaRs = { field, sReturnGroup, sGroupList };
						rsList.addElement(oaRs);
					}

					// Starts from the field's XML attributes; FieldAttribute children then add
					// entries, replacing any attribute with the same key.
					Hashtable attrTable = fieldNode.getAllAttributes();
					NodeList attrNodes = fieldNode.getAllChildNodes("FieldAttribute");
					for (int iNode = 0; iNode < attrNodes.size(); iNode++) {
						Node attrNode = attrNodes.getNode(iNode);
						String sKey = attrNode.getAttribute("key");
						String sValue = attrNode.getCData();
						attrTable.put(sKey, sValue);
					}
					field.setAttributes(attrTable);

				}
			}

			AirMobilityField[] fields = new AirMobilityField[fieldList.size()];
			fieldList.copyInto(fields);

			AirMobilityFieldGroup[] groups = new AirMobilityFieldGroup[pageList.size()];
			pageList.copyInto(groups);

			// Links each field to the fields and pages that named it as parent, using the shared
			// "templateId_fieldId" key.
			for (int iField = 0; iField < fields.length; iField++) {
				String sParentKey = Long.toString(fields[iField].getTemplateId()) + '_' + Long.toString(fields[iField].getId());
				Vector childFieldVector = (Vector) parentChildFieldTable.get(sParentKey);
				if (childFieldVector != null) {
					for (int iChild = 0; iChild < childFieldVector.size(); iChild++) {
						AirMobilityField childField = (AirMobilityField) childFieldVector.elementAt(iChild);
						fields[iField].addChildField(childField);
						childField.setParentField(fields[iField]);
					}
				}
				Vector childGroupVector = (Vector) parentChildPageTable.get(sParentKey);
				if (childGroupVector != null) {
					for (int iChild = 0; iChild < childGroupVector.size(); iChild++) {
						AirMobilityFieldGroup childGroup = (AirMobilityFieldGroup) childGroupVector.elementAt(iChild);
						fields[iField].addChildGroup(childGroup);
						childGroup.setParentField(fields[iField]);
					}
				}
			}

			// returnGroup is "templateId_groupId" and groupList is such pairs separated by '|'.
			// Each listed page gets the sequence and its position in it, so every listed page must
			// exist in the form.
			for (int iRs = 0; iRs < rsList.size(); iRs++) {
				Object[] oaRs = (Object[]) rsList.elementAt(iRs);
				AirMobilityField field = (AirMobilityField) oaRs[0];
				String sReturnGroup = (String) oaRs[1];
				String sGroupList = (String) oaRs[2];
				RepeatingSequence rs = new RepeatingSequence(form, field);
				String[] saReturnIds = StringUtils.split(sReturnGroup, '_');
				long iReturnTemplateId = Long.parseLong(saReturnIds[0]);
				long iReturnGroupId = Long.parseLong(saReturnIds[1]);
				rs.setReturnDisplayGroup(getGroupByIds(groups, iReturnTemplateId, iReturnGroupId));
				String[] saRsGroups = StringUtils.split(sGroupList, '|');
				AirMobilityFieldGroup[] rsGroups = new AirMobilityFieldGroup[saRsGroups.length];
				for (int iGroup = 0; iGroup < saRsGroups.length; iGroup++) {
					String[] saIds = StringUtils.split(saRsGroups[iGroup], '_');
					long iGroupTemplateId = Long.parseLong(saIds[0]);
					long iGroupId = Long.parseLong(saIds[1]);
					rsGroups[iGroup] = getGroupByIds(groups, iGroupTemplateId, iGroupId);
					rsGroups[iGroup].setRepeatingSequence(rs);
					rsGroups[iGroup].setRepeatingSequenceIndex(iGroup);
				}
				field.setRepeatingSequence(rs);
				rs.setGroups(rsGroups);
			}
			// Groups and fields are set only once fully linked, ready for initialize.
			form.setFieldGroups(groups);
			form.setFields(fields);

			Node containedAppsNode = formNode.getFirstChildNode("ContainedApplications");
			// Contained forms are kept as XML text for later parsing, not built here.
			if (containedAppsNode != null) {
				containedAppNodeList = containedAppsNode.getAllChildNodes("Application");
				for (int iApp = 0; iApp < containedAppNodeList.size(); iApp++) {
					Node containedAppNode = containedAppNodeList.getNode(iApp);
					String sContainedFormId = containedAppNode.getAttribute("id");
					form.getContainedFormTable().put(sContainedFormId, ("<?xml version=\"1.0\"?>" + containedAppNodeList.getNode(iApp).getNodeAsString()));
				}
			}
			application.recordActionTime("Parsed all forms.");
		}

		return form;
	}

	/**
	 * @param application
	 * @param listField
	 * @param parentNode
	 * @param sKey
	 * @param sCommand
	 * @throws Exception
	 */
	private static void addListChoiceNodes(AirMobilityApplication application, AirMobilityField listField, Node parentNode, String sKey, String sCommand) throws Exception {

		// Only list and multi-list fields are accepted; any other field type raises an exception.
		if (!(listField instanceof ListAirMobilityField) && !(listField instanceof MultiListAirMobilityField)) {
			throw new Exception("\"listField\" must be ListAirMobilityField or MultiListAirmobilityField for \"addListChoiceNodes\" method.");
		}

		ListItemCollection list = application.getClientFactory().createListItemCollection();
		NodeList choiceNodes = parentNode.getAllChildNodes("Choice");
		for (int iChoice = 0; iChoice < choiceNodes.size(); iChoice++) {
			Node choiceNode = choiceNodes.getNode(iChoice);
			String sValue = choiceNode.getAttribute("value");
			ListItem listItem = application.getClientFactory().createListItem(sValue);

			addDataTagsToListItem(listItem, choiceNode);

			list.addListItem(listItem);
		}

		// Empty choice sets add no collection, which leaves room for the caller's "default"
		// fallbacks.
		if (!list.isEmpty()) {
			((ListField) listField).getDataSet().addCollection(sKey, list, sCommand, null);
		}
	}

	/**
	 * @param application
	 * @param field
	 * @param parentNode
	 * @param sKey
	 * @param sCommand
	 * @throws Exception
	 */
	private static void addContactListChoiceNodes(AirMobilityApplication application, ContactListAirMobilityField field, Node parentNode, String sKey, String sCommand) throws Exception {

		// Each Contact becomes an indexed item keyed by contactId, with non-empty FieldValue
		// children attached as sub-items and PreviousNotes stored as [dateTime, text] pairs. The
		// collection is added even when empty.
		ListItemCollection list = application.getClientFactory().createListItemCollection();

		NodeList contactNodeList = parentNode.getAllChildNodes("Contact");
		for (int iNode = 0; iNode < contactNodeList.size(); iNode++) {
			Node contactNode = contactNodeList.getNode(iNode);
			String sContactId = contactNode.getAttribute("contactId");
			IndexedListItem contactListItem = application.getClientFactory().createIndexedListItem(sContactId, "");

			NodeList fvNodeList = contactNode.getAllChildNodes("FieldValue");
			for (int iFv = 0; iFv < fvNodeList.size(); iFv++) {
				Node fvNode = fvNodeList.getNode(iFv);
				String sFieldId = fvNode.getAttribute("fieldId");
				String sFieldValue = fvNode.getCData();
				if (!StringUtils.isEmpty(sFieldValue)) {
					IndexedListItem fieldItem = application.getClientFactory().createIndexedListItem(sFieldId, sFieldValue);
					contactListItem.addFieldItem(fieldItem);
				}
			}

			Node prevNotesNode = contactNode.getFirstChildNode("PreviousNotes");
			if (prevNotesNode != null) {
				Vector noteList = new Vector();
				NodeList pnNodeList = prevNotesNode.getAllChildNodes("Note");
				for (int iNoteNode = 0; iNoteNode < pnNodeList.size(); iNoteNode++) {
					Node pnNode = pnNodeList.getNode(iNoteNode);
					noteList.addElement(new String[] { pnNode.getAttribute("dateTime"), pnNode.getCData() });
				}
				if (!noteList.isEmpty()) {
					contactListItem.setNoteList("previousNotes", noteList);
				}
			}

			// The display name is computed only after all field values are attached, since the
			// field builds it from them.
			contactListItem.setDisplayText(field.getContactName(contactListItem));
			list.addListItem(contactListItem);
		}

		field.getDataSet().addCollection(sKey, list, null, null);
	}

	/**
	 * @param application
	 * @param indexedListField
	 * @param parentNode
	 * @param sKey
	 * @param sCommand
	 * @return
	 * @throws Exception
	 */
	private static boolean addIndexedListChoiceNodes(AirMobilityApplication application, KeyedIndexedList indexedListField, Node parentNode, String sKey, String sCommand) throws Exception {
		// Builds one keyed collection of indexed choices. Validation rules are filed by target
		// field key and then by choice value; for example, a choice "A" with a Validation on
		// "12_7" puts its requirement under table["12_7"]["A"]. The method returns true when any
		// choice has non-empty info items.
		boolean hasAdditionalInfo = false;
		ListItemCollection list = application.getClientFactory().createListItemCollection();
		list.setKey(sKey);
		list.setCommand(sCommand);
		Hashtable validationIndexTable = new Hashtable();
		list.setValidationIndexTable(validationIndexTable);
		NodeList choiceNodes = parentNode.getAllChildNodes("Choice");
		for (int iChoice = 0; iChoice < choiceNodes.size(); iChoice++) {
			Node choiceNode = choiceNodes.getNode(iChoice);
			String sValue = choiceNode.getAttribute("value");
			String sDisplay = choiceNode.getAttribute("display");
			String sValueType = choiceNode.getAttribute("type");

			NodeList validationNodes = choiceNode.getAllChildNodes("Validation");
			for (int iValidation = 0; iValidation < validationNodes.size(); iValidation++) {
				Node validationNode = validationNodes.getNode(iValidation);
				String sFieldKey = validationNode.getAttribute("fieldKey");
				String sCheckType = validationNode.getAttribute("checkType");
				String sComparator = validationNode.getAttribute("comparator");
				NodeList validationValueList = validationNode.getAllChildNodes("ValidationValue");
				String[] saValues = new String[validationValueList.size()];
				for (int iValidationValue = 0; iValidationValue < validationValueList.size(); iValidationValue++) {
					Node validationValueNode = validationValueList.getNode(iValidationValue);
					saValues[iValidationValue] = validationValueNode.getCData();
				}
				// Validations lacking a field key, comparator or check type are dropped.
				if (!StringUtils.isEmpty(sFieldKey) && !StringUtils.isEmpty(sComparator) && !StringUtils.isEmpty(sCheckType)) {
					ValidationRequirement vr = application.getClientFactory().createValidationRequirement(saValues, sComparator, sCheckType);
					Hashtable fieldValidationTable = (Hashtable) validationIndexTable.get(sFieldKey);
					if (fieldValidationTable == null) {
						fieldValidationTable = new Hashtable();
						validationIndexTable.put(sFieldKey, fieldValidationTable);
					}
					fieldValidationTable.put(sValue, vr);
				}
			}

			StringBuffer sbInfo = new StringBuffer();
			Node infoItemsNode = choiceNode.getFirstChildNode("InfoItems");
			if (infoItemsNode != null) {
				NodeList infoItemNodes = infoItemsNode.getAllChildNodes("InfoItem");
				for (int iInfo = 0; iInfo < infoItemNodes.size(); iInfo++) {
					Node infoItemNode = infoItemNodes.getNode(iInfo);
					if (infoItemNode != null && !StringUtils.isEmpty(infoItemNode.getCData())) {
						sbInfo.append(infoItemNode.getCData().trim());
						sbInfo.append("\n");
						hasAdditionalInfo = true;
					}
				}
			}

			IndexedListItem indexedListItem = application.getClientFactory().createIndexedListItem(sValue, sDisplay, sValueType);
			String sInfo = sbInfo.toString();
			// Info lines are trimmed and joined with newlines; a choice with none gets null
			// instead of an empty string.
			indexedListItem.setInfo(StringUtils.isEmpty(sInfo) ? null : sInfo.trim());
			list.addListItem(indexedListItem);

			addDataTagsToListItem(indexedListItem, choiceNode);
		}
		// Only a non-empty collection is added, with its validation table.
		if (!list.isEmpty()) {
			indexedListField.getDataSet().addCollection(sKey, list, sCommand, validationIndexTable);
		}
		return hasAdditionalInfo;
	}

	/**
	 * @param listItem
	 * @param choiceNode
	 * @throws Exception
	 */
	protected static void addDataTagsToListItem(ListItem listItem, Node choiceNode) throws Exception {
		// Only DataTags with a type are read, and each non-empty Value becomes one tag of that
		// type.
		NodeList dataTagNodes = choiceNode.getAllChildNodes("DataTag");
		for (int iTag = 0; iTag < dataTagNodes.size(); iTag++) {
			Node dataTagNode = dataTagNodes.getNode(iTag);
			String sType = dataTagNode.getAttribute("type");
			if (!StringUtils.isEmpty(sType)) {
				NodeList dtValueNodes = dataTagNode.getAllChildNodes("Value");
				for (int iValue = 0; iValue < dtValueNodes.size(); iValue++) {
					Node valueNode = dtValueNodes.getNode(iValue);
					String sDtValue = valueNode.getCData();
					if (!StringUtils.isEmpty(sDtValue)) {
						listItem.addDataTag(sType, sDtValue);
					}
				}
			}
		}
	}

	/**
	 * @return
	 */
	public String getSubmissionUrl() {
		// A per-form remote site URL overrides the application server URL. The submit command and
		// then every application submission parameter are appended.
		String sUrl;
		if (!StringUtils.isEmpty(getRemoteSiteUrl())) {
			sUrl = getRemoteSiteUrl();
		} else {
			sUrl = getApplication().getServerUrl();
		}

		sUrl = StringUtils.addURLParameter(sUrl, "command", getSubmitCommand(m_application));

		Vector parameterList = m_application.getSubmissionParameters();
		for (int iParam = 0; iParam < parameterList.size(); iParam++) {
			String[] saParam = (String[]) parameterList.elementAt(iParam);
			sUrl = StringUtils.addURLParameter(sUrl, saParam[0], saParam[1]);
		}

		return sUrl;
	}

	/**
	 * @return
	 */
	public String getSubmissionXml() {
		// Writes the DataSubmission root with the form id, submission parameters, optional times
		// and extra application data, then one value node per field and the subclass's extra
		// content.
		StringBuffer sbSubmit = new StringBuffer();
		sbSubmit.append("<?xml version=\"1.0\"?>");
		sbSubmit.append("\r\n<AirMobilityClientMessage clientVersion=\"" + getApplication().getClientVersion().trim() + "\" deviceManufacturer=\"" + getApplication().getDeviceManufacturer() + "\">");
		sbSubmit.append("\r\n\t<DataSubmission " + getIdAttributeName(m_application) + "=\"");
		sbSubmit.append(Long.toString(getId()));
		sbSubmit.append("\"");
		Vector parameterList = m_application.getSubmissionParameters();
		for (int iParam = 0; iParam < parameterList.size(); iParam++) {
			String[] saParam = (String[]) parameterList.elementAt(iParam);
			sbSubmit.append(" ");
			sbSubmit.append(saParam[0]);
			sbSubmit.append("=\"");
			sbSubmit.append(saParam[1]);
			sbSubmit.append("\"");
		}
		// Times appear only when both have been recorded, so a form that was never launched or
		// never submitted leaves them out.
		if (getStartTime() != -1 && getEndTime() != -1) {
			Date startTime = new Date(getStartTime());
			Date endTime = new Date(getEndTime());
			sbSubmit.append(" startTime=\"");
			sbSubmit.append(DateUtils.getFullDateTimeString(startTime));
			sbSubmit.append("\" endTime=\"");
			sbSubmit.append(DateUtils.getFullDateTimeString(endTime));
			sbSubmit.append("\"");
		}
		String sAdditionalData = getApplication().getAdditionalSubmissionData(this);
		if (!StringUtils.isEmpty(sAdditionalData)) {
			sbSubmit.append(" " + sAdditionalData);
		}
		sbSubmit.append(">");

		int iField;
		for (iField = 0; iField < size(); iField++) {
			AirMobilityField field = getField(iField);
			// Fields on repeating-sequence pages are left out here, whereas every field of an
			// included form is written without filtering.
			if (field.getGroup().getRepeatingSequence() == null) {
				sbSubmit.append("\r\n\t\t");
				sbSubmit.append(field.getFieldValueXmlNode());
			}
		}

		for (int iGroup = 0; iGroup < groupCount(); iGroup++) {
			AirMobilityForm includedForm = getGroup(iGroup).getIncludedForm();
			if (includedForm != null) {
				for (iField = 0; iField < includedForm.size(); iField++) {
					AirMobilityField field = includedForm.getField(iField);
					sbSubmit.append("\r\n\t\t");
					sbSubmit.append(field.getFieldValueXmlNode());
				}
			}
		}

		String sAdditionalXmlContent = getAdditionalSubmissionXmlContent();
		if (!StringUtils.isEmpty(sAdditionalXmlContent)) {
			sbSubmit.append(sAdditionalXmlContent);
		}

		sbSubmit.append("\r\n\t</DataSubmission>");
		sbSubmit.append("\r\n</AirMobilityClientMessage>");

		String sSubmit = sbSubmit.toString();
		// The finished XML goes to the log hook, which does nothing unless overridden.
		log(sSubmit);
		return sSubmit;
	}

	/**
	 * @param sMessage
	 */
	public void log(String sMessage) {
	}

	/**
	 * @return
	 */
	public String getAdditionalSubmissionXmlContent() {
		// Subclasses return raw XML to append inside DataSubmission; null or empty adds nothing.
		return null;
	}

	public abstract String getLastFieldValue(AirMobilityField field);

	public abstract String getLocalMasterListFieldValue(String sKey);

	/**
	 * updateMasterListValues writes through this, and getLastMasterListFieldValue reads through
	 * the local lookup before the in-memory table.
	 */
	public abstract void storeLocalMasterListFieldValue(String sKey, String sValue);

	public abstract void removeStoredWhittledValues();

	/**
	 * Storage behind both setLastFieldValue overloads, which pass formId_templateId_fieldId keys.
	 */
	public abstract void setLastFieldValue(String sKey, String sValue);

	/**
	 * Used for submission errors and, through displayVerifyMessage, for the verify summary with
	 * its command list.
	 */
	public abstract void displayMessage(String sTitle, String sMessage, AirMobilityCommand[] commands);

	/**
	 * @param sError
	 */
	public abstract void displayError(String sError);

	/**
	 * @param sTitle
	 * @param sError
	 */
	public abstract void displayError(String sTitle, String sError);

	/**
	 * @param iGroup
	 */
	protected abstract void displayGroup(int iGroup);

	/**
	 * @param iGroup
	 * @param sMessage
	 */
	protected abstract void displayGroupAfterMessage(int iGroup, String sMessage);

	/**
	 * @return
	 */
	public AirMobilityApplication getApplication() {
		return m_application;
	}

	/**
	 * @param application
	 */
	public void setApplication(AirMobilityApplication application) {
		m_application = application;
	}

	/**
	 * @return
	 */
	public AirMobilityFieldGroup[] getFieldGroups() {
		return m_fieldGroups;
	}

	/**
	 * @param fieldGroups
	 */
	public void setFieldGroups(AirMobilityFieldGroup[] fieldGroups) {
		// The array positions must match each page's group index, since navigation looks pages up
		// by that index.
		m_fieldGroups = fieldGroups;
	}

	/**
	 * @return
	 */
	public AirMobilityField[] getFields() {
		return m_fields;
	}

	/**
	 * @param fields
	 */
	public void setFields(AirMobilityField[] fields) {
		m_fields = fields;
	}

	/**
	 * @return
	 */
	public long getEndTime() {
		return m_iEndTime;
	}

	/**
	 * @param endTime
	 */
	public void setEndTime(long endTime) {
		m_iEndTime = endTime;
	}

	/**
	 * @return
	 */
	public long getId() {
		return m_iId;
	}

	/**
	 * @param id
	 */
	public void setId(long id) {
		// The id prefixes every stored value key, so changing it after values are stored separates
		// old entries from new ones.
		m_iId = id;
	}

	/**
	 * @return
	 */
	public int getIncludedByFormGroup() {
		return m_iIncludedByFormGroup;
	}

	/**
	 * @param includedByFormGroup
	 */
	public void setIncludedByFormGroup(int includedByFormGroup) {
		m_iIncludedByFormGroup = includedByFormGroup;
	}

	/**
	 * @return
	 */
	public AirMobilityForm getIncludedByForm() {
		return m_includedByForm;
	}

	/**
	 * @param includedByForm
	 */
	public void setIncludedByForm(AirMobilityForm includedByForm) {
		m_includedByForm = includedByForm;
	}

	/**
	 * @return
	 */
	public boolean isAvailable() {
		return m_isAvailable;
	}

	/**
	 * @param isAvailable
	 */
	public void setAvailable(boolean isAvailable) {
		m_isAvailable = isAvailable;
	}

	/**
	 * @return
	 */
	public boolean isHidden() {
		return m_isHidden;
	}

	/**
	 * @param isHidden
	 */
	public void setHidden(boolean isHidden) {
		m_isHidden = isHidden;
	}

	/**
	 * @return
	 */
	public String[] getReloadParameters() {
		return m_saReloadParameters;
	}

	/**
	 * @param reloadParameters
	 */
	public void setReloadParameters(String[] reloadParameters) {
		m_saReloadParameters = reloadParameters;
	}

	/**
	 * @return
	 */
	public boolean hasMasterList() {
		return m_hasMasterList;
	}

	/**
	 * @param hasMasterList
	 */
	public void setHasMasterList(boolean hasMasterList) {
		m_hasMasterList = hasMasterList;
	}

	/**
	 * @return
	 */
	public int getCurrentGroupIndex() {
		return m_iCurrentGroupIndex;
	}

	/**
	 * @param iCurrentGroupIndex
	 */
	public void setCurrentGroupIndex(int iCurrentGroupIndex) {
		// Sets the index directly, without running the exit or enter hooks that showGroup runs.
		m_iCurrentGroupIndex = iCurrentGroupIndex;
	}

	/**
	 * @return
	 */
	public long getStartTime() {
		return m_iStartTime;
	}

	/**
	 * @param startTime
	 */
	public void setStartTime(long startTime) {
		m_iStartTime = startTime;
	}

	/**
	 * @return
	 */
	public String getRemoteSiteUrl() {
		return m_sRemoteSiteUrl;
	}

	/**
	 * @param remoteSiteUrl
	 */
	public void setRemoteSiteUrl(String remoteSiteUrl) {
		m_sRemoteSiteUrl = remoteSiteUrl;
	}

	/**
	 * @return
	 */
	public String getTitle() {
		return m_sTitle;
	}

	/**
	 * @param title
	 */
	public void setTitle(String title) {
		m_sTitle = title;
	}

	/**
	 * @return
	 */
	public boolean isSinglePage() {
		return m_isSinglePage;
	}

	/**
	 * @param isSinglePage
	 */
	public void setSinglePage(boolean isSinglePage) {
		m_isSinglePage = isSinglePage;
	}

	/**
	 * @return
	 */
	public boolean isContainer() {
		// Meaningful only after initialize has read the attribute.
		return m_isContainer;
	}

	/**
	 * @return
	 */
	public Hashtable getContainedFormTable() {
		return m_containedFormTable;
	}

	/**
	 * @return
	 */
	public String getUnavailableMessage() {
		return m_sUnavailableMessage;
	}

	/**
	 * @param unavailableMessage
	 */
	public void setUnavailableMessage(String unavailableMessage) {
		m_sUnavailableMessage = unavailableMessage;
	}

	/**
	 * @return
	 */
	public String getValidateMethod() {
		return m_sValidateMethod;
	}

	/**
	 * @param validateMethod
	 */
	public void setValidateMethod(String validateMethod) {
		// Any value other than the two constants turns off both page-by-page and all-at-once
		// validation.
		m_sValidateMethod = validateMethod;
	}

	/**
	 * @return
	 */
	public int getReturnOnSubmission() {
		return m_iReturnOnSubmission;
	}

	/**
	 * @param returnOnSubmission
	 */
	public void setReturnOnSubmission(int returnOnSubmission) {
		m_iReturnOnSubmission = returnOnSubmission;
	}

}
