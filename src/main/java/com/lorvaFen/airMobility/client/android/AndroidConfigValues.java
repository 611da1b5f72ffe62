/*
 * Holds the app's configuration as a map of string keys to string values. init fills it in two
 * layers: first from Android string resources, then from values saved in ConfigValuesStore, so
 * saved values override resource ones. Two lookup maps pair each configuration key with its string
 * resource ID, and resources are read through the key-to-resource map. update applies a list of
 * new values, writes each changed one to the store and returns what changed. Every write through
 * setValue also copies the pair into ACRA's custom crash-report data.
 */
package com.lorvaFen.airMobility.client.android;

import android.content.Context;

import com.lorvaFen.airMobility.client.ConfigValueKeys;
import com.lorvaFen.airMobility.client.ConfigValues;
import com.lorvaFen.airMobility.client.android.storage.ConfigValuesStore;
import com.lorvaFen.airMobility.client.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.acra.ACRA;

/**
 * Configuration values for Android.
 */
public class AndroidConfigValues implements ConfigValues {

   /** configuration value map */
   private Map<String, String> m_configValueMap = new HashMap<String, String>();

   /** Resource key to AirMobility key map */
   private Map<Integer, String> m_resourceToAmKeyMap = new HashMap<Integer, String>();
   /** AirMobility key to resource key map */
   private Map<String, Integer> m_amToResourceKeyMap = new HashMap<String, Integer>();

   /**
    * Initializes the configuration values from the resources and the settings store.
    * 
    * @param context
    *           Activity context. Needed to call getString method of activity
    */
   public void init(final Context context) {

      // Some configuration keys differ from their resource names: for example, resource
      // maxPhotoSize maps to key "photoSize", and photoSmallDimension maps to "photoSmallWidth".
      m_resourceToAmKeyMap.put(R.string.serverApiVersion, "serverApiVersion");
      m_resourceToAmKeyMap.put(R.string.serverUrl, "serverUrl");
      m_resourceToAmKeyMap.put(R.string.demoId, "demoId");
      m_resourceToAmKeyMap.put(R.string.defaultToDemoId, "defaultToDemoId");
      m_resourceToAmKeyMap.put(R.string.maxSubmissionBytes, "maxSubmissionBytes");
      m_resourceToAmKeyMap.put(R.string.runOnStartup, "runOnStartup");
      m_resourceToAmKeyMap.put(R.string.deviceManufacturer, "deviceManufacturer");
      m_resourceToAmKeyMap.put(R.string.welcomeText, "welcomeText");
      m_resourceToAmKeyMap.put(R.string.appTitle, "appTitle");
      m_resourceToAmKeyMap.put(R.string.screenTitle, "screenTitle");
      m_resourceToAmKeyMap.put(R.string.applicationUpdateUrl, "applicationUpdateUrl");
      m_resourceToAmKeyMap.put(R.string.barCodeAppUpdateUrl, "barCodeAppUpdateUrl");
      m_resourceToAmKeyMap.put(R.string.manualSubmissions, "manualSubmissions");
      m_resourceToAmKeyMap.put(R.string.maxPhotoSize, "photoSize");
      m_resourceToAmKeyMap.put(R.string.photoSmallDimension, "photoSmallWidth");
      m_resourceToAmKeyMap.put(R.string.photoMediumDimension, "photoMediumWidth");
      m_resourceToAmKeyMap.put(R.string.photoLargeDimension, "photoLargeWidth");
      m_resourceToAmKeyMap.put(R.string.emergencyAlertTriggerSeconds, "emergencyAlertTriggerSeconds");
      m_resourceToAmKeyMap.put(R.string.emergencyAlertFireSeconds, "emergencyAlertFireSeconds");
      m_resourceToAmKeyMap.put(R.string.emergencyAlertRepeatSeconds, "emergencyAlertRepeatSeconds");
      m_resourceToAmKeyMap.put(R.string.emergencyAlertSensitivityDistance,
         "emergencyAlertSensitivityDistance");
      m_resourceToAmKeyMap.put(R.string.emergencyAlertStatus, "emergencyAlertStatus");
      m_resourceToAmKeyMap.put(R.string.submitGpsWithFormData, "submitGpsWithFormData");
      m_resourceToAmKeyMap.put(R.string.gpsAuthorizedByUser, "gpsAuthorizedByUser");
      m_resourceToAmKeyMap.put(R.string.submitGpsBreadCrumbs, "submitGpsBreadCrumbs");
      m_resourceToAmKeyMap.put(R.string.gpsHotFixInterval, "gpsHotFixInterval");
      m_resourceToAmKeyMap.put(R.string.gpsBreadCrumbCaptureInterval, "gpsBreadCrumbCaptureInterval");
      m_resourceToAmKeyMap.put(R.string.gpsBreadCrumbSubmissionInterval,
         "gpsBreadCrumbSubmissionInterval");
      m_resourceToAmKeyMap.put(R.string.videoLibraryCommand, "videoLibraryCommand");
      m_resourceToAmKeyMap.put(R.string.customQueryTitle, "customQueryTitle");
      m_resourceToAmKeyMap.put(R.string.customQueryCommand, "customQueryCommand");

      // These are the reverse pairs of the entries above. setValuesFromResource looks resource IDs
      // up here, so a key missing from this map is never read from resources, even when
      // ConfigValueKeys.ALL_KEYS lists it.
      m_amToResourceKeyMap.put("serverApiVersion", R.string.serverApiVersion);
      m_amToResourceKeyMap.put("serverUrl", R.string.serverUrl);
      m_amToResourceKeyMap.put("demoId", R.string.demoId);
      m_amToResourceKeyMap.put("defaultToDemoId", R.string.defaultToDemoId);
      m_amToResourceKeyMap.put("maxSubmissionBytes", R.string.maxSubmissionBytes);
      m_amToResourceKeyMap.put("runOnStartup", R.string.runOnStartup);
      m_amToResourceKeyMap.put("deviceManufacturer", R.string.deviceManufacturer);
      m_amToResourceKeyMap.put("welcomeText", R.string.welcomeText);
      m_amToResourceKeyMap.put("appTitle", R.string.appTitle);
      m_amToResourceKeyMap.put("screenTitle", R.string.screenTitle);
      m_amToResourceKeyMap.put("applicationUpdateUrl", R.string.applicationUpdateUrl);
      m_amToResourceKeyMap.put("barCodeAppUpdateUrl", R.string.barCodeAppUpdateUrl);
      m_amToResourceKeyMap.put("manualSubmissions", R.string.manualSubmissions);
      m_amToResourceKeyMap.put("photoSize", R.string.maxPhotoSize);
      m_amToResourceKeyMap.put("photoSmallWidth", R.string.photoSmallDimension);
      m_amToResourceKeyMap.put("photoMediumWidth", R.string.photoMediumDimension);
      m_amToResourceKeyMap.put("photoLargeWidth", R.string.photoLargeDimension);
      m_amToResourceKeyMap.put("emergencyAlertTriggerSeconds", R.string.emergencyAlertTriggerSeconds);
      m_amToResourceKeyMap.put("emergencyAlertFireSeconds", R.string.emergencyAlertFireSeconds);
      m_amToResourceKeyMap.put("emergencyAlertRepeatSeconds", R.string.emergencyAlertRepeatSeconds);
      m_amToResourceKeyMap.put("emergencyAlertSensitivityDistance",
         R.string.emergencyAlertSensitivityDistance);
      m_amToResourceKeyMap.put("emergencyAlertStatus", R.string.emergencyAlertStatus);
      m_amToResourceKeyMap.put("submitGpsWithFormData", R.string.submitGpsWithFormData);
      m_amToResourceKeyMap.put("gpsAuthorizedByUser", R.string.gpsAuthorizedByUser);
      m_amToResourceKeyMap.put("submitGpsBreadCrumbs", R.string.submitGpsBreadCrumbs);
      m_amToResourceKeyMap.put("gpsHotFixInterval", R.string.gpsHotFixInterval);
      m_amToResourceKeyMap.put("gpsBreadCrumbCaptureInterval", R.string.gpsBreadCrumbCaptureInterval);
      m_amToResourceKeyMap.put("gpsBreadCrumbSubmissionInterval",
         R.string.gpsBreadCrumbSubmissionInterval);
      m_amToResourceKeyMap.put("videoLibraryCommand", R.string.videoLibraryCommand);
      m_amToResourceKeyMap.put("customQueryTitle", R.string.customQueryTitle);
      m_amToResourceKeyMap.put("customQueryCommand", R.string.customQueryCommand);

      // Resources are loaded first so that the stored values loaded next replace them key by key.
      setValuesFromResource(context);

      // Load settings store/database values
      ConfigValuesStore cvStore = new ConfigValuesStore(context);
      // Each key is cast to String, so the store's list must hold strings. A stored key whose
      // value is empty is skipped, which leaves the resource value in place.
      List keyList = cvStore.getKeys();
      if (keyList != null && !keyList.isEmpty()) {
         for (int iKey = 0; iKey < keyList.size(); iKey++) {
            String sKey = (String) keyList.get(iKey);
            String sValue = cvStore.getValue(sKey);
            if (!StringUtils.isEmpty(sKey) && !StringUtils.isEmpty(sValue)) {
               setValue(sKey, sValue);
            }
         }
      }
   }

   /**
    * Applies the given configuration entries, storing those that changed.
    * 
    * @param configList
    *           Entries of key and new value
    * @param context
    *           The context used for the settings store
    * @return Entries of key, old value and new value for each changed value
    */
   public Vector update(final Vector configList, final Context context) {
      // Create: key, old value, new value
      Vector changedList = new Vector();
      // A null or empty list returns an empty Vector.
      if (configList != null && !configList.isEmpty()) {
         for (int iKey = 0; iKey < configList.size(); iKey++) {
            // Each element must be a String array with at least two items, the key and then the
            // new value; a shorter array throws ArrayIndexOutOfBoundsException.
            String[] saConfig = (String[]) configList.elementAt(iKey);

            String sKey = saConfig[0];
            String sNewValue = saConfig[1];
            String sOldValue = getValue(sKey);
            // A value counts as changed when exactly one side is null, or when both are set and
            // differ; both null means no change. Example: old "30" and new "30" is skipped, while
            // old null and new "5" adds the entry {key, null, "5"}.
            if ((sOldValue == null && sNewValue != null) || (sOldValue != null && sNewValue == null)
               || (sOldValue != null && sNewValue != null && !(sNewValue.equals(sOldValue)))) {

               // The in-memory map is updated before the store, and a new ConfigValuesStore is
               // opened for each changed key.
               setValue(sKey, sNewValue);
               ConfigValuesStore store = new ConfigValuesStore(context);
               store.setValue(sKey, sNewValue);

               String[] saChanged = new String[3];
               saChanged[0] = sKey;
               saChanged[1] = sOldValue;
               saChanged[2] = sNewValue;

               changedList.add(saChanged);
            }
         }
      }

      return changedList;
   }

   /**
    * Sets the configuration values defined in the string resources.
    * 
    * @param context
    *           The context used to read the resources
    */
   public void setValuesFromResource(final Context context) {
      // Set the configuration values
      for (int iKey = 0; iKey < ConfigValueKeys.ALL_KEYS.length; iKey++) {
         // Only keys that are in ConfigValueKeys.ALL_KEYS and also have a resource ID are read. An
         // empty resource string leaves any existing value as it is. Calling this after init puts
         // resource values back over stored ones for every key whose resource is non-empty.
         String sKey = ConfigValueKeys.ALL_KEYS[iKey];

         Integer keyInteger = m_amToResourceKeyMap.get(sKey);
         if (keyInteger != null) {
            String sValue = context.getString(keyInteger);
            if (!StringUtils.isEmpty(sValue)) {
               setValue(sKey, sValue);
            }
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getValue(final String sKey) {
      // Returns null both for a key never set and for a key set to null.
      return m_configValueMap.get(sKey);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setValue(final String sKey, final String sValue) {
      m_configValueMap.put(sKey, sValue);

      // Each value is also attached to ACRA's crash reports under its key, so a report carries the
      // latest value of each setting.
      ACRA.getErrorReporter().putCustomData(sKey, sValue);
   }
}
