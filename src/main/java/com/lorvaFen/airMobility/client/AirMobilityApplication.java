package com.lorvaFen.airMobility.client;

import com.lorvaFen.airMobility.client.form.AirMobilityForm;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Contract between forms and the hosting client, covering configuration, submission, navigation
 * and server messages.
 */
public interface AirMobilityApplication
{
    public void recordActionTime (String a_sAction);
    public String getDeviceManufacturer ();
    public boolean isSecureMode ();
    public String addURLSuffix (String a_sURL);
    public String getServerUrl ();
    public Vector getSubmissionParameters ();
    /**
     * Declared to throw any Exception, so callers must handle storage failure themselves.
     */
    public void saveToOutBox (AirMobilityForm a_form) 
        throws Exception;
    public String getCurrentFormList ();
    public String getAdditionalSubmissionData (AirMobilityForm a_form);
    public void verifyDataSubmission (AirMobilityForm a_form);
    public void verifyExit (AirMobilityForm a_form);
    public void exitForm ();
    public void exitForm (String a_sDestinationForm);
    public ConfigValues getConfigValues ();
    /**
     * Takes a Vector of settings and may throw, so a failed update must be handled by the caller.
     */
    public void updateConfigValues (Vector a_vSettings)
        throws Exception;
    public String getClientIdentifier ();
    public String getClientPassword ();
    public String getClientVersion ();
    public void setUsername (String a_sUsername);
    public void displayServerMessage (String a_sMessage);
    public void displayFormUnavailableMessage (String a_sCommand);
    /**
     * Looks a form up by the same numeric id the factory assigns in createForm.
     */
    public AirMobilityForm getFormById (long a_lFormId);
    public void refresh (AirMobilityForm a_form, String a_sFormId);
    public void setAdditionalFormAttributes (AirMobilityForm a_form, Hashtable a_htAttributes);
    public AirMobilityClientFactory getClientFactory ();
}
