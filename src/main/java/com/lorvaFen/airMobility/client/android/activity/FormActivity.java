/*
 * Shows one form on screen. It finds the form from the ID at the end of the intent's data URI,
 * builds the layout, and shows the form's field groups one at a time as children of a
 * ViewAnimator. A fresh start loads the form through LaunchFormRunnable with a LaunchFormHandler.
 * A re-creation with saved state rebuilds the form from the Bundle, either from the cached form
 * object or by reparsing its stored XML on a background handler, and createUi must run before
 * launchForm or showGroup. Public methods such as setContainerView, displayFormMessage,
 * displayRsDialog and the hijack methods change what is shown, while the Back/Next buttons, the
 * options menu and the back key turn user input into form commands. The pending photo, signature,
 * bar-code and NFC fields are remembered so results from other activities reach the field that
 * started them, and their keys survive in the saved state.
 */
package com.lorvaFen.airMobility.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.AndroidAirMobilityField;
import com.lorvaFen.airMobility.client.android.AndroidAirMobilityFieldGroup;
import com.lorvaFen.airMobility.client.android.AndroidAirMobilityForm;
import com.lorvaFen.airMobility.client.android.AndroidBarCodeAirMobilityField;
import com.lorvaFen.airMobility.client.android.AndroidNfcAirMobilityField;
import com.lorvaFen.airMobility.client.android.AndroidPhotoAirMobilityField;
import com.lorvaFen.airMobility.client.android.AndroidSignatureAirMobilityField;
import com.lorvaFen.airMobility.client.android.CustomApplication;
import com.lorvaFen.airMobility.client.android.R;
import com.lorvaFen.airMobility.client.android.background.BackgroundHandler;
import com.lorvaFen.airMobility.client.android.background.LaunchFormHandler;
import com.lorvaFen.airMobility.client.android.background.LaunchFormRunnable;
import com.lorvaFen.airMobility.client.android.storage.FormStore;
import com.lorvaFen.airMobility.client.field.AirMobilityField;
import com.lorvaFen.airMobility.client.field.AirMobilityFieldGroup;
import com.lorvaFen.airMobility.client.field.ContactListAirMobilityField;
import com.lorvaFen.airMobility.client.field.IndexedListAirMobilityField;
import com.lorvaFen.airMobility.client.form.AirMobilityCommand;
import com.lorvaFen.airMobility.client.form.AirMobilityForm;
import com.lorvaFen.airMobility.client.form.AirMobilityFormCollection;
import com.lorvaFen.airMobility.client.form.AirMobilityFormCommands;
import com.lorvaFen.airMobility.client.form.AirMobilityFormIndex;
import com.lorvaFen.airMobility.client.form.FormInitListener;
import com.lorvaFen.airMobility.client.form.RepeatingSequence;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.acra.ACRA;

/**
 * Activity that owns the display of the one AndroidAirMobilityForm held in m_form. As a
 * FormInitListener it receives beforeInitialize calls, in which it attaches itself to the form.
 */
public class FormActivity extends Activity
                          implements FormInitListener {

	/**
	 * Set as the activity result in onCreate, so the caller gets 2 when this activity finishes
	 * unless setResult is called again.
	 */
	public static final int    FORM_COMPLETED_RESULT_CODE  = 2;

        /**
         * Result code that onActivityResult treats, together with VIEW_IMAGE_REQUEST_CODE, as a
         * request to remove the shown photo or signature.
         */
        public static final int   IMAGE_DELETED_RESULT_CODE   = 1;
        /**
         * Fixed menu item IDs start at 100 so they stay above the group command items. Those items
         * use the command's index as ID and are told apart by being below FORM_EXIT_MENU_ITEM.
         */
        public static final int FORM_EXIT_MENU_ITEM         = 100;
        public static final int VIDEO_LIBRARY_MENU_ITEM     = 101;
        public static final int VIEW_DOCUMENTS_MENU_ITEM    = 102;
        public static final int PHOTO_SIZE_MENU_ITEM        = 103;
        public static final int MANAGE_CONTACTS_MENU_ITEM   = 104;

        /**
         * Item IDs 200 to 299 carry the additional actions of the current group's first field. The
         * ID minus 200 is the action's index in that field's list, so onOptionsItemSelected
         * handles at most 100 actions.
         */
        public static final int FIRST_ADDITIONAL_ACTION_ITEM = 200;
        public static final int MAX_ADDITIONAL_ACTION_ITEM = 299;

        /**
         * Dialog ID passed to showDialog, onCreateDialog and removeDialog for the dialog built
         * around a RepeatingSequence.
         */
        public static final int RS_DIALOG = 0;

        /**
         * Form being shown. It is null before loading finishes and after a load error, and several
         * handlers check for that.
         */
        private AndroidAirMobilityForm    m_form                 = null;
        /**
         * Fields that last started an activity for a result. onActivityResult delivers results to
         * them, and onSaveInstanceState stores their keys so they can be looked up again in the
         * rebuilt form.
         */
        private AndroidPhotoAirMobilityField     m_currentPhotoField = null;
        private AndroidSignatureAirMobilityField m_currentSignatureField = null;
        private AndroidBarCodeAirMobilityField   m_currentBarCodeField = null;
        private AndroidNfcAirMobilityField       m_currentNfcField = null;
        /**
         * Position of the last child added to m_containerView, where -1 means none.
         * m_groupChildIndexMap maps a group index, or the message view's own key, to that child
         * position, so each view is added once and later shown by position.
         */
        private int                              m_iMaxIndex    = -1;
        private Map<Integer, Integer>            m_groupChildIndexMap;
        /**
         * Views from the inflated layout. They are looked up in createUi and replaced each time
         * createUi runs again.
         */
        private RelativeLayout                   m_formLayout   = null;
        private ViewAnimator                     m_containerView   = null;
        /**
         * Content view of the repeating-sequence dialog while it is open, and null otherwise;
         * onCreateDialog's dismiss listener checks for null.
         */
        private View                             m_rsView          = null;
        private TextView                         m_groupTitleText = null;
        private Button                           m_backButton      = null;
        private Button                           m_nextButton      = null;
        /**
         * When set, a Back or Next click runs these instead of the form's current commands.
         * setBackNextButtons clears both each time the buttons are refreshed.
         */
        private Runnable                         m_backButtonCallback = null;
        private Runnable                         m_nextButtonCallback = null;
        private int                              m_iReturnGroupIndex  = -1;
        /**
         * Group last passed to setContainerView. onPrepareOptionsMenu compares it by reference to
         * hide Manage Contacts while the contact group is shown.
         */
        private AndroidAirMobilityFieldGroup     m_currentDisplayedGroup = null;
        /**
         * Group of the first ContactListAirMobilityField found by launchForm. It stays null when
         * the form has none, which hides the Manage Contacts item.
         */
        private AirMobilityFieldGroup            m_contactManagerGroup   = null;
        /**
         * Sequence whose dialog is open; the dialog's Save button calls saveFromDialog on it.
         */
        private RepeatingSequence                m_currentRepeatingSequence = null;

        /**
         * Holder for form messages. displayFormMessage creates it on first use and reuses it as a
         * single child of m_containerView.
         */
        private LinearLayout                     m_formDisplayMessageView = null;



        public FormActivity()
        {
                super();
        }

        /**
         * Attaches this activity as both the form's activity and its context. Because of the cast,
         * only AndroidAirMobilityForm instances can be passed.
         */
        public void beforeInitialize(final AirMobilityForm form) {
                ((AndroidAirMobilityForm)form).setActivity(this);
                ((AndroidAirMobilityForm)form).setContext(this);
        }

        public AndroidAirMobilityApplication getAmApplication() {
                // Reaches the shared app object through the Application, which must be a
                // CustomApplication for the cast to succeed.
                return ((CustomApplication)getApplication()).getAmApplication();
        }

        /**
         * Chooses between re-creation from saved state, keyed by the presence of formId, and a
         * fresh start from the intent. Each failure path reports silently to ACRA, clears the form
         * and shows an error dialog whose Ok button finishes the activity.
         */
        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
                // Set before any loading, so even an early finish after a load error reports this
                // code.
                setResult(FORM_COMPLETED_RESULT_CODE);
                // onSaveInstanceState writes formId only when a form was loaded, so a bundle
                // without it starts afresh from the intent, like a new launch.
                if ((savedInstanceState != null) && (savedInstanceState.containsKey("formId"))) {
                        // Custom data is attached to any later ACRA report, so crash reports show
                        // how the form was loaded.
                        ACRA.getErrorReporter().putCustomData("formLoadMode", "savedInstance");
                        try {
                                // These are the three values onSaveInstanceState writes together
                                // with formId.
                                final long iFormId       = savedInstanceState.getLong("formId");
                                final long iStartTime    = savedInstanceState.getLong("formStartTime");
                                final int  iGroupIndex   = savedInstanceState.getInt("groupIndex");
                                final AndroidAirMobilityApplication application =
                                        getAmApplication();
                                final AirMobilityFormIndex formIndex =
                                        application.getFormCollection().getIndexById(iFormId);
                                // The index no longer holds a parsed form, as happens for indexes
                                // that createForm cleared while another form was opened. The form
                                // must then be rebuilt from its stored XML through the background
                                // handler.
                                if (formIndex.getForm() == null) {
                                        // The overridden handleEnd finishes the restore once the
                                        // runnable below calls handler.end. On success it
                                        // initializes the form, looks up the pending fields,
                                        // builds the UI and launches with the saved bundle.
                                        final BackgroundHandler handler = new BackgroundHandler(this,
                                                                                                "AIRmobility", "Reloading form...") {
                                                        protected void handleEnd
                                                        (final boolean bSuccess,
                                                         final String sMessage)
                                                        {
                                                                super.handleEnd(bSuccess, sMessage);
                                                                // createUi must run before launchForm, because
                                                                // launchForm calls setContentView(m_formLayout).
                                                                // initialize may change the UI, so it runs here
                                                                // on the UI thread, as LaunchFormRunnable does.
                                                                if (bSuccess) {
                                                                        try {
                                                                                m_form.initialize();
                                                                        } catch (final Exception e) {
                                                                                // If initialization throws, the half-built form is
                                                                                // dropped and an error dialog is shown instead of a
                                                                                // partial UI.
                                                                                ACRA.getErrorReporter().handleSilentException(e);
                                                                                setForm(null);
                                                                                showLaunchError("Error reloading form.");
                                                                                return;
                                                                        }
                                                                        // The pending fields are restored by key, as
                                                                        // for a cached form below.
                                                                        m_currentPhotoField = (AndroidPhotoAirMobilityField)m_form.getFieldByKey
                                                                        (savedInstanceState.getString("currentPhotoFieldKey"));
                                                                        m_currentSignatureField = (AndroidSignatureAirMobilityField)m_form.getFieldByKey
                                                                        (savedInstanceState.getString("currentSignatureFieldKey"));
                                                                        m_currentBarCodeField = (AndroidBarCodeAirMobilityField)m_form.getFieldByKey
                                                                        (savedInstanceState.getString("currentBarCodeFieldKey"));
                                                                        m_currentNfcField = (AndroidNfcAirMobilityField)m_form.getFieldByKey
                                                                        (savedInstanceState.getString("currentNfcFieldKey"));
                                                                        createUi();
                                                                        // Passing the bundle lets launchForm pick the saved
                                                                        // group index and restore the saved field values
                                                                        // after launch.
                                                                        launchForm(savedInstanceState);
                                                                } else {
                                                                        // sMessage is the text the runnable passed to
                                                                        // handler.end, which is "Error reloading form." on
                                                                        // the failure path shown below.
                                                                        showLaunchError(sMessage);
                                                                }
                                                        }
                                                };

                                        handler.begin(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                                try {
                                                                        // The index's XML was dropped after the
                                                                        // first parse: createForm reads it back, and
                                                                        // sets the form's activity and context and
                                                                        // removes its stored whittled values.
                                                                        m_form = createForm(iFormId);
                                                                        ACRA.getErrorReporter().putCustomData
                                                                        ("formId", Long.toString(m_form.getId()));
                                                                        // The start time saved before re-creation is put
                                                                        // back rather than a new one being taken.
                                                                        m_form.setStartTime(iStartTime);
                                                                        // A success result needs no message, so null is
                                                                        // passed.
                                                                        handler.end(true, null);
                                                                } catch (final Throwable t) {
                                                                        ACRA.getErrorReporter().handleSilentException(t);
                                                                        setForm(null);
                                                                        handler.end(false, "Error reloading form.");
                                                                }
                                                        }
                                                });

                                } else {
                                        // Cached-form path: the form object still exists, so no
                                        // XML is parsed. The setup createForm does (context,
                                        // removing whittled values, activity) is repeated here by
                                        // hand before restoring.
                                        m_form = (AndroidAirMobilityForm)application.getFormCollection()
                                                 .getForm(application, formIndex, this);
                                        ACRA.getErrorReporter().putCustomData
                                        ("formId", Long.toString(m_form.getId()));
                                        m_form.setContext(FormActivity.this);
                                        m_form.removeStoredWhittledValues();
                                        m_form.setActivity(this);
                                        m_form.setStartTime(iStartTime);
                                        // Each key is present only if that field was pending when
                                        // state was saved. An empty or missing key leaves the
                                        // field reference null.
                                        final String sPhotoFieldKey = savedInstanceState.getString
                                                                      ("currentPhotoFieldKey");
                                        if (!StringUtils.isEmpty(sPhotoFieldKey)) {
                                                m_currentPhotoField = (AndroidPhotoAirMobilityField)
                                                                      m_form.getFieldByKey(sPhotoFieldKey);
                                        }
                                        final String sSignatureFieldKey = savedInstanceState.getString
                                                                          ("currentSignatureFieldKey");
                                        if (!StringUtils.isEmpty(sSignatureFieldKey)) {
                                                m_currentSignatureField = (AndroidSignatureAirMobilityField)
                                                                          m_form.getFieldByKey(sSignatureFieldKey);
                                        }
                                        final String sBarCodeFieldKey = savedInstanceState.getString
                                                                        ("currentBarCodeFieldKey");
                                        if (!StringUtils.isEmpty(sBarCodeFieldKey)) {
                                                m_currentBarCodeField = (AndroidBarCodeAirMobilityField)
                                                                        m_form.getFieldByKey(sBarCodeFieldKey);
                                        }
                                        final String sNfcFieldKey = savedInstanceState.getString
                                                                    ("currentNfcFieldKey");
                                        if (!StringUtils.isEmpty(sNfcFieldKey)) {
                                                m_currentNfcField = (AndroidNfcAirMobilityField)
                                                                    m_form.getFieldByKey(sNfcFieldKey);
                                        }
                                        // createUi comes first so the layout and container exist
                                        // when the form restores its values and shows a group.
                                        createUi();
                                        // Unlike the reload path, this path does not call
                                        // launchForm. Values come from restoreState, and the saved
                                        // group index is shown directly.
                                        m_form.restoreState(savedInstanceState);
                                        m_form.showGroup(iGroupIndex);
                                }
                        } catch (final Throwable t) {
                                // Any failure here ends in the error dialog, including a null
                                // index for the saved ID, which throws at formIndex.getForm().
                                ACRA.getErrorReporter().handleSilentException(t);
                                setForm(null);
                                showLaunchError("Error loading form.");
                        }
                } else {
                        ACRA.getErrorReporter().putCustomData("formLoadMode", "new");
                        try {
                                // The form ID is the last path segment of the intent data URI
                                final String sUri    = getIntent().getDataString();
                                final int    iPos    = sUri.lastIndexOf('/');
                                // For example, data ending in /42 gives form ID 42. Data without a
                                // number after the last slash makes parseLong throw, which the
                                // catch below reports.
                                final long   iFormId = Long.parseLong(sUri.substring(iPos + 1));
                                AirMobilityFormIndex formIndex = getAmApplication().getFormCollection().getIndexById(iFormId);
                                if (formIndex == null) {
                                        throw new Exception("No form index for form ID: " + iFormId);
                                }
                                ACRA.getErrorReporter().putCustomData("formId", Long.toString(formIndex.getId()));
                                final String sTitle  = formIndex.getTitle();
                                // The runnable also receives the intent's optional savedFormBundle
                                // extra, which may be null, and the handler it reports to.
                                final LaunchFormHandler handler = new LaunchFormHandler(this, sTitle);
                                final Bundle savedFormBundle = getIntent().getBundleExtra("savedFormBundle");
                                final LaunchFormRunnable runnable =
                                    new LaunchFormRunnable(this, getAmApplication(), iFormId,
                                                           savedFormBundle,
                                                           handler);
                                // Loading continues asynchronously, and onCreate returns before
                                // the form is ready. m_form may still be null while menus or keys
                                // are handled, which is why those handlers check it.
                                handler.begin(runnable);
                        } catch (final Throwable t) {
                                ACRA.getErrorReporter().handleSilentException(t);
                                setForm(null);
                                showLaunchError("Error loading form.");
                        }
                }
        }

        /**
         * Inflates a fresh layout (tablet or phone variant), wires the Back and Next buttons and
         * makes the layout the content view. The child map and m_iMaxIndex are reset because the
         * new ViewAnimator starts empty, so old positions would point at no child.
         */
        public void createUi() {
                m_groupChildIndexMap = new HashMap<Integer, Integer>();
                m_iMaxIndex    = -1;
                final int iLayout = AndroidAirMobilityApplication.isTablet(this) ?
                                    R.layout.am_tablet_form : R.layout.am_form;
                m_formLayout   = (RelativeLayout)getLayoutInflater().inflate(iLayout, null);
                m_containerView   = (ViewAnimator)m_formLayout.findViewById(R.id.form_view_container);
                m_groupTitleText = (TextView)m_formLayout.findViewById(R.id.group_title_text);
                m_backButton  = (Button)m_formLayout.findViewById(R.id.form_screen_back_button);
                // A hijack callback takes precedence. Otherwise the click runs the form's current
                // back command, and does nothing when there is no form or no command.
                // runOnUiThread runs the callback at once, because clicks already arrive on the UI
                // thread.
                m_backButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(final View view) {
                                        if (m_backButtonCallback != null) {
                                                runOnUiThread(m_backButtonCallback);
                                        } else {
                                                if ((m_form != null) &&
                                                    (m_form.getCurrentBackCommand() != null)) {
                                                        m_form.executeCommand(m_form.getCurrentBackCommand());
                                                }
                                        }
                                }
                        });
                m_nextButton   = (Button)m_formLayout.findViewById(R.id.form_screen_next_button);
                // Mirrors the Back button, using the next callback and the current next command.
                m_nextButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(final View view) {
                                        if (m_nextButtonCallback != null) {
                                                runOnUiThread(m_nextButtonCallback);
                                        } else {
                                                if ((m_form != null) &&
                                                    (m_form.getCurrentNextCommand() != null)) {
                                                        m_form.executeCommand(m_form.getCurrentNextCommand());
                                                }
                                        }
                                }
                        });
                setContentView(m_formLayout);
        }

        /**
         * Replaces the Back label and action until the next setBackNextButtons call, which clears
         * the callback and resets or hides the button.
         */
        public void hijackBackButton(final String sDisplay, final Runnable callback) {
                m_backButton.setText(sDisplay);
                m_backButtonCallback = callback;
        }

        /**
         * Same as hijackBackButton, for the Next button.
         */
        public void hijackNextButton(final String sDisplay, final Runnable callback) {
                m_nextButton.setText(sDisplay);
                m_nextButtonCallback = callback;
        }

        /**
         * Keeps only the requested form in memory. Every other index drops its XML and parsed
         * form; then this form's XML is read from FormStore into its index and parsed through
         * getFormById. The result is stored in m_form and tied to this activity before it is
         * returned.
         */
        public AndroidAirMobilityForm createForm(final long iFormId) throws Exception {
                final FormStore store = new FormStore(this);
                final AirMobilityFormCollection formCollection =
                        getAmApplication().getFormCollection();
                for (int iIndex = 0; iIndex < formCollection.size(); iIndex++) {
                        final AirMobilityFormIndex index = formCollection.getFormIndex(iIndex);
                        // Other forms' XML and parsed objects are released, so at most this one
                        // form stays parsed in the collection.
                        if (index.getId() != iFormId) {
                                index.setFormXml(null);
                                index.setForm(null);
                        }
                }
                final AirMobilityFormIndex index = formCollection.getIndexById(iFormId);
                // FormStore reads the XML kept for this form ID, and the index needs it before
                // getFormById can build the form.
                final String sXml = store.getFormXml(iFormId);
                index.setFormXml(sXml);
                final AndroidAirMobilityForm form = (AndroidAirMobilityForm)formCollection.getFormById
                                                    (getAmApplication(), iFormId, this);
                setForm(form);
                form.setActivity(this);
                form.setContext(this);
                form.removeStoredWhittledValues();
                return form;
        }

        /**
         * A back key press that is not a repeat is turned into the form's exit command instead of
         * closing the activity. Without a form (e.g. after a load error) back closes the activity.
         */
        public boolean onKeyDown(final int keyCode, final KeyEvent event) {
                boolean returnValue = false;

                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && m_form != null) {
                        m_form.executeCommand(AirMobilityFormCommands.FORM_COMMAND_EXIT);
                        returnValue = true;
                } else {
                        // Other keys, and repeated back events, keep the platform's default
                        // handling.
                        returnValue = super.onKeyDown(keyCode, event);
                }

                return returnValue;
        }

        /**
         * Saves what onCreate needs to rebuild: the pending field keys and, when a form is loaded,
         * its ID, start time, current group index and the form's own state. Without a form only
         * the field keys are written, and onCreate then starts afresh because formId is absent.
         */
        protected void onSaveInstanceState(final Bundle outState) {
                super.onSaveInstanceState(outState);
                if (m_currentPhotoField != null) {
                        outState.putString("currentPhotoFieldKey", m_currentPhotoField.getKey());
                }
                if (m_currentSignatureField != null) {
                        outState.putString("currentSignatureFieldKey", m_currentSignatureField.getKey());
                }
                if (m_currentBarCodeField != null) {
                        outState.putString("currentBarCodeFieldKey", m_currentBarCodeField.getKey());
                }
                if (m_currentNfcField != null) {
                        outState.putString("currentNfcFieldKey", m_currentNfcField.getKey());
                }
                if (m_form != null) {
                        // The ID is parsed from the intent URI in the same way as in onCreate,
                        // rather than read from m_form, so the saved ID matches the one the intent
                        // names.
                        final String sUri    = getIntent().getDataString();
                        final int    iPos    = sUri.lastIndexOf('/');
                        final long   iFormId = Long.parseLong(sUri.substring(iPos + 1));
                        outState.putLong("formId", iFormId);
                        outState.putLong("formStartTime", m_form.getStartTime());
                        outState.putInt("groupIndex", m_form.getCurrentGroupIndex());
                        // Copies go to ACRA so that a crash during restore can be matched to the
                        // saved values.
                        ACRA.getErrorReporter().putCustomData("savedFormId", Long.toString(iFormId));
                        ACRA.getErrorReporter().putCustomData("savedFormStartTime",
                                        Long.toString(m_form.getStartTime()));
                        ACRA.getErrorReporter().putCustomData("savedGroupIndex",
                                        Integer.toString(m_form.getCurrentGroupIndex()));
                        // The form writes its field values into the same bundle, and restoreState
                        // reads them back in onCreate or launchForm.
                        m_form.saveState(outState);
                }
        }

        /**
         * Leaving out the super call skips the platform's restore of view state. The form's views,
         * and their values, are rebuilt from onCreate instead.
         */
        protected void onRestoreInstanceState(final Bundle savedInstanceState) {
                // State is restored in onCreate()
        }

        public void launchForm() {
                // Fresh launch with no saved state, so the fields are reset to defaults before any
                // preserved values are applied.
                launchForm(null);
        }

        /**
         * Starts the loaded form on a group and fills in its values. Intent extras take
         * precedence, and the saved bundle only fills extras that are empty. m_form must be set
         * and createUi must have run, because m_formLayout is made the content view.
         */
        public void launchForm(final Bundle savedInstanceState) {
                String   sReloadUrl  = getIntent().getStringExtra("reloadUrl");
                String   sFieldsToPreserve = getIntent().getStringExtra("fieldsToPreserve");
                String   sDisplayGroupKey  = getIntent().getStringExtra("displayGroupKey");
                String   sLastReloadValues = getIntent().getStringExtra("setLastReloadValues");
                if (savedInstanceState != null) {
                        if (StringUtils.isEmpty(sReloadUrl)) {
                                sReloadUrl = savedInstanceState.getString("reloadUrl");
                        }
                        if (StringUtils.isEmpty(sFieldsToPreserve)) {
                                sFieldsToPreserve = savedInstanceState.getString("fieldsToPreserve");
                        }
                        if (StringUtils.isEmpty(sDisplayGroupKey)) {
                                sDisplayGroupKey = savedInstanceState.getString("displayGroupKey");
                        }
                        if (StringUtils.isEmpty(sLastReloadValues)) {
                                sLastReloadValues = savedInstanceState.getString("setLastReloadValues");
                        }
                }
                // Reload parameters are set only when there is a URL. The array order is URL,
                // fields to preserve, last reload values, and the last two may be null.
                if (!StringUtils.isEmpty(sReloadUrl)) {
                        m_form.setReloadParameters(new String[] { sReloadUrl,
                                                                  sFieldsToPreserve,
                                                                  sLastReloadValues
                                                                });
                }
                // Group choice, in order: the group named by displayGroupKey, then the saved group
                // index, then group 0. For example, with 5 groups a saved index of 3 picks group
                // 3, while 7 or 0 falls through to group 0; an unknown key also falls through.
                AirMobilityFieldGroup group = null;
                if (!StringUtils.isEmpty(sDisplayGroupKey)) {
                        group = m_form.getGroupByKey(sDisplayGroupKey);
                }
                if ((group == null) && (savedInstanceState != null)) {
                        final int iGroupIndex = savedInstanceState.getInt("groupIndex");
                        if ((iGroupIndex > 0) && (m_form.getFieldGroups().length > iGroupIndex)) {
                                group = m_form.getGroup(iGroupIndex);
                        }
                }
                if (group == null) {
                        group = m_form.getGroup(0);
                }
                // The form is launched first, and saved state is restored afterward so it
                // overrides the values set at launch. A fresh launch sets every field to its
                // default, before the preserved values below.
                m_form.launch(group.getGroupIndex());
                if (savedInstanceState != null) {
                        m_form.restoreState(savedInstanceState);
                } else {
                        m_form.resetFields();
                }
                if (!StringUtils.isEmpty(sFieldsToPreserve)) {
                        // The format is entries joined by '|', each written as key;value. For
                        // example, "qty;5|color;red" sets field qty to "5" and color to "red";
                        // keys that match no field are skipped.
                        final String[] saFields = sFieldsToPreserve.split("\\|");
                        for (int iField = 0; iField < saFields.length; iField++) {
                                final String[] saParts = saFields[iField].split(";");
                                final AirMobilityField field = m_form.getFieldByKey(saParts[0]);
                                if (field != null) {
                                        field.setValue(saParts[1]);
                                }
                        }
                }
                // Same format as above, but only IndexedListAirMobilityField entries take the
                // value, through setLastReloadValue; fields of other types are ignored.
                if (!StringUtils.isEmpty(sLastReloadValues)) {
                        final String[] saFields = sLastReloadValues.split("\\|");
                        for (int iField = 0; iField < saFields.length; iField++) {
                                final String[] saInfo  = saFields[iField].split(";");
                                final AirMobilityField setField = m_form.getFieldByKey(saInfo[0]);
                                if ((setField != null) && (setField instanceof IndexedListAirMobilityField)) {
                                        ((IndexedListAirMobilityField)setField).setLastReloadValue(saInfo[1]);
                                }
                        }
                }
                // Only the first contact-list field's group is used for Manage Contacts, and the
                // loop stops there.
                for (int iField = 0; iField < m_form.size(); iField++) {
                        if ((m_form.getField(iField) != null) &&
                            (m_form.getField(iField) instanceof ContactListAirMobilityField)) {
                                m_contactManagerGroup = m_form.getField(iField).getGroup();
                                break;
                        }
                }
                // The layout from createUi is made the content view again before the fields are
                // updated.
                setContentView(m_formLayout);
                // The show/hide rules and the Back/Next labels follow the values launched with.
                m_form.updateAllFields();
                // The menu depends on the form and the current group, so it is rebuilt where the
                // platform supports invalidating it.
                safeInvalidateOptionsMenu();
        }

        /**
         * invalidateOptionsMenu is looked up by reflection so the code also runs on platform
         * versions that lack it. There getMethod throws and the empty catch turns the call into a
         * no-op, and onPrepareOptionsMenu still rebuilds the menu each time it opens.
         */
        protected void safeInvalidateOptionsMenu() {
                try {
                        final Method iomMethod = getClass().getMethod("invalidateOptionsMenu", (Class<?>[])null);
                        if (iomMethod != null) {
                                iomMethod.invoke(this, (Object[])null);
                        }
                } catch (final Throwable t) {
                }
        }

        /**
         * Routes results from activities this screen started to the pending field. Photo and
         * signature results carry their file as the last URI segment, split on the first '_' only:
         * a URI ending in /17_a_b.jpg gives {"17", "a_b.jpg"}. Each field branch needs its pending
         * field set; otherwise the result is dropped.
         */
        protected void onActivityResult(final int iRequestCode, final int iResultCode,
                                        final Intent data)
        {
                super.onActivityResult(iRequestCode, iResultCode, data);
                if ((iRequestCode == MainActivity.CAMERA_REQUEST_CODE) &&
                    (iResultCode == RESULT_OK) &&
                    (m_currentPhotoField != null)) {
                        final String sUri = data.getDataString();
                        final int    iPos = sUri.lastIndexOf('/');
                        final String[] saPhoto = sUri.substring(iPos + 1).split("_", 2);
                        m_currentPhotoField.addPhoto(saPhoto);
                } else if ((iRequestCode == MainActivity.EXTERNAL_CAMERA_REQUEST_CODE) &&
                           (m_currentPhotoField != null)) {
                        Log.d("Camera", "Result code: " + iResultCode);
                        if (iResultCode == RESULT_OK) {
                                m_currentPhotoField.addExternalPhoto();
                        } else {
                                m_currentPhotoField.cancelExternalPhoto();
                        }
                } else if ((iRequestCode == MainActivity.SIGNATURE_REQUEST_CODE) &&
                           (iResultCode == RESULT_OK) &&
                           (m_currentSignatureField != null)) {
                        final String sUri = data.getDataString();
                        final int    iPos = sUri.lastIndexOf('/');
                        final String[] saSignature = sUri.substring(iPos + 1).split("_", 2);
                        m_currentSignatureField.addSignature(saSignature);
                } else if ((iRequestCode == MainActivity.VIEW_IMAGE_REQUEST_CODE) &&
                           (iResultCode == IMAGE_DELETED_RESULT_CODE) &&
                           (m_currentPhotoField != null)) {
                        final String sUri = data.getDataString();
                        final int    iPos = sUri.lastIndexOf('/');
                        final String[] saPhoto = sUri.substring(iPos + 1).split("_", 2);
                        m_currentPhotoField.removePhoto(saPhoto);
                } else if ((iRequestCode == MainActivity.VIEW_IMAGE_REQUEST_CODE) &&
                           (iResultCode == IMAGE_DELETED_RESULT_CODE) &&
                           (m_currentSignatureField != null)) {
                        final String sUri = data.getDataString();
                        final int    iPos = sUri.lastIndexOf('/');
                        final String[] saSignature = sUri.substring(iPos + 1).split("_", 2);
                        m_currentSignatureField.removeSignature(saSignature);
                } else if ((iRequestCode == MainActivity.PLAY_VIDEO_REQUEST_CODE) &&
                           (iResultCode == RESULT_OK)) {
                        // A video was picked from the library; play it
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(data.getData(), "video/*");
                        startActivity(intent);
                } else if ((iRequestCode == MainActivity.SCAN_BAR_CODE_REQUEST_CODE) &&
                           (iResultCode == RESULT_OK) &&
                           (m_currentBarCodeField != null)) {
                        // The scanned text is read from the SCAN_RESULT extra and passed to the
                        // bar-code field as it is.
                        final String sContents = data.getStringExtra("SCAN_RESULT");
                        m_currentBarCodeField.receiveBarCode(sContents);
                } else if ((iRequestCode == MainActivity.READ_NFC_REQUEST_CODE) &&
                           (iResultCode == RESULT_OK) &&
                           (m_currentNfcField != null)) {
                        // This result carries no data that is read here; the field processes its
                        // tag content itself.
                        m_currentNfcField.processTagContent();
                }
        }

        /**
         * Swaps in a reloaded version of the current form. The old form exits, sMessage is handed
         * to replaceForm, and the form with the same ID is fetched again. The listed values are
         * copied in and a group shown (the one named by sDisplayGroupKey, or group 0) only when
         * preserveList is given. When bSuccess is false nothing changes.
         */
        public void handleReloadFormResponse(final boolean bSuccess, final String sMessage, final Vector preserveList, final String sDisplayGroupKey) {
                try {
                        if (bSuccess) {
                                final AirMobilityFormCollection formCollection =
                                        getAmApplication().getFormCollection();
                                m_form.exit(false);
                                formCollection.replaceForm(sMessage);
                                // m_form.getId() is evaluated on the old form before the field is
                                // reassigned, so the new form is fetched under the same ID.
                                m_form = (AndroidAirMobilityForm)formCollection.getFormById
                                         (getAmApplication(), m_form.getId(), this);
                                if (preserveList != null) {
                                        for (int iField = 0; iField < preserveList.size(); iField++) {
                                                final String sa[] = (String[])preserveList.get(iField);
                                                // Each entry is {key, value}. Keys that match no
                                                // field are skipped.
                                                final AirMobilityField field = m_form.getFieldByKey(sa[0]);
                                                if (field != null) {
                                                        field.setValue(sa[1]);
                                                }
                                        }
                                        AndroidAirMobilityFieldGroup group = null;
                                        if (!StringUtils.isEmpty(sDisplayGroupKey)) {
                                                group = (AndroidAirMobilityFieldGroup)
                                                        m_form.getGroupByKey(sDisplayGroupKey);
                                        } else {
                                                group = (AndroidAirMobilityFieldGroup)
                                                        m_form.getGroup(0);
                                        }
                                        // setContainerView shows the group and refreshes the
                                        // buttons and the menu.
                                        setContainerView(group);
                                }
                        }
                } catch (final Exception e) {
                        // Nothing we can do about this if it happens.
                }
        }

        /**
         * Error dialog for failed loads. Its Ok button finishes the activity, since no usable form
         * is loaded.
         */
        public void showLaunchError(final String sErrorMessage) {
                (new AlertDialog.Builder(this))
                .setTitle("Error")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(sErrorMessage)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                                    final int whichButton) {
                                        finish();
                                }
                        })
                .show();
        }

        /**
         * Detaches every group and message view from the container and forgets their positions, so
         * views owned by the form are no longer children of this activity's ViewAnimator.
         */
        protected void onDestroy() {
                super.onDestroy();
                if (m_containerView != null) {
                        m_containerView.removeAllViews();
                }
                if (m_groupChildIndexMap != null) {
                        m_groupChildIndexMap.clear();
                }
        }

        /**
         * Yes saves the record and exits only if saving succeeded; on failure an error is shown
         * and the form stays open. No clears the saved record and exits. Cancel only closes the
         * dialog.
         */
        public void verifyExit() {
                new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("Exit Form")
                .setMessage("Would you like to save this data to submit at a later time?  If you answer \"No\", all entered data will be lost.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                        boolean saved = false;
                                        try {
                                                m_form.saveRecord();
                                                saved = true;
                                        }
                                        catch(final Exception e) {
                                                m_form.displayError("Save Record Error", "Failed to save record. Please try again.");
                                                // The cause is wrapped, so the report carries a
                                                // fixed message together with the original
                                                // exception.
                                                ACRA.getErrorReporter().handleSilentException(new Exception("Failed to save record.", e));
                                        }
                                        if (saved) {
                                                m_form.exit();
                                        }
                                }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                        m_form.clearSavedRecord();
                                        m_form.exit();

                                }
                        })
                .setNeutralButton("Cancel", null)
                .show();
        }

        /**
         * Rebuilds the menu from scratch each time. Each group command gets its index in
         * group.getCommands() as item ID, skipping the commands already on the Back and Next
         * buttons. Because skipped indices are not renumbered, onOptionsItemSelected can index the
         * array directly. For example, commands {back, save, next} yield one item with ID 1.
         */
        @Override
        public boolean onPrepareOptionsMenu(final Menu menu) {
                menu.clear();
                int iOrder = 0;
                if (m_form != null) {
                        // Commands and actions are listed only when getDisplayMode() returns 0 and
                        // the form is not single-page.
                        if ((m_form.getDisplayMode() == 0) &&
                            (!m_form.isSinglePage())) {
                                final int iCurrentGroupIndex = m_form.getCurrentGroupIndex();
                                if (iCurrentGroupIndex >= 0) {
                                        final AndroidAirMobilityFieldGroup group =
                                                (AndroidAirMobilityFieldGroup)m_form.
                                                getGroup(iCurrentGroupIndex);
                                        if (group != null) {
                                                if (group.getCommands() != null) {
                                                        for (int iCommand = 0; iCommand < group.getCommands().length;
                                                             iCommand++) {
                                                                if ((group.getCommands()[iCommand] !=
                                                                     m_form.getCurrentBackCommand()) &&
                                                                    (group.getCommands()[iCommand] !=
                                                                     m_form.getCurrentNextCommand())) {
                                                                        menu.add(1,
                                                                                 iCommand, iOrder++,
                                                                                 group.getCommands()[iCommand].getDisplay());
                                                                }
                                                        }
                                                }
                                                // Additional actions come from the group's first
                                                // field only. Each entry is a String[] whose element
                                                // 1 is the item title; for example, three actions
                                                // get IDs 200, 201 and 202.
                                                final AirMobilityField field = group.getField(0);
                                                if (field != null) {
                                                        final Vector actionList = field.getAdditionalActions();
                                                        if ((actionList != null) &&
                                                            (!actionList.isEmpty()))
                                                        {
                                                                for (int iAction = 0; iAction < actionList.size(); iAction++) {
                                                                        final String[] saAction = (String[])actionList.get(iAction);
                                                                        menu.add(1,
                                                                                 iAction + FIRST_ADDITIONAL_ACTION_ITEM,
                                                                                 iOrder++, saAction[1]);
                                                                }
                                                        }
                                                }
                                        }
                                }

                        }
                }
                // Manage Contacts is offered whenever a contact group exists, except while that
                // group is the one displayed.
                if (m_contactManagerGroup != null) {
                        if ((m_currentDisplayedGroup == null) ||
                            (m_contactManagerGroup != m_currentDisplayedGroup)) {
                                menu.add(1, MANAGE_CONTACTS_MENU_ITEM,
                                         iOrder++, "Manage Contacts");
                        }
                }
                // The config value serves as both the switch and the item title, so an empty or
                // missing value hides the entry.
                final String sVideoLibraryCommand =
                        getAmApplication().getConfigValues().getValue("videoLibraryCommand");
                if (!StringUtils.isEmpty(sVideoLibraryCommand)) {
                        menu.add(1, VIDEO_LIBRARY_MENU_ITEM,
                                 iOrder++, sVideoLibraryCommand);
                }
                // View Documents is always added, even before the form loads.
                menu.add(1, VIEW_DOCUMENTS_MENU_ITEM,
                         iOrder++, "View Documents");
                if (m_form != null) {
                        menu.add(1, FORM_EXIT_MENU_ITEM,
                                 iOrder++, "Exit Form");
                }
                // Returning true lets the menu be shown.
                return true;
        }

        /**
         * Dispatches by ID range: below 100 is a group command index and 200 to 299 is an
         * additional action; other IDs are the fixed items. It returns true only for group
         * commands and Exit Form, and the other branches act but return false.
         */
        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
                if (item.getItemId() < FORM_EXIT_MENU_ITEM) {
                        final AndroidAirMobilityFieldGroup group = (AndroidAirMobilityFieldGroup)
                                                     m_form.getGroup(m_form.getCurrentGroupIndex());
                        if ((group != null) && (group.getCommands() != null)) {
                                // The item ID is used as an array index, which matches because
                                // onPrepareOptionsMenu used each command's index as its ID.
                                m_form.executeCommand(group.getCommands()[item.getItemId()]);
                                return true;
                        }
                } else if ((item.getItemId() >= FIRST_ADDITIONAL_ACTION_ITEM) &&
                           (item.getItemId() <= MAX_ADDITIONAL_ACTION_ITEM))
                {
                        final AndroidAirMobilityFieldGroup group = (AndroidAirMobilityFieldGroup)
                                                     m_form.getGroup(m_form.getCurrentGroupIndex());
                        if (group != null) {
                                final AirMobilityField field = group.getField(0);
                                if (field != null) {
                                        final Vector actionList = field.getAdditionalActions();
                                        if (actionList != null) {
                                                // For example, item 201 selects the action at index
                                                // 1 of the first field's list.
                                                final String[] saAction = (String[])actionList.get(item.getItemId() - FIRST_ADDITIONAL_ACTION_ITEM);
                                                if (saAction != null) {
                                                        field.performAction(saAction);
                                                }
                                        }
                                }
                        }
                } else if (item.getItemId() == MANAGE_CONTACTS_MENU_ITEM) {
                        if ((m_form != null) && (m_form.getCurrentGroupIndex() >= 0) &&
                            (m_contactManagerGroup != null)) {
                                // The current group index is stored in the contact group as its
                                // return point. The contact group is then shown by its key
                                // "templateId_id"; template 7 and ID 12 give "7_12".
                                m_contactManagerGroup.setReturnGroupIndex(m_form.getCurrentGroupIndex());
                                m_form.showGroup(Long.toString(m_contactManagerGroup.getTemplateId()) +
                                                 "_" + Long.toString(m_contactManagerGroup.getId()));
                        }
                } else if (item.getItemId() == VIDEO_LIBRARY_MENU_ITEM) {
                        final Intent videoIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        videoIntent.setType("video/*");
                        // The chosen video comes back through onActivityResult, which opens it for
                        // viewing.
                        startActivityForResult(videoIntent, MainActivity.PLAY_VIDEO_REQUEST_CODE);
                } else if (item.getItemId() == VIEW_DOCUMENTS_MENU_ITEM) {
                        // Opens this package's ViewDocumentsActivity by explicit component.
                        final Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setComponent(new ComponentName(getPackageName(),
                                                              ViewDocumentsActivity.class.getName()));
                        startActivity(intent);
                } else if (item.getItemId() == FORM_EXIT_MENU_ITEM) {
                        // Sends the same exit command as the back key.
                        m_form.executeCommand(AirMobilityFormCommands.FORM_COMMAND_EXIT);
                        return true;
                }
                return false;
        }

        /**
         * Shows a title and a message in place of the current group. The message view is
         * registered in the child map once, under its own key, and refilled on each call. Text
         * starting with "<?xml" is rendered by addXmlDisplay; other text goes into a plain
         * TextView. createUi must have run, because the map and the container are used here.
         */
        public synchronized void displayFormMessage(final String sTitle, final String sMessage,
                        final AirMobilityCommand[] commands)
        {
                if (m_formDisplayMessageView == null) {
                        m_formDisplayMessageView = new LinearLayout(this);
                        m_formDisplayMessageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                        ViewGroup.LayoutParams.FILL_PARENT));
                        m_formDisplayMessageView.setOrientation(LinearLayout.VERTICAL);
                        m_formDisplayMessageView.setId(1500);
                }
                // Old content is removed on each call so messages never stack.
                m_formDisplayMessageView.removeAllViews();
                Integer index = m_groupChildIndexMap.get(Integer.valueOf(-100));
                if (index == null) {
                        index = Integer.valueOf(++m_iMaxIndex);
                        m_groupChildIndexMap.put(Integer.valueOf(-100), index);
                        // Added without an index, the view lands at the end. That position equals
                        // the new m_iMaxIndex because every child so far took the next position in
                        // order.
                        m_containerView.addView(m_formDisplayMessageView);
                }
                m_groupTitleText.setText(sTitle);
                if (sMessage.startsWith("<?xml")) {
                        final LinearLayout parentLayout = (LinearLayout)getLayoutInflater().inflate
                                                    (R.layout.xml_display_layout, null);
                        m_formDisplayMessageView.addView(parentLayout);
                        final LinearLayout layout = (LinearLayout)parentLayout.findViewById(R.id.xml_layout);
                        Float textSizeFloat = null;
                        // The form's androidDisplayTextSize attribute, when set, is parsed as a
                        // float ("18" gives 18.0). Without a form or the attribute, null is passed
                        // and the default size applies.
                        if (m_form != null) {
                                final String sTextSize = m_form.getAttribute("androidDisplayTextSize");
                                if (!StringUtils.isEmpty(sTextSize)) {
                                        textSizeFloat = Float.valueOf(sTextSize);
                                }
                        }
                        AndroidAirMobilityApplication.addXmlDisplay(layout, this, sMessage, textSizeFloat);
                } else {
                        m_formDisplayMessageView.removeAllViews();
                        final TextView tv = new TextView(this);
                        tv.setText(sMessage);
                        m_formDisplayMessageView.addView(tv);
                }
                // The buttons are refreshed for the form's current commands, which also drops any
                // hijack callbacks.
                m_containerView.setDisplayedChild(index.intValue());
                setBackNextButtons();
        }

        /**
         * Builds the repeating-sequence dialog around m_rsView, so displayRsDialog must set that
         * view before calling showDialog. On dismiss the dialog is removed rather than kept,
         * because showDialog would otherwise reuse the old dialog with its old view. The field
         * views are detached from the control layout so they can be given a new parent later.
         */
        protected Dialog onCreateDialog(final int id)
        {
                Dialog rsDialog = null;
                if (id == RS_DIALOG) {
                        rsDialog = (new AlertDialog.Builder(this))
                                   .setTitle("Add")
                                   .setView(m_rsView)
                                   .create();
                        rsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        public void onDismiss(final DialogInterface dialog) {
                                                // The null check skips cleanup that the Save or
                                                // Cancel button already did.
                                                if (m_rsView != null) {
                                                        removeDialog(RS_DIALOG);
                                                        final LinearLayout controlLayout =
                                                            (LinearLayout)m_rsView.findViewById(R.id.control_layout);
                                                        if (controlLayout != null) {
                                                                controlLayout.removeAllViews();
                                                        }
                                                        m_rsView = null;
                                                        m_currentRepeatingSequence = null;
                                                }
                                        }
                                });
                } else {
                        rsDialog = super.onCreateDialog(id);
                }
                return rsDialog;
        }

        /**
         * Builds a fresh dialog view holding the views of every field in every group of the
         * sequence, then wires Save and Cancel and shows it. Save keeps the dialog open while
         * saveFromDialog returns a non-empty error, which the form displays.
         */
        public void displayRsDialog(final RepeatingSequence rs) {
                m_currentRepeatingSequence = rs;
                final int iLayout = AndroidAirMobilityApplication.isTablet(this) ?
                                    R.layout.am_tablet_rs_dialog : R.layout.am_rs_dialog;
                m_rsView = getLayoutInflater().inflate(iLayout,
                                                       null);
                final LinearLayout controlLayout = (LinearLayout)m_rsView.findViewById(R.id.control_layout);
                for (int iGroup = 0; iGroup < rs.getNumberOfGroups(); iGroup++) {
                        final AirMobilityFieldGroup group = rs.getGroup(iGroup);
                        for (int iField = 0; iField < group.size(); iField++) {
                                final AirMobilityField field = group.getField(iField);
                                final View view =
                                        ((AndroidAirMobilityField)field).getView();
                                // A view can have only one parent, so these views must be removed
                                // from controlLayout on close before the sequence can be shown
                                // again.
                                controlLayout.addView(view);
                        }
                }
                final Button saveButton   = (Button)m_rsView.findViewById(R.id.save_button);
                saveButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(final View view) {
                                        final String sError = m_currentRepeatingSequence.saveFromDialog();
                                        if (!StringUtils.isEmpty(sError)) {
                                                m_form.displayError(sError);
                                        } else {
                                                // Same cleanup as the dismiss listener; repeating it
                                                // has no further effect, because the listener checks
                                                // m_rsView first.
                                                removeDialog(RS_DIALOG);
                                                controlLayout.removeAllViews();
                                                m_currentRepeatingSequence = null;
                                                m_rsView = null;
                                        }
                                }
                        });
                final Button cancelButton = (Button)m_rsView.findViewById(R.id.cancel_button);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(final View view) {
                                        removeDialog(RS_DIALOG);
                                        controlLayout.removeAllViews();
                                        m_currentRepeatingSequence = null;
                                        m_rsView = null;
                                }
                        });
                // onCreateDialog builds the dialog for this ID from the m_rsView set above.
                showDialog(RS_DIALOG);
        }

        /**
         * Shows a group's view in the container, adding it on first display. Positions are handed
         * out in order of first display: showing groups 2, then 0, then 2 again maps 2 to position
         * 0 and 0 to position 1, and the third call only switches back to position 0 without
         * adding or refocusing. The group key is recorded in ACRA first, so a crash names the
         * group being shown.
         */
        public synchronized void setContainerView(final AndroidAirMobilityFieldGroup group) {
                m_currentDisplayedGroup = group;
                final String sGroup = Long.toString(group.getTemplateId()) + "_" +
                                Long.toString(group.getId());
                ACRA.getErrorReporter().putCustomData("attemptingGroupDisplay", sGroup);
                m_groupTitleText.setText(group.getGroupTitle());
                Integer index = m_groupChildIndexMap.get(group.getGroupIndex());
                if (index == null) {
                        index = Integer.valueOf(++m_iMaxIndex);
                        m_groupChildIndexMap.put(group.getGroupIndex(), index);
                        final View groupView = group.getView();
                        // A group view still attached to another ViewAnimator is detached first,
                        // because a view can have only one parent.
                        if (groupView.getParent() != null) {
                                final ViewParent parent = groupView.getParent();
                                if (parent instanceof ViewAnimator) {
                                        ((ViewAnimator)parent).removeView(groupView);
                                }
                        }
                        m_containerView.addView(group.getView(), index.intValue());
                        // Focus is given only when the view is first added, not on later switches.
                        group.focus();
                }
                m_containerView.setDisplayedChild(index.intValue());
                setBackNextButtons();
                safeInvalidateOptionsMenu();
        }

        /**
         * Matches the buttons to the form's current back and next commands and drops any hijack
         * callbacks. INVISIBLE, rather than GONE, keeps the buttons' space so the layout does not
         * shift. Without a form both buttons are hidden.
         */
        public void setBackNextButtons() {
                m_backButtonCallback = null;
                m_nextButtonCallback = null;
                if (m_form != null) {
                        final AirMobilityCommand backCommand = m_form.getCurrentBackCommand();
                        if (backCommand != null) {
                                m_backButton.setText(backCommand.getDisplay());
                                m_backButton.setVisibility(View.VISIBLE);
                        } else {
                                m_backButton.setVisibility(View.INVISIBLE);
                        }
                        final AirMobilityCommand nextCommand = m_form.getCurrentNextCommand();
                        if (nextCommand != null) {
                                m_nextButton.setText(nextCommand.getDisplay());
                                m_nextButton.setVisibility(View.VISIBLE);
                        } else {
                                m_nextButton.setVisibility(View.INVISIBLE);
                        }
                } else {
                        m_backButton.setVisibility(View.INVISIBLE);
                        m_nextButton.setVisibility(View.INVISIBLE);
                }
        }

        public AndroidPhotoAirMobilityField getCurrentPhotoField() {
                return m_currentPhotoField;
        }

        /**
         * Only one of the photo and signature fields can be pending: setting one clears the other,
         * which decides where an image-deleted result goes in onActivityResult.
         */
        public void setCurrentPhotoField(final AndroidPhotoAirMobilityField currentPhotoField) {
                m_currentPhotoField = currentPhotoField;
                m_currentSignatureField = null;
        }

        public AndroidSignatureAirMobilityField getCurrentSignatureField() {
                return m_currentSignatureField;
        }

        public void setCurrentSignatureField(final AndroidSignatureAirMobilityField currentSignatureField) {
                m_currentSignatureField = currentSignatureField;
                m_currentPhotoField = null;
        }

        public AndroidBarCodeAirMobilityField getCurrentBarCodeField() {
                return m_currentBarCodeField;
        }

        /**
         * The bar-code and NFC fields are tracked independently of the photo and signature fields
         * and of each other.
         */
        public void setCurrentBarCodeField(final AndroidBarCodeAirMobilityField currentBarCodeField) {
                m_currentBarCodeField = currentBarCodeField;
        }

        public AndroidNfcAirMobilityField getCurrentNfcField() {
                return m_currentNfcField;
        }

        public void setCurrentNfcField(final AndroidNfcAirMobilityField currentNfcField) {
                m_currentNfcField = currentNfcField;
        }

        public AndroidAirMobilityForm getForm() {
                return m_form;
        }

        /**
         * Called with null on load failure. The back key and the menu then fall back to their
         * behavior without a form.
         */
        public void setForm(final AndroidAirMobilityForm form) {
                m_form = form;
        }

}
