/*
 * Downloads every form the server lists for the account on a background thread, turns each into an
 * index, stores them through FormStore, then installs the resulting collection on the application
 * and reports the outcome to the handler. The form list comes from retrieveServerData. Each entry
 * not marked "remove" is fetched separately, using a command name chosen by API version. Indexes
 * are added as temporary entries, and cleanUpAfterImport decides from the success flag what to
 * keep. Afterwards expired forms are purged from both the collection and the store, front-loaded
 * forms are loaded, and the run ends with handler.end, passing an error message when nothing
 * usable was obtained.
 */
package com.lorvaFen.airMobility.client.android.background;

import android.content.Context;
import android.util.Log;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.ConnectException;
import com.lorvaFen.airMobility.client.android.storage.FormStore;
import com.lorvaFen.airMobility.client.form.AirMobilityForm;
import com.lorvaFen.airMobility.client.form.AirMobilityFormCollection;
import com.lorvaFen.airMobility.client.form.AirMobilityFormIndex;
import com.lorvaFen.airMobility.client.form.FormInitListener;
import com.lorvaFen.airMobility.client.utils.StringUtils;
import com.lorvaFen.airMobility.client.xml.Document;
import com.lorvaFen.airMobility.client.xml.Node;
import com.lorvaFen.airMobility.client.xml.NodeList;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class RetrieveFormsRunnable implements Runnable
{
    private Context m_context = null;
    private AndroidAirMobilityApplication m_application;
    /**
     * Receives the "Processing data..." status and the final end call, and is also passed into
     * retrieveServerData.
     */
    private RetrieveFormsHandler m_handler;
    private FormInitListener m_formInitListener;

    public RetrieveFormsRunnable(Context context, AndroidAirMobilityApplication application, FormInitListener formInitListener, RetrieveFormsHandler handler)
    {
        m_context = context;
        m_application = application;
        m_formInitListener = formInitListener;
        m_handler = handler;
    }

    public void run()
    {
        String sErrorMessage = null;
        String sApiVersion = AirMobilityForm.getApiVersion(m_application);
        String sIndivCommand;
        // An API version of exactly "1" selects "getIndividualApplication"; any other value, such
        // as "2", selects "getIndividualForm".
        if (sApiVersion.equals("1"))
        {
        	sIndivCommand = "getIndividualApplication";
        }
        else
        {
        	sIndivCommand = "getIndividualForm";        	
        }
        
        try
        {
            Map serverDataMap = m_application.getServerUtils().retrieveServerData(m_context, m_handler);

            @SuppressWarnings("unchecked")
            List<String[]> formList = (List<String[]>)serverDataMap.get("form");
            FormStore formStore = new FormStore(m_context);
            // Stays false unless every listed form was fetched and parsed, so an exception in the
            // loop makes the finally block report failure to cleanUpAfterImport.
            boolean success = false;

            try
            {
                // Once one form is flagged as the emergency alert form, later forms are not
                // checked, so the first flagged form wins.
                boolean hasEaForm = false;
                for (String[] saForm : formList)
                {
                    String sFormId = saForm[0];
                    String sCommand = saForm[1];

                    // Entries marked "remove" are not fetched and get no temp index; a null
                    // command is fetched like any other.
                    if (sCommand != null && sCommand.equals("remove"))
                        continue;

                    String sFormUrl;

                    sFormUrl = m_application.getServerUrl();
                    sFormUrl = StringUtils.addURLParameter(sFormUrl, "command", sIndivCommand);
                    // For id "42" with a version other than "1", the URL gains
                    // command=getIndividualForm and then the id attribute set to 42.
                    sFormUrl = StringUtils.addURLParameter(sFormUrl, AirMobilityForm.getIdAttributeName(m_application), sFormId);

                    // Stays null when no collection is loaded yet or the id has no index in it.
                    String sLastUpdate = null;

                    if (m_application != null && m_application.getFormCollection() != null)
                    {
                        // A non-numeric id makes Long.valueOf throw, which aborts the loop and
                        // ends the run with the connect error message.
                        AirMobilityFormIndex index = m_application.getFormCollection().getIndexById(Long.valueOf(sFormId));

                        if (index != null)
                        {
                            sLastUpdate = index.getLastUpdate();
                        }
                    }

                    if (!StringUtils.isEmpty(sLastUpdate))
                    {
                        StringUtils.addURLParameter(sFormUrl, "lastUpdate", sLastUpdate);
                    }

                    Vector parameterList = m_application.getSubmissionParameters();

                    // Each submission parameter is a name/value pair at indexes 0 and 1, appended
                    // after the id.
                    for (int iParam = 0; iParam < parameterList.size(); iParam++)
                    {
                        String[] saParam = (String[]) parameterList.elementAt(iParam);
            			sFormUrl = StringUtils.addURLParameter(sFormUrl, saParam[0], saParam[1]);
                    }

                    Log.d("RetrieveFormsRunnable.run", sFormUrl);

                    String sXml = m_application.getServerUtils().retrieveServerString(null, sFormUrl);

                    Log.d("RetrieveFormsRunnable.run", sXml);

                    Document doc = new Document();

                    doc.initialize(sXml);

                    // Only the first matching form node is used; a response without one adds no
                    // index for that id and raises no error.
                    NodeList formNodeList = doc.getNodeList("/AirMobilityServerMessage/" + AirMobilityForm.getFormNodeName(m_application));

                    if (formNodeList.size() > 0)
                    {
                        Node formNode = formNodeList.getNode(0);

                        //If this is the EA form, store the id
                        if (!hasEaForm)
                        {
                            String sEaForm = formNode.getAttribute("emergencyAlertForm");

                            // The attribute is trimmed and compared case-insensitively, so " TRUE
                            // " counts as set.
                            if (sEaForm != null && sEaForm.trim().equalsIgnoreCase("true"))
                            {
                                m_application.setEmergencyAlertFormId(sFormId);
                                hasEaForm = true;
                            }
                        }

                        //Use the form node's text with an xml header in front of it
                        sXml = "<?xml version=\"1.0\"?>" + formNode.getNodeAsString();

                        //Create an index out of the form
                        AirMobilityFormIndex index = new AirMobilityFormIndex(sXml, m_application);

                        //Temp store the index so we can clean up or not based on overall import success
                        formStore.addTempIndex(index);
                    }
                }

                //If no EA forms were set, clear the EA form id
                if (!hasEaForm)
                {
                    // This also runs when the form list is empty, so an account with no forms
                    // loses any earlier emergency alert id.
                    m_application.setEmergencyAlertFormId(null);
                }

                success = true;
            }
            finally
            {
                //Perform storage clean up regardless of success
                m_handler.updateStatus("Processing data...");
                // Runs even while an exception is propagating; that exception then reaches the
                // outer catch only after cleanup finishes.
                formStore.cleanUpAfterImport(success);
            }

            // The collection is rebuilt from the store after cleanup, not from the temp indexes
            // directly.
            AirMobilityFormCollection formCollection = formStore.getFormCollectionWithoutXml();

            //Remove expired forms
            long[] iaExpired = formCollection.purgeExpiredForms();

            // A null or empty result means nothing needs removing from storage.
            if (iaExpired != null && iaExpired.length > 0)
            {
                for (int iExpired = 0; iExpired < iaExpired.length; iExpired++)
                {
                    formStore.removeForm(iaExpired[iExpired]);
                }
            }

            // Set before front-loading, so any later failure still leaves the new collection on
            // the application.
            m_application.setFormCollection(formCollection);

            //Front-load forms that should be front-loaded
            for (int iIndex = 0; iIndex < formCollection.size(); iIndex++)
            {
                if (formCollection.getFormIndex(iIndex).isFrontLoaded())
                {
                    try
                    {
                        // A failure here is printed and skipped, so one bad front-loaded form does
                        // not fail the whole retrieval.
                        formCollection.getForm(m_application, iIndex, m_formInitListener);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            if (formCollection.isEmpty())
            {
                // An empty collection counts as an error even though the download itself
                // succeeded.
                sErrorMessage = "No forms are currently authorized for this account.";
            }
        }
        catch (ConnectException ce)
        {
            sErrorMessage = "Unable to connect to the server at this time.";
            ce.printStackTrace();
        }
        catch (Throwable t)
        {
            // Any other Throwable, including errors, gets the same message as a connect failure.
            sErrorMessage = "Unable to connect to the server at this time.";
            t.printStackTrace();
        }

        if (!StringUtils.isEmpty(sErrorMessage))
        {
            // After a failed download this checks the previous collection, so a user with earlier
            // forms is told to work offline; after a download that yields no forms it sees the new
            // empty collection and appends "Please try again later."
            if (m_application.getFormCollection() != null && !m_application.getFormCollection().isEmpty())
            {
                sErrorMessage += " You may continue to work out of coverage using form data from your last download.";
            }
            else
            {
                sErrorMessage += " Please try again later.";
            }

            m_handler.end(false, sErrorMessage);
        }
        else
        {
            m_handler.end(true, null);
        }
    }
}
