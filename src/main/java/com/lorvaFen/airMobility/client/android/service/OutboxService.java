/*
 * Keeps a stored queue of form submissions and posts each one to the server. A plain start runs a
 * recurring timer whose ticks call processOutbox(false); a start with the "manual" extra runs one
 * processOutbox(true) pass on a new thread. Each pass stops the service when there is no stored id
 * or no queued item, or, for automatic passes, when manualSubmissions is "true". For each item,
 * submitData posts the body built by adjustSubmissionDataPriorToSend, sending it whole or in
 * segments; a success removes the item and its photo records, and a failure leaves the item queued
 * for a later pass.
 */
package com.lorvaFen.airMobility.client.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityApplication;
import com.lorvaFen.airMobility.client.android.AndroidConfigValues;
import com.lorvaFen.airMobility.client.android.AndroidServerUtils;
import com.lorvaFen.airMobility.client.android.ConnectException;
import com.lorvaFen.airMobility.client.android.storage.IdStore;
import com.lorvaFen.airMobility.client.android.storage.OutboxItem;
import com.lorvaFen.airMobility.client.android.storage.OutboxStatusStore;
import com.lorvaFen.airMobility.client.android.storage.OutboxStore;
import com.lorvaFen.airMobility.client.android.storage.PhotoStore;
import com.lorvaFen.airMobility.client.android.utils.ErrorUtils;
import com.lorvaFen.airMobility.client.android.utils.Timer;
import com.lorvaFen.airMobility.client.utils.StringUtils;
import com.lorvaFen.airMobility.client.xml.Document;
import com.lorvaFen.airMobility.client.xml.Node;
import com.lorvaFen.airMobility.client.xml.NodeList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import org.acra.ACRA;

public class OutboxService extends Service
{
    /**
     * The single recurring timer driving automatic passes; startTimer replaces it, stopTimer
     * terminates it and sets it to null.
     */
    private Timer m_timer;

    /**
     * No "manual" extra is set, so onStart takes the timer path; calling this again while running
     * replaces the timer rather than adding a second one.
     */
    public static void startOutboxService (Context appContext)
    {
        Log.d("XXX", "Starting outbox service");
        Intent service = new Intent(appContext, OutboxService.class);
        appContext.startService(service);
    }

    /**
     * The "manual" extra makes onStart run one pass on its own thread; that pass ignores the
     * manualSubmissions setting.
     */
    public static void processManually (Context appContext)
    {
        Intent service = new Intent(appContext, OutboxService.class);
        service.putExtra("manual", true);
        appContext.startService(service);
    }

    /**
     * Returning null means clients can start this service but cannot bind to it.
     */
    @Override
    public IBinder onBind (Intent intent)
    {
        return null;
    }

    /**
     * The intent can be null, for example when the system restarts the service; the null check
     * below treats that case as a non-manual start, so the timer is started.
     */
    @Override
    public void onStart (Intent intent, int idNum)
    {
        Log.d("XXX", "onStart");
        super.onStart(intent, idNum);

        boolean bIsManual = false;
        if ((intent != null) && intent.getBooleanExtra("manual", false)) {
            bIsManual = true;
        }
        if (bIsManual) {
            // A final copy is needed because the anonymous Thread subclass can only capture final
            // locals.
            final boolean fIsManual = bIsManual;
            // Android calls onStart on the main thread, so the network work runs on a separate
            // thread to avoid blocking it.
            Thread myThread = new Thread() {
                public void run () {
                    processOutbox(fIsManual);
                }
            };
            myThread.start();
        } else {
            startTimer();
        }
    }

    /**
     * Any existing timer is terminated first, so repeated automatic starts leave one timer
     * running, not several.
     */
    public synchronized void startTimer ()
    {
        if (m_timer != null) {
            m_timer.terminate(); // stop and kill any existing timer.
        }

        // Each tick calls processOutbox(false), so ticks still honour the manualSubmissions
        // setting.
        m_timer = new Timer(Timer.SECOND_UNIT, 30) {
            protected void doProcess ()
            {
                processOutbox(false);
            }
        };

        m_timer.start();
    }

    /**
     * onDestroy calls this; setting the field to null means a later startTimer has no old timer to
     * terminate.
     */
    public void stopTimer ()
    {
        if (m_timer != null) {
            m_timer.terminate(); // stop and kill any existing timer.
        }
        m_timer = null;
    }

    /**
     * Synchronized on the service, so a timer tick and a manual thread cannot run passes at the
     * same time and post the same item twice in parallel.
     */
    private synchronized void processOutbox (boolean fIsManual)
    {
        Log.d("XXX", "processOutbox");

        IdStore idStore = new IdStore(this);
        String sId = idStore.getId();

        // Calling stopSelf ends the service, and its onDestroy stops the timer, so no further
        // automatic passes happen until the service is started again.
        if (StringUtils.isEmpty(sId)) {
            // do not process the outbox if not logged in.
            this.stopSelf();
        } else {
            OutboxStore outboxStore = new OutboxStore(this);
            if (outboxStore.size() == 0) {
                this.stopSelf();
            } else {
                // Ignore manual submissions control if the submission
                // is a manual one.
                AndroidConfigValues configValues = new AndroidConfigValues();
                // The values are loaded afresh on every pass and passed to submitData, which reads
                // maxSubmissionBytes from them and merges server-sent values into them.
                configValues.init(this);
                if (!fIsManual) {
                    // Only a value equal to "true" (ignoring case and surrounding whitespace)
                    // blocks automatic passes; null or any other text lets the pass proceed.
                    String sManualSubmissions = configValues.getValue("manualSubmissions");
                    if ((sManualSubmissions != null) &&
                        sManualSubmissions.trim().equalsIgnoreCase("true"))
                    {
                        // do not process the outbox if manual submissions are turned on.
                        this.stopSelf();
                        return;
                    }
                }

                // The id list is read once, before the loop, so each queued item is tried once per
                // pass; the try/catch sits inside the loop, so one failing item does not stop the
                // rest.
                List<Integer> itemIdVec = outboxStore.getItemIdList();
                int iItemId;
                if ((itemIdVec != null) && !itemIdVec.isEmpty()) {
                    for (int iItem = 0; iItem < itemIdVec.size(); iItem++) {
                        iItemId = itemIdVec.get(iItem);
                        OutboxItem item = outboxStore.getItem(iItemId);

                        String sStatus;
                        try {
                            // This returns only after every segment of the item has been accepted
                            // with a valid ProcessingResult; any failure throws and skips the
                            // removals below.
                            String sServerSubmissionResult = submitData(item.getUrl(),
                                                                        item.getSubmissionXml(),
                                                                        item.getStartTime(),
                                                                        item.getEndTime(),
                                                                        sId,
                                                                        configValues);

                            // Successfully submitted. Delete from queue and also delete photo records.
                            sStatus = "Outbox message submitted to server successfully.";

                            PhotoStore photoStore = new PhotoStore(this);
                            outboxStore.removeItem(Integer.parseInt(item.getItemId()));
                            photoStore.removePhotosForOutboxItemId(Integer.parseInt(item.getItemId()));

                            // Send results to the UI.
                            Intent intent = new Intent("com.lorvaFen.airMobility.OUTBOX_UPDATED");
                            // One broadcast is sent for each item that was submitted successfully.
                            this.sendBroadcast(intent);

                        } catch (Throwable t) {
                            // Catching Throwable also catches runtime exceptions and errors, such
                            // as a bad number in the stored data, so they fail only this item.
                            Log.e("OutboxService", "Error processing outbox record.", t);
                            Log.e("URL", item.getUrl());
                            Log.e("XML", item.getSubmissionXml());

                            // NOT marked as outright failure since it is possible the
                            // server may disappear temporarily. Do NOT remove these
                            // items from the queue. Note this can result in duplicate
                            // submissions being sent to the server.
                            sStatus = ErrorUtils.getErrorDisplay(t);
                        }

                        // set status of latest transmission
                        OutboxStatusStore statusStore = new OutboxStatusStore(this);
                        // The status is written after every item, success or failure, so at the
                        // end of a pass it describes the last item tried.
                        statusStore.updateStatus(sStatus);
                    }
                }

                // If failed items remain, the service keeps running and the timer retries them on
                // a later tick.
                if (outboxStore.size() == 0) {
                    // Stop the outbox processing if there are no outbox items left...
                    this.stopSelf();
                }
            }
        }
    }

    /**
     * Submit data to the server.
     * @param sUrl
     * @param sSubmissionXml
     * @param iStartTime
     * @param iEndTime
     * @param sId
     * @throws Exception
     */
    public String submitData (String sUrl,
                              String sSubmissionXml,
                              long iStartTime,
                              long iEndTime,
                              String sId,
                              AndroidConfigValues configValues) throws Exception
    {
        // Returns the trimmed Message text from the last response's ProcessingResult. If the built
        // body has zero bytes, the loop below never runs and the empty string is returned without
        // posting anything.
        String sMessageString = "";

        Log.d("submitData", sSubmissionXml);

        // Connect to base URL to test if we have a viable connection.
        String sBaseUrl = sUrl.substring(0, sUrl.indexOf('?'));
        // The base URL is everything before the first '?', so for "path?form=5" it is "path"; if
        // sUrl has no '?', substring(0, -1) throws and the item stays queued.
        if (!AndroidServerUtils.testConnectionToServer(sBaseUrl)) {
            // Cannot successfully connect to the server. Fail and keep in outbox.
            throw new Exception("Unable to reach server.");
        }

        // Stays true for an unsegmented send; it is recomputed only for each segment of a
        // segmented send.
        boolean fIsComplete = true;

        // Adjust the URL and submission XML as necessary to include required information.
        SendObject sendObject = adjustSubmissionDataPriorToSend(sUrl,
                                                         sSubmissionXml,
                                                         iStartTime,
                                                         iEndTime);

        // Total bytes across all parts; photo parts count the stored length of their base64 files.
        int iTotalSize = sendObject.size();
        boolean fIsSegmented;
        int iMaxSize = -1;
        int iSegmentNum = 1;
        long iSubmissionId = -1;
        String sUrlThisTransmission;
        int iCurrentStartPos = 0;

        // An empty or missing value leaves the limit at -1, which disables segmenting; a
        // non-numeric value throws NumberFormatException and fails the item. Example: 250000 total
        // bytes with a limit of 100000 gives three segments of 100000, 100000 and 50000.
        String sMaxSubmissionBytes = configValues.getValue("maxSubmissionBytes");
        if (!StringUtils.isEmpty(sMaxSubmissionBytes)) {
            iMaxSize = Integer.parseInt(sMaxSubmissionBytes);
        }
        if ((iMaxSize > 0) && (iTotalSize > iMaxSize)) {
            fIsSegmented = true;
        } else {
            fIsSegmented = false;
        }

        // Each segment's parameters are added to this unchanged URL, so parameters from earlier
        // segments do not pile up.
        String sOriginalUrl = sUrl;
        // Collects key/value pairs from every segment's response; the whole list is handed to
        // updateConfigValues each time.
        Vector configList = new Vector();

        // One pass per segment (only one when unsegmented); the position advances only after a
        // valid ProcessingResult, and any exception leaves the method, so no later segment is
        // sent.
        while (iCurrentStartPos < iTotalSize) {
            int iBytesThisTransmission = iTotalSize - iCurrentStartPos;

            if (fIsSegmented && (iBytesThisTransmission > iMaxSize)) {
                iBytesThisTransmission = iMaxSize;
            }

            sUrlThisTransmission = sOriginalUrl;

            if (fIsSegmented) {
                // With the 250000/100000 example: segment 1 has no submissionId and
                // isComplete=false; segment 2 carries the submissionId from response 1; segment 3
                // gets isComplete=true because 200000 + 50000 equals the total.
                sUrlThisTransmission = StringUtils.addURLParameter(sUrlThisTransmission, "segmentNum", Integer.toString(iSegmentNum));
                if (iSubmissionId > 0) {
                    sUrlThisTransmission = StringUtils.addURLParameter(sUrlThisTransmission, "submissionId", Long.toString(iSubmissionId));
                }
                fIsComplete = (iBytesThisTransmission + iCurrentStartPos) == iTotalSize;
                sUrlThisTransmission = StringUtils.addURLParameter(sUrlThisTransmission, "isComplete", fIsComplete ? "true" : "false");
            }

            // Stores the URL in the ACRA error reporter so a later crash report shows which
            // request was last attempted.
            ACRA.getErrorReporter().putCustomData("lastSubmitUrl", sUrlThisTransmission);

            StringBuffer sbResponse = new StringBuffer();
            HttpURLConnection urlConn = null;
            BufferedReader br = null;
            try {
                URL url = new URL(sUrlThisTransmission);
                urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setDoOutput(true);
                urlConn.setUseCaches(false);
                urlConn.setRequestMethod("POST");
                // Timeouts are in milliseconds.
                urlConn.setConnectTimeout(20000); // 20 seconds
                urlConn.setReadTimeout(60000); // 60 seconds
                urlConn.setRequestProperty("Content-Type", "text/xml");
                // Must match exactly the bytes written below: the segment size, or the whole size
                // when unsegmented.
                urlConn.setRequestProperty("Content-Length", Integer.toString(iBytesThisTransmission));
                OutputStream os = urlConn.getOutputStream();
                BufferedOutputStream bos = new BufferedOutputStream(os, 8192);

                if (fIsSegmented) {
                    // writeToStream continues from the SendObject's own send position, which
                    // advances by the bytes it writes, so it stays in step with iCurrentStartPos
                    // only when segments are written in order.
                    sendObject.writeToStream(bos, iBytesThisTransmission);
                } else {
                    sendObject.writeAllToStream(bos);
                }

                bos.flush();
                // The body must be complete and the output closed before getResponseCode, which
                // reads the server's reply.
                bos.close();

                // A non-200 status is turned into a ConnectException; the catch below records it
                // in the error reporter and rethrows it.
                int iResponseCode = urlConn.getResponseCode();
                if (iResponseCode != HttpURLConnection.HTTP_OK) {
                    throw new ConnectException("HTTP Response Code: " +
                        Integer.toString(iResponseCode));
                }
                // read response
                InputStream is = urlConn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                br = new BufferedReader(isr);
                String sLine;
                // Lines are joined with "\n", so the response's original line endings are not
                // kept.
                while((sLine = br.readLine()) != null) {
                    sbResponse.append(sLine);
                    sbResponse.append("\n");
                }
            } catch (Exception e) {
                // pass along the exception
                ACRA.getErrorReporter().putCustomData("lastConnectionError", Log.getStackTraceString(e));
                // The finally block closes the reader and disconnects on both success and failure.
                throw e;
            } finally {
                if (br != null) br.close();
                if (urlConn != null) urlConn.disconnect();
            }

            String sResponse = sbResponse.toString();
            Log.d("submitData", sResponse);

            // An empty body counts as a failure, so the item stays queued.
            if (sResponse.length() == 0) {
                throw new ConnectException("Zero-length response from server.");
            }

            // parse the response
            try {
                // Any IllegalArgumentException raised in this block is rethrown as a generic
                // "Invalid server response." exception; other exceptions pass through unchanged.
                Document document = new Document();
                document.initialize(sResponse);

                // check for an error message with the server.
                NodeList nodeList = document.getNodeList("/AirMobilityServerMessage/ProcessingError/errorMessage");
                // A ProcessingError stops the send only when its errorMessage has non-empty text;
                // an empty errorMessage falls through to the result check.
                if (nodeList.size() > 0) {
                    // We had an error!
                    Node node = nodeList.getNode(0);
                    if ((node != null) && !StringUtils.isEmpty(node.getCData())) {
                        throw new Exception("Processing error: " + node.getCData().trim());
                    }
                }

                // if no error, check for the processing result...
                nodeList = document.getNodeList("/AirMobilityServerMessage/ProcessingResult");
                if (nodeList.size() > 0) {
                    Node node = nodeList.getNode(0);
                    if ((node != null)) {
                        // The message element is accepted with either a capitalised or a
                        // lower-case name.
                        Node messageNode = node.getFirstChildNode("Message");
                        if (messageNode == null) {
                            messageNode = node.getFirstChildNode("message");
                        }
                        if ((messageNode != null) && !StringUtils.isEmpty(messageNode.getCData())) {
                            sMessageString = messageNode.getCData().trim();
                        } else {
                            // not a valid server response!
                            throw new Exception("Invalid server response. No processing result.");
                        }

                        if (fIsSegmented && !fIsComplete) {
                            // Non-final segment responses must carry a numeric submissionId
                            // attribute; a missing or bad value makes parseLong throw
                            // NumberFormatException, which is an IllegalArgumentException and so
                            // becomes "Invalid server response."
                            iSubmissionId = Long.parseLong(node.getAttribute("submissionId"));
                            iSegmentNum++;
                        }

                        // The only place the position advances, so a segment counts as sent only
                        // after its response has been validated.
                        iCurrentStartPos += iBytesThisTransmission;

                        // extract configuration values and save back to the local config values.
                        nodeList = document.getNodeList("/AirMobilityServerMessage/ConfigurationValues/ConfigurationValue");
                        for (int iNode = 0; iNode < nodeList.size(); iNode++) {
                            node = nodeList.getNode(iNode);
                            String sKey = node.getAttribute("key");
                            String sValue = node.getAttribute("value");
                            // Pairs with an empty key or an empty value are skipped.
                            if (!StringUtils.isEmpty(sKey) && !StringUtils.isEmpty(sValue)) {
                                String[] saConfig = new String[2];
                                saConfig[0] = sKey;
                                saConfig[1] = sValue;
                                if (!configList.contains(saConfig)) {
                                    configList.addElement(saConfig);
                                }
                            }
                        }

                        // Runs after every accepted segment, not only the last one.
                        if (!configList.isEmpty()) {
                            // Cheat a bit with my use of the vector for config values to set.
                            AndroidAirMobilityApplication.updateConfigValues(configList, configValues, this);
                        }
                    } else {
                        // not a valid server response!
                        throw new Exception("Invalid server response. No processing result.");
                    }
                } else {
                    // not a valid server response!
                    throw new Exception("Invalid server response. No processing result.");
                }
            } catch (IllegalArgumentException ia) {
                // not a valid server response!
                throw new Exception("Invalid server response.");
            }
        }

        return sMessageString;
    }

    /**
     * Adjust the submission data as necessary prior to send.
     * @param sUrl
     * @param sSubmissionXml
     * @param iStartTime
     * @param iEndTime
     * @return
     * @throws Exception
     */
    public SendObject adjustSubmissionDataPriorToSend (String sUrl,
                                                                            String sSubmissionXml,
                                                                            long iStartTime,
                                                                            long iEndTime) throws Exception
    {
        // Builds the body as an ordered list of parts: the XML text between photo nodes as string
        // parts, and each photo node replaced by an opening Photo tag, the photo's base64 file and
        // a closing tag. The file contents are read only when the body is written.
        SendObject sendObject = new SendObject(this);

        // Parse the submission XML.
        Document document;
        try {
            document = new Document();
            // A parse failure is reported with the parser's error text and fails the item before
            // anything is sent.
            document.initialize(sSubmissionXml);
        } catch (Throwable t) {
            throw new Exception("Error parsing submission XML:\n" + ErrorUtils.getErrorDisplay(t));
        }

        // Get the photos. We handle converting the photos and modifying the
        // XML when constructing the XML into a byte array below.

        String[] saPhotoInfo;
        Vector<String[]> convertedPhotoVector = new Vector<String[]>();

        // Two locations are searched: Photo directly under DataSubmission, and Photo inside
        // Field/Value. Photo nodes anywhere else are sent unchanged.
        NodeList photoNodeList = document.getNodeList("/AirMobilityClientMessage/DataSubmission/Photo");
        if ((photoNodeList != null) && (photoNodeList.size() > 0)) {
            Node node;
            for (int iPhoto = 0; iPhoto < photoNodeList.size(); iPhoto++) {
                node = photoNodeList.getNode(iPhoto);
                // This can re-encode a photo file and update the photo store as a side effect,
                // before any byte is sent.
                addConvertedPhoto(node, convertedPhotoVector);
            }
        }

        photoNodeList = document.getNodeList("/AirMobilityClientMessage/DataSubmission/Field/Value/Photo");
        if ((photoNodeList != null) && (photoNodeList.size() > 0)) {
            Node node;
            for (int iPhoto = 0; iPhoto < photoNodeList.size(); iPhoto++) {
                node = photoNodeList.getNode(iPhoto);
                addConvertedPhoto(node, convertedPhotoVector);
            }
        }

        // The two node lists are joined, so they must be sorted; the splice loop needs ascending
        // start positions, because substring(iLastEndPos, iStartPos) throws if a start comes
        // before the previous end.
        if (!convertedPhotoVector.isEmpty()) {
            // sort the vector by start position.
            if (convertedPhotoVector.size() > 1) {
                Vector<String[]> newVector = new Vector<String[]>();

                // Repeatedly moves the element with the lowest start position to newVector; the
                // strict comparison keeps the earlier element when two start positions are equal.
                while (!convertedPhotoVector.isEmpty()) {
                    int iLowestStartPos = -1;
                    int iElementPos = -1;
                    for (int i=0; i < convertedPhotoVector.size(); i++) {
                        int iStartPos = Integer.parseInt(convertedPhotoVector.get(i)[1]);
                        if ((iLowestStartPos == -1) || (iStartPos < iLowestStartPos)) {
                            iLowestStartPos = iStartPos;
                            iElementPos = i;
                        }
                    }
                    newVector.add(convertedPhotoVector.get(iElementPos));
                    convertedPhotoVector.remove(iElementPos);
                }

                convertedPhotoVector = newVector;
            }

            // We now have converted photos. Need to construct the XML with
            // the photos inline.

            String sCurrentSubstring;
            int iLastEndPos = 0;
            for (int i=0; i < convertedPhotoVector.size(); i++) {
                saPhotoInfo = convertedPhotoVector.get(i);

                // The positions are character offsets into sSubmissionXml taken from the parsed
                // nodes; the end position is treated as inclusive. Example: a node at 100..150
                // sends the text 0..99, then the replacement, then resumes at 151.
                int iStartPos = Integer.parseInt(saPhotoInfo[1]);
                int iEndPos = Integer.parseInt(saPhotoInfo[2]);

                // add the part of the original XML up to the beginning of the photo node.
                sCurrentSubstring = sSubmissionXml.substring(iLastEndPos, iStartPos);
                sendObject.addString(sCurrentSubstring);

                // The replacement keeps only the order attribute; recordId and the node's original
                // content are not sent.
                sCurrentSubstring = "<Photo order=\"" + saPhotoInfo[3] + "\">";
                sendObject.addString(sCurrentSubstring);
                String[] saFileInfo = new String[2];
                saFileInfo[0] = saPhotoInfo[4]; // fileName
                saFileInfo[1] = saPhotoInfo[5]; // length
                // The file part holds only the name and length; SendItem reads the bytes from the
                // file when the body is written.
                sendObject.addFile(saFileInfo);
                sCurrentSubstring = "</Photo>";
                sendObject.addString(sCurrentSubstring);

                // Moves past the inclusive end position, so the closing character of the node is
                // not sent again.
                iLastEndPos = iEndPos + 1; // move past the end of the photo node
            }

            // add the last part of the XML
            sCurrentSubstring = sSubmissionXml.substring(iLastEndPos);
            sendObject.addString(sCurrentSubstring);
        } else {
            // With no photos, the whole XML is sent as a single string part.
            sendObject.addString(sSubmissionXml);
        }

        // Build the DataSubmission tag with submissionTimeOffset and startTimeOffset.
        // The result is not added to the send object.
        final String sMarker = "<DataSubmission";
        int iPos = sSubmissionXml.indexOf(sMarker);
        if (iPos >= 0) {
            StringBuffer sbChangedXml;

            long iCurrentTime = System.currentTimeMillis();
            iPos = iPos + sMarker.length();
            sbChangedXml = new StringBuffer(sSubmissionXml.substring(0, iPos));
            sbChangedXml.append(" submissionTimeOffset=\"");
            sbChangedXml.append(Long.toString(iCurrentTime - iEndTime));
            sbChangedXml.append("\" startTimeOffset=\"");
            sbChangedXml.append(Long.toString(iCurrentTime - iStartTime));
            sbChangedXml.append(sSubmissionXml.substring(iPos));
            String sAdjustedXml = sbChangedXml.toString();
        }

        return sendObject;
    }

    /**
     * Adds a six-element array for one photo node: recordId, start position, end position, trimmed
     * order, file name and byte length. It throws if the record, its file name or its file is
     * missing, which fails the whole item.
     */
    private void addConvertedPhoto (Node photoNode,
                                    List convertedPhotoList) throws Exception
    {
        byte[] data;
        String[] saPhotoInfo = new String[6];
        String sFileName;
        // recordId must parse as an integer for the lookup below, and order must be present
        // because it is trimmed later.
        String sRecordId = photoNode.getAttribute("recordId");
        String sOrder = photoNode.getAttribute("order");

        saPhotoInfo = new String[6];
        saPhotoInfo[0] = sRecordId;
        saPhotoInfo[1] = Integer.toString(photoNode.getNodeStartPos());
        saPhotoInfo[2] = Integer.toString(photoNode.getNodeEndPos());

        // Get photo record based on record Id.
        PhotoStore photoStore = new PhotoStore(this);
        Object[] oaPhoto = photoStore.getPhoto(Integer.parseInt(sRecordId));
        if ((oaPhoto != null) && (oaPhoto[0] != null)) {
            sFileName = (String) oaPhoto[0];
            if (StringUtils.isEmpty(sFileName)) {
                throw new Exception("Photo record not found for photo_id: " + sRecordId);
            }

            int iLength;

            // The "_b64" suffix marks a file that has already been encoded, so a retry after a
            // failed send reuses it instead of encoding again.
            if (!sFileName.endsWith("_b64")) {
                String sNewFileName = sFileName + "_b64";
                // convert the file record to base64 and save to a new file record.
                File photoFile = getFileStreamPath(sFileName);
                if (photoFile.exists()) {
                    // The whole photo is read into memory; Base64 flag 0 is DEFAULT, which inserts
                    // line breaks, and the recorded length is that of the encoded bytes.
                    data = new byte[(int) photoFile.length()];
                    FileInputStream fis = openFileInput(sFileName);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    bis.read(data);

                    // Convert to base 64
                    data = Base64.encode(data, 0);
                    bis.close();
                    bis = null;

                    // store new file
                    iLength = data.length;
                    // The encoded file is written before the original is deleted and the store is
                    // updated, so a failure while writing leaves the original file and record in
                    // place.
                    FileOutputStream fos = openFileOutput(sNewFileName, Context.MODE_PRIVATE);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    bos.write(data);
                    bos.flush();
                    bos.close();
                    data = null;

                    // remove the original (unconverted) photo. NOTE: it would be ideal
                    // to remove the photo *after* the submission has been completed successfully
                    // but doing it here is a lot easier.
                    photoFile.delete();

                    sFileName = sNewFileName;
                    // Update the photo store to point to the new file name.
                    photoStore.updateFileName(Integer.parseInt(sRecordId), sNewFileName);
                } else {
                    throw new Exception("Photo file not found: " + sFileName);
                }
            } else {
                // Already encoded: only the file's length is needed, and it is read from the file
                // itself.
                File photoFile = getFileStreamPath(sFileName);
                if (photoFile.exists()) {
                    iLength = (int) photoFile.length();
                } else {
                    throw new Exception("Photo file not found: " + sFileName);
                }
            }

            saPhotoInfo[3] = sOrder.trim();
            saPhotoInfo[4] = sFileName;
            saPhotoInfo[5] = Integer.toString(iLength);
            convertedPhotoList.add(saPhotoInfo);
        } else {
            throw new Exception("Photo record not found for photo_id: " + sRecordId);
        }
    }

    /**
     * Stops the timer so no automatic passes run after the service is destroyed.
     */
    @Override
    public void onDestroy ()
    {
        stopTimer();
        super.onDestroy();
    }
}
