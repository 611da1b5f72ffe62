/*
 * Adapts the shared client application interface to Android. The constructor loads the stored
 * identifiers, the package version, the stored form index and a screen-size flag, and the getters
 * hand these to shared client code. getSubmissionParameters flattens them into name/value pairs,
 * and getAdditionalSubmissionData appends a recent GPS fix from the location service. Static
 * helpers render a small XML display markup into a LinearLayout through configureTextView and find
 * the external-storage working directory, optionally polling until it appears. Changed config
 * values are sent out as one broadcast per changed key.
 */
package com.lorvaFen.airMobility.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvaFen.airMobility.client.AirMobilityApplication;
import com.lorvaFen.airMobility.client.AirMobilityClientFactory;
import com.lorvaFen.airMobility.client.AirMobilityUtils;
import com.lorvaFen.airMobility.client.ConfigValues;
import com.lorvaFen.airMobility.client.android.background.SaveRecordHandler;
import com.lorvaFen.airMobility.client.android.background.SaveRecordRunnable;
import com.lorvaFen.airMobility.client.android.gps.GpsFixData;
import com.lorvaFen.airMobility.client.android.nfc.ParsedNdefRecord;
import com.lorvaFen.airMobility.client.android.service.LocationService;
import com.lorvaFen.airMobility.client.android.storage.FormStore;
import com.lorvaFen.airMobility.client.android.storage.GuidStore;
import com.lorvaFen.airMobility.client.android.storage.IdStore;
import com.lorvaFen.airMobility.client.android.utils.ErrorUtils;
import com.lorvaFen.airMobility.client.form.AirMobilityForm;
import com.lorvaFen.airMobility.client.form.AirMobilityFormCollection;
import com.lorvaFen.airMobility.client.form.AirMobilityFormCommands;
import com.lorvaFen.airMobility.client.form.AirMobilityFormIndex;
import com.lorvaFen.airMobility.client.utils.DateUtils;
import com.lorvaFen.airMobility.client.utils.StringUtils;
import com.lorvaFen.airMobility.client.xml.Document;
import com.lorvaFen.airMobility.client.xml.Node;
import com.lorvaFen.airMobility.client.xml.NodeList;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.acra.ACRA;

public class AndroidAirMobilityApplication implements AirMobilityApplication {
    /**
     * Created with this during field initialisation, before the constructor body runs, so at that
     * moment every field assigned in the constructor still holds its default value.
     */
    protected AndroidServerUtils m_serverUtils = new AndroidServerUtils(this);
    protected String m_sDeviceModel;
    protected String m_sDeviceOsVersion;
    protected String m_sClientVersion;
    /**
     * Set once in the constructor from isTablet and reported as the isTablet submission parameter.
     */
    protected boolean m_isTablet = false;

    /**
     * Stays null unless IdStore holds a non-empty id or setClientIdentifier is called;
     * getSubmissionParameters omits deviceId while it is empty.
     */
    protected String m_sClientIdentifier;

    /**
     * Initialised first in the constructor; serverUrl, deviceManufacturer, MIDlet-Jar-URL and the
     * two emergency-alert settings are all read from it.
     */
    protected AndroidConfigValues m_configValues = new AndroidConfigValues();

    /**
     * Null until setParsedNdefRecordList is called; holds whatever list reference was last set.
     */
    protected List<ParsedNdefRecord> m_parsedNdefRecordList;

    protected String m_sGuid;

    /**
     * Read by getCurrentFormList and getFormById, which both treat null as an empty collection,
     * since setFormCollection accepts null.
     */
    protected AirMobilityFormCollection m_formCollection;

    protected String m_sEmergencyAlertFormId = null;
    /**
     * Boxed so that null means not yet computed; isEmergencyAlertSupported fills it once and never
     * clears it.
     */
    protected Boolean m_isEmergencyAlertSupported;

    /**
     * Config values are loaded before anything else. The stored id and guid are applied only when
     * non-empty, so otherwise the fields stay null. A missing package leaves m_sClientVersion
     * null.
     */
    public AndroidAirMobilityApplication(Context context) {
        m_configValues.init(context);

        m_sDeviceModel = android.os.Build.MODEL;
        m_sDeviceOsVersion = android.os.Build.VERSION.RELEASE;

        AirMobilityFormCommands.initialize(null);

        IdStore idStore = new IdStore(context);
        String sClientIdentifier = idStore.getId();
        if (!StringUtils.isEmpty(sClientIdentifier)) {
            setClientIdentifier(sClientIdentifier);
        }

        GuidStore guidStore = new GuidStore(context);
        String sGuid = guidStore.getGuid();
        if (!StringUtils.isEmpty(sGuid))
            setGuid(sGuid);

        PackageManager manager = context.getPackageManager();
        try {
            // Flag 0 asks for no optional package details; only versionName is used.
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            m_sClientVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        FormStore formStore = new FormStore(context);
        // getFormById later resolves individual forms through this collection.
        m_formCollection = formStore.getFormCollectionWithoutXml();

        m_isTablet = AndroidAirMobilityApplication.isTablet(context);
    }

    /**
     * AlertDialog needs a Context that can host a window, such as an Activity, and must be shown
     * on the UI thread; the null listener makes Ok only dismiss the dialog.
     */
    public void displayError(Context context, String sTitle, String sErrorMessage) {
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(sTitle).setMessage(
                        sErrorMessage).setPositiveButton("Ok", null).show();
    }

    /**
     * Converts pixel size to physical inches with the per-axis dpi and treats a diagonal of at
     * least 6 inches as a tablet. For example, 1080x1920 at 440 dpi gives 2.45 x 4.36 inches, a
     * diagonal of about 5.0, so false; 1200x1920 at 224 dpi gives about 10.1, so true. Any error
     * yields false.
     */
    public static boolean isTablet(Context context) {
        boolean xlarge = false;
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float widthInches = metrics.widthPixels / metrics.xdpi;
            float heightInches = metrics.heightPixels / metrics.ydpi;
            double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
            xlarge = diagonalInches >= 6;
        } catch (Throwable e) {
        }

        return xlarge;
    }

    public AndroidServerUtils getServerUtils() {
        return m_serverUtils;
    }

    /**
     * Synchronized so the lazy check is made once per instance. Both settings must be present and
     * positive; a missing or zero value makes the result false. The result is cached, so later
     * config changes do not affect it. A non-numeric value throws NumberFormatException before
     * caching, so the next call tries again.
     */
    public synchronized boolean isEmergencyAlertSupported() {
        if (m_isEmergencyAlertSupported == null) {
            Integer triggerSecondsInteger = null;
            String sTriggerSeconds = getConfigValues().getValue("emergencyAlertTriggerSeconds");
            if (!StringUtils.isEmpty(sTriggerSeconds))
                triggerSecondsInteger = Integer.valueOf(sTriggerSeconds);

            Float sensitivityDistanceFloat = null;
            String sSensitivityDistance = getConfigValues().getValue("emergencyAlertSensitivityDistance");
            if (!StringUtils.isEmpty(sSensitivityDistance))
                sensitivityDistanceFloat = Float.valueOf(sSensitivityDistance);

            m_isEmergencyAlertSupported = triggerSecondsInteger != null && triggerSecondsInteger > 0 &&
                    sensitivityDistanceFloat != null && sensitivityDistanceFloat > 0;
        }

        return m_isEmergencyAlertSupported;
    }

    /**
     * Also tags crash reports with the identifier, so the ACRA custom data follows every change.
     */
    public void setClientIdentifier(String sClientIdentifier) {
        m_sClientIdentifier = sClientIdentifier;
        ACRA.getErrorReporter().putCustomData("deviceIdentifier", m_sClientIdentifier);
    }

    /**
     * Requires exactly ten characters that pass StringUtils.isNumeric and do not begin with 0. For
     * example, 5551234567 passes, 0551234567 fails on the leading zero, and 555123456 fails on
     * length.
     */
    public boolean isValidIdNumber(String sId) {
        return sId != null && sId.length() == 10 && StringUtils.isNumeric(sId) && !sId.startsWith("0");
    }

    public String addURLSuffix(String sUrl) {
        return null;
    }

    public void displayFormUnavailableMessage(String sMessage) {
    }

    public void displayServerMessage(String sMessage) {
    }

    public void exitForm() {
    }

    public void exitForm(String sMessage) {
    }

    /**
     * Returns space-separated attribute text for the submission, or null when there is no fix or
     * the fix is older than 1200000 ms (20 minutes). For a fix taken 5 minutes ago the offset
     * reads gpsTimeOffset="300000". The age check and the offset each read the clock separately,
     * so the offset can be a few milliseconds larger than the age that was checked.
     */
    public String getAdditionalSubmissionData(AirMobilityForm form) {
        String sReturn = null;

        // Only report a GPS fix that is at most 20 minutes old
        GpsFixData fixData = LocationService.getLastFix();
        if (fixData != null && (System.currentTimeMillis() - fixData.getTimestamp() <= 1200000L)) {
            sReturn = "gpsTimestamp=\"" + DateUtils.getFullDateTimeString(new Date(fixData.getTimestamp())) + "\"";
            sReturn += " gpsTimeOffset=\"" + Long.toString(System.currentTimeMillis() - fixData.getTimestamp()) + "\"";
            sReturn += " latitude=\"" + fixData.getLatitude() + "\"";
            sReturn += " longitude=\"" + fixData.getLongitude() + "\"";
        }

        return sReturn;
    }

    /**
     * A new factory instance is returned on every call.
     */
    public AirMobilityClientFactory getClientFactory() {
        return new AndroidAirMobilityClientFactory();
    }

    public String getClientIdentifier() {
        return m_sClientIdentifier;
    }

    public String getClientPassword() {
        return null;
    }

    public String getClientVersion() {
        return m_sClientVersion;
    }

    public ConfigValues getConfigValues() {
        return m_configValues;
    }

    /**
     * Joins the entries as id-lastUpdate separated by |; two forms 12 and 40 give 12-A|40-B, where
     * A and B are their lastUpdate values. The separator is skipped after the last entry. The
     * result is an empty string when the collection is null or empty.
     */
    public String getCurrentFormList() {
        StringBuffer sbForms = new StringBuffer();
        if (m_formCollection != null) {
            for (int iForm = 0;iForm < m_formCollection.size();iForm++) {
                AirMobilityFormIndex index = m_formCollection.getFormIndex(iForm);
                sbForms.append(Long.toString(index.getId()));
                sbForms.append("-");
                sbForms.append(index.getLastUpdate());
                if (iForm < m_formCollection.size() - 1)
                    sbForms.append("|");
            }
        }

        return sbForms.toString();
    }

    public String getDeviceManufacturer() {
        return m_configValues.getValue("deviceManufacturer");
    }

    /**
     * Any exception from the lookup is swallowed, so a failed lookup returns null just like a
     * missing collection or an unknown id.
     */
    public AirMobilityForm getFormById(long iFormId) {
        AirMobilityForm form = null;
        try {
            if (m_formCollection != null)
                form = m_formCollection.getFormById(this, iFormId, null);
        } catch (Exception e) {
        }

        return form;
    }

    public String getServerUrl() {
        return m_configValues.getValue("serverUrl");
    }

    /**
     * Builds an ordered Vector of two-element String arrays, [name, value]. deviceId, deviceGuid,
     * build and password are added only when non-empty, and getClientPassword returns null here,
     * so password is never added. deviceIdType, clientVersion, deviceManufacturer, the device
     * model and OS, the time zone, supportsHiddenForms and isTablet are always present.
     */
    public Vector getSubmissionParameters() {
        Vector parameterList = new Vector();

        String[] saDeviceIdType = {"deviceIdType", AirMobilityUtils.TEN_DIGIT_PHONE_ID_TYPE};
        parameterList.addElement(saDeviceIdType);

        String sDeviceId = getClientIdentifier();
        if (!StringUtils.isEmpty(sDeviceId))
            parameterList.addElement(new String[]{"deviceId", sDeviceId.trim()});

        String sGuid = getGuid();
        if (!StringUtils.isEmpty(sGuid))
            parameterList.addElement(new String[]{"deviceGuid", sGuid.trim()});

        parameterList.addElement(new String[]{"clientVersion", getClientVersion().trim()});
        parameterList.addElement(new String[]{"deviceManufacturer", getDeviceManufacturer().trim()});
        parameterList.addElement(new String[]{"deviceModel", android.os.Build.MODEL});
        parameterList.addElement(new String[]{"deviceOSVersion", android.os.Build.VERSION.RELEASE});
        parameterList.addElement(new String[]{"clientTimeZone", TimeZone.getDefault().getID()});
        parameterList.addElement(new String[]{"supportsHiddenForms", "true"});

        // The MIDlet-Jar-URL config entry is reported under the name build.
        String sJarFileUrl = m_configValues.getValue("MIDlet-Jar-URL");
        if (!StringUtils.isEmpty(sJarFileUrl))
            parameterList.addElement(new String[]{"build", sJarFileUrl.trim()});

        if (!StringUtils.isEmpty(getClientPassword()))
            parameterList.addElement(new String[]{"password", getClientPassword().trim()});

        parameterList.addElement(new String[]{"isTablet", m_isTablet ? "true" : "false"});

        return parameterList;
    }

    public boolean isSecureMode() {
        return false;
    }

    public void recordActionTime(String sAction) {
    }

    public void refresh(AirMobilityForm form, String sMessage) {
    }

    public void saveToOutBox(AirMobilityForm form) throws Exception {
    }

    public void setAdditionalFormAttributes(AirMobilityForm form, Hashtable attributes) {
    }

    public void setUsername(String sUsername) {
    }

    public void updateConfigValues(Vector configList) throws Exception {
    }

    public static void updateConfigValues(Vector configList, AndroidConfigValues configValues, Context context) throws Exception {
        Vector changedList = configValues.update(configList, context);

        for (int iChanged = 0;iChanged < changedList.size();iChanged++) {
            String[] saChanged = (String[])changedList.get(iChanged);
            Uri uri = Uri.parse("config://update");
            Uri.Builder builder = uri.buildUpon();

            builder.appendQueryParameter("configKey", saChanged[0]);
            builder.appendQueryParameter("configOldValue", saChanged[1]);
            builder.appendQueryParameter("configNewValue", saChanged[2]);

            Intent intent = new Intent("com.lorvaFen.airMobility.CONFIG_VALUES_UPDATED").setData(builder.build());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Passes each [key, oldValue, newValue] triple in order to handleChangedConfigValue. That
     * method has an empty body in this class, so the loop has no effect unless it is overridden.
     */
    public void handleChangedConfigList(Vector changedList) {
        for (int iChanged = 0;iChanged < changedList.size();iChanged++) {
            String[] saChanged = (String[])changedList.get(iChanged);
            handleChangedConfigValue(saChanged);
        }
    }

    public void handleChangedConfigValue(String[] saChanged) {
    }

    /**
     * The form must be an AndroidAirMobilityForm, or the cast throws ClassCastException. The save
     * handler and runnable are created only when Yes is pressed, and handler.begin starts the save
     * with the runnable; No just dismisses the dialog.
     */
    public void verifyDataSubmission(final AirMobilityForm form) {
        new AlertDialog.Builder(((AndroidAirMobilityForm)form).getContext()).setTitle("Submit Data").setMessage("Submit this record?").setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SaveRecordHandler handler = new SaveRecordHandler((AndroidAirMobilityForm)form);
                SaveRecordRunnable srRunnable = new SaveRecordRunnable((AndroidAirMobilityForm)form, handler);
                handler.begin(srRunnable);
            }
        }).setNegativeButton("No", null).show();
    }

    /**
     * Confirmation is handed to the activity that owns the form.
     */
    public void verifyExit(AirMobilityForm form) {
        ((AndroidAirMobilityForm)form).getActivity().verifyExit();
    }

    public List<ParsedNdefRecord> getParsedNdefRecordList() {
        return m_parsedNdefRecordList;
    }

    public void setParsedNdefRecordList(List<ParsedNdefRecord> parsedNdefRecordList) {
        m_parsedNdefRecordList = parsedNdefRecordList;
    }

    public String getGuid() {
        return m_sGuid;
    }

    public void setGuid(String guid) {
        m_sGuid = guid;
    }

    public AirMobilityFormCollection getFormCollection() {
        return m_formCollection;
    }

    public void setFormCollection(AirMobilityFormCollection formCollection) {
        m_formCollection = formCollection;
    }

    public String getEmergencyAlertFormId() {
        return m_sEmergencyAlertFormId;
    }

    public void setEmergencyAlertFormId(String emergencyAlertFormId) {
        m_sEmergencyAlertFormId = emergencyAlertFormId;
    }

    /**
     * An ErrorMessage element takes priority: only the CDATA of the first one is shown and all
     * Item elements are ignored. Otherwise Items are rendered in document order, and unknown or
     * missing types are skipped. For example, Display holding a bold text Item "Hi" and a
     * verticalSpacer of size 10 adds a bold TextView and then a 10-pixel spacer. Any Throwable,
     * including a bad size or indent number, appends the error text after whatever views were
     * already added.
     */
    public static void addXmlDisplay(LinearLayout layout, Context context, String sXml, Float textSizeFloat) {
        Document displayDoc = new Document();
        try {
            displayDoc.initialize(sXml);

            // The embedded xml is either a simple error message,
            // or a list of Display items.

            NodeList errorNodes = displayDoc.getNodeList("/Display/ErrorMessage");
            if (errorNodes.size() > 0) {
                Node errorNode = errorNodes.getNode(0);
                AndroidAirMobilityApplication.addTextToTable(layout, context,
                        errorNode.getCData(), null, null, null, textSizeFloat);
            }
            else {
                NodeList displayNodes = displayDoc.getNodeList("/Display/Item");
                for (int iNode = 0;iNode < displayNodes.size();iNode++) {
                    Node displayNode = displayNodes.getNode(iNode);
                    String sType = displayNode.getAttribute("type");

                    if (!StringUtils.isEmpty(sType)) {
                        if (sType.equals("text")) {
                            String sText = displayNode.getCData();
                            String sItemIndent = displayNode.getAttribute("indent");
                            String sItemAlignment = displayNode.getAttribute("alignment");
                            String sItemStyle = displayNode.getAttribute("style");
                            AndroidAirMobilityApplication.addTextToTable(layout, context,
                                    sText, sItemIndent, sItemAlignment, sItemStyle,
                                    textSizeFloat);
                        }
                        else if (sType.equals("separator")) {
                            AndroidAirMobilityApplication.addSeparatorToTable(layout, context);
                        }
                        else if (sType.equals("verticalSpacer")) {
                            String sSize = displayNode.getAttribute("size");
                            if (!StringUtils.isEmpty(sSize)) {
                                // Size is in raw pixels, not density-independent units; a spacer
                                // without a size is skipped.
                                int iPixels = Integer.parseInt(sSize);
                                AndroidAirMobilityApplication.addSpacerToTable(layout, context, iPixels);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // On any failure, display the error text instead
            String sErrorMessage = ErrorUtils.getErrorDisplay(t);
            AndroidAirMobilityApplication.addTextToTable(layout, context,
                    sErrorMessage, null, null, null, textSizeFloat);
        }
    }

    /**
     * An empty full-width view; the minimum height keeps the requested pixel height even when the
     * parent ignores the layout params.
     */
    private static void addSpacerToTable(LinearLayout layout, Context context, int iPixels) {
        LinearLayout spacerLayout = new LinearLayout(context);
        spacerLayout.setOrientation(LinearLayout.VERTICAL);
        spacerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, iPixels));
        spacerLayout.setMinimumHeight(iPixels);

        layout.addView(spacerLayout);
    }

    /**
     * The root of R.layout.text must be a TextView for the cast to hold. Inflating with a null
     * parent drops the root's layout attributes, so addView applies the parent's default layout
     * params.
     */
    public static void addTextToTable(LinearLayout layout, Context context, String sText, String sIndent,
                                      String sAlignment, String sStyle, Float textSizeFloat) {
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView tv = (TextView)li.inflate(R.layout.text, null);

        configureTextView(tv, sText, sIndent, sAlignment, sStyle, textSizeFloat);

        layout.addView(tv);
    }

    /**
     * Inflated without a parent like the text view, so the separator's root layout attributes are
     * not applied either.
     */
    public static void addSeparatorToTable(LinearLayout layout, Context context) {
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sepView = li.inflate(R.layout.separator, null);

        layout.addView(sepView);
    }

    /**
     * Resolves the airmobility folder under the external storage root. When writable access is
     * needed, the folder is returned only while storage is mounted read-write, with mkdirs
     * attempted first. For reading, read-only mounts are also accepted, but the folder is returned
     * only if it exists. Otherwise, or after any logged error, the result is null.
     */
    public static File getAmFileDirectory(boolean needWritable) {
        File returnFile = null;
        try {
            String sState = Environment.getExternalStorageState();
            if (needWritable) {
                if (sState.equals(Environment.MEDIA_MOUNTED)) {
                    String sFile = Environment.getExternalStorageDirectory().getPath();
                    // Makes sure exactly one slash separates the root path from the folder name.
                    if (!sFile.endsWith("/"))
                        sFile += "/";
                    sFile += "airmobility";
                    returnFile = new File(sFile);
                    returnFile.mkdirs();
                }
            }
            else {
                if (sState.equals(Environment.MEDIA_MOUNTED) ||
                        sState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                    String sFile = Environment.getExternalStorageDirectory().getPath();
                    if (!sFile.endsWith("/"))
                        sFile += "/";
                    sFile += "airmobility";
                    File file = new File(sFile);

                    // If the storage is read-write, try to create the
                    // directory, even if we're just reading from it.

                    if (sState.equals(Environment.MEDIA_MOUNTED))
                        file.mkdirs();

                    if (file.exists())
                        returnFile = file;
                }
            }
        } catch (Throwable t) {
            Log.e("getAmFileDirectory", "Error", t);
        }

        return returnFile;
    }

    /**
     * Polls about every 100 ms until a directory is found or the timeout passes, and ignores
     * interrupts. A timeout of 0 still gives one retry after the first check, because the loop
     * test runs with almost no time elapsed. A timeout of 1000 gives roughly ten retries; null is
     * returned if none succeeds.
     */
    public static File getAmFileDirectory(boolean needWritable, long iTimeoutMilliseconds) {
        File returnFile = getAmFileDirectory(needWritable);
        if (returnFile == null) {
            // Retry until the directory is available or the timeout expires.

            long iStartTime = System.currentTimeMillis();

            while (returnFile == null && System.currentTimeMillis() - iStartTime <= iTimeoutMilliseconds) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                returnFile = getAmFileDirectory(needWritable);
            }
        }

        return returnFile;
    }

    /**
     * A null size defaults to 18, which setTextSize(float) treats as scaled pixels. A non-empty
     * style wraps the text in a spannable buffer and applies one span over its whole length for
     * bold, italic or underlined; any other style leaves the text plain. The indent is left
     * padding in pixels, and a non-numeric indent throws NumberFormatException. Alignment values
     * other than left, right or center leave the gravity unchanged.
     */
    public static void configureTextView(TextView textView, String sValue, String sIndent, String sAlignment,
                                         String sStyle, Float textSizeFloat) {
        if (textSizeFloat == null)
            textSizeFloat = 18f;

        textView.setTextSize(textSizeFloat);

        if (StringUtils.isEmpty(sStyle))
            textView.setText(sValue);
        else {
            textView.setText(sValue, TextView.BufferType.SPANNABLE);
            // Setting the text with BufferType.SPANNABLE makes getText return a Spannable, which
            // is why this cast holds only inside this branch.
            Spannable spanStr = (Spannable)textView.getText();

            if (sStyle.equals("bold"))
                spanStr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            else if (sStyle.equals("italic"))
                spanStr.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            else if (sStyle.equals("underlined"))
                spanStr.setSpan(new UnderlineSpan(), 0, spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (!StringUtils.isEmpty(sIndent))
            textView.setPadding(Integer.parseInt(sIndent), 0, 0, 0);

        if (!StringUtils.isEmpty(sAlignment))
            if (sAlignment.equals("left"))
                textView.setGravity(Gravity.LEFT);
            else if (sAlignment.equals("right"))
                textView.setGravity(Gravity.RIGHT);
            else if (sAlignment.equals("center"))
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
    }
}
