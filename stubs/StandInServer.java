/*
 * A stand-in for the AIRmobility form server, which can't be had here. It answers the client's requests
 * from the files in its folder and from what it has received, in the formats the client reads:
 *   java stubs/StandInServer.java [port] [folder]      (defaults: 8085 and stubs/data; bound to 127.0.0.1)
 * Every request is dispatched on its "command" query parameter, whatever the path:
 *   testConnection                                    SuccessfulConnection
 *   getAuthorizedFormSummary / getAuthorizedAppSummary  folder/forms/*.xml and folder/settings.properties
 *   getIndividualForm / getIndividualApplication      one form definition
 *   submitFormData / submitData                       a record, possibly in segments; kept under folder/received/,
 *                                                     acknowledged with the settings as ConfigurationValues
 *   submitGpsData                                     GPS fixes; kept under folder/received/
 *   reloadForm                                        the bare form named by applicationId, with the sent values
 *   recordInfo                                        plain text about the records holding the key value
 *   <customQueryCommand of the settings>              a /Display document listing the records received
 * "${server}" in a form definition is served as this server's own address (http://host:port).
 */
package com.lorvaFen.airMobility.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandInServer implements HttpHandler {
    private static final String XML_PROLOG = "<?xml version=\"1.0\"?>";

    private File m_folder;
    private File m_receivedFolder;
    /** The records received, oldest first. */
    private Vector<Record> m_records = new Vector<Record>();
    /** Segments of unfinished submissions, by submissionId. */
    private Hashtable<String, ByteArrayOutputStream> m_segments = new Hashtable<String, ByteArrayOutputStream>();
    private int m_iNextSubmissionId = 5001;
    /** Every GPS fix received, as XML. */
    private Vector<String> m_fixes = new Vector<String>();

    /** One record received. */
    private static class Record {
        int m_iNumber;
        String m_sFormId;
        String m_sTime;
        /** Field key (templateId_id) to the text of its Value. */
        Hashtable<String, String> m_values = new Hashtable<String, String>();
    }

    public static void main(String[] args) throws Exception {
        int iPort = (args.length > 0) ? Integer.parseInt(args[0]) : 8085;
        File folder = new File((args.length > 1) ? args[1] : "stubs/data");
        HttpServer server = start(iPort, folder);
        System.out.println("Stand-in AIRmobility server at http://127.0.0.1:" + server.getAddress().getPort()
            + "/ serving " + folder.getAbsolutePath());
    }

    /**
     * Starts a server on 127.0.0.1 (port 0 takes a free port) that answers from the given folder.
     * Stop it with server.stop(0).
     */
    public static HttpServer start(int iPort, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), iPort), 0);
        server.createContext("/", new StandInServer(folder));
        server.start();
        return server;
    }

    private StandInServer(File folder) {
        m_folder = folder;
        m_receivedFolder = new File(folder, "received");
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        int iStatus = 200;
        String sContentType = "text/xml; charset=UTF-8";
        String sReply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> params = getParameters(exchange.getRequestURI().getRawQuery());
            String sHost = exchange.getRequestHeaders().getFirst("Host");
            if (sHost == null) {
                sHost = "127.0.0.1:" + exchange.getLocalAddress().getPort();
            }
            String sServer = "http://" + sHost;
            String sCommand = params.get("command");
            if (sCommand == null) {
                sCommand = "";
            }
            String sCustomQueryCommand = getSettings().getProperty("customQueryCommand", "").trim();

            if (sCommand.equals("testConnection")) {
                sReply = message("<SuccessfulConnection/>");
            } else if (sCommand.equals("getAuthorizedFormSummary") || sCommand.equals("getAuthorizedAppSummary")) {
                sReply = getSummary(params, sServer, sCommand.equals("getAuthorizedAppSummary"));
            } else if (sCommand.equals("getIndividualForm") || sCommand.equals("getIndividualApplication")) {
                sReply = getIndividualForm(params, sServer, sCommand.equals("getIndividualApplication"));
            } else if (sCommand.equals("submitFormData") || sCommand.equals("submitData")) {
                sReply = submitData(params, body, sServer);
            } else if (sCommand.equals("submitGpsData")) {
                sReply = submitGpsData(body);
            } else if (sCommand.equals("reloadForm")) {
                Element form = findForm(loadForms(sServer), params.get("applicationId"));
                if (form == null) {
                    iStatus = 404;
                    sContentType = "text/plain; charset=UTF-8";
                    sReply = "Unknown form: " + params.get("applicationId");
                } else {
                    sReply = XML_PROLOG + toXml(applyValues(form, params));
                }
            } else if (sCommand.equals("recordInfo")) {
                sContentType = "text/plain; charset=UTF-8";
                sReply = getRecordInfo(params, sServer);
            } else if (sCommand.length() > 0 && sCommand.equals(sCustomQueryCommand)) {
                sReply = getRecordDisplay(sServer);
            } else {
                sReply = error("ErrorMessage", "Unknown command: " + sCommand);
            }
        } catch (Exception e) {
            iStatus = 500;
            sContentType = "text/plain; charset=UTF-8";
            sReply = e.toString();
        }

        byte[] reply = sReply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", sContentType);
        exchange.sendResponseHeaders(iStatus, reply.length);
        OutputStream os = exchange.getResponseBody();
        os.write(reply);
        os.close();
    }

    /** The summary: every form in folder/forms and the settings as ConfigurationValues. */
    private String getSummary(Map<String, String> params, String sServer, boolean isApiVersion1) throws Exception {
        // The client's own rule for an ID: ten digits, the first not 0.
        String sDeviceId = params.get("deviceId");
        if (sDeviceId == null || !sDeviceId.matches("[1-9][0-9]{9}")) {
            return error("ErrorMessage", "Unknown device: a 10-digit deviceId is required.");
        }
        String sListName = isApiVersion1 ? "Applications" : "Forms";
        String sEntryName = isApiVersion1 ? "Application" : "Form";
        StringBuilder sb = new StringBuilder();
        sb.append("\n\t<").append(sListName).append(">");
        Vector<Element> forms = loadForms(sServer);
        for (int iForm = 0; iForm < forms.size(); iForm++) {
            Element form = forms.elementAt(iForm);
            sb.append("\n\t\t<").append(sEntryName).append(" id=\"").append(escape(form.getAttribute("id"))).append("\"/>");
        }
        sb.append("\n\t</").append(sListName).append(">");
        return message(sb.toString() + getConfigurationValues());
    }

    /** The settings as ConfigurationValues, for the summary and the acknowledgement of a record. */
    private String getConfigurationValues() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\t<ConfigurationValues>");
        // Empty values are left out: the client drops them.
        Properties settings = getSettings();
        for (Iterator<String> it = new TreeSet<String>(settings.stringPropertyNames()).iterator(); it.hasNext();) {
            String sKey = it.next();
            String sValue = settings.getProperty(sKey).trim();
            if (sValue.length() > 0) {
                sb.append("\n\t\t<ConfigurationValue key=\"").append(escape(sKey))
                    .append("\" value=\"").append(escape(sValue)).append("\"/>");
            }
        }
        sb.append("\n\t</ConfigurationValues>\n");
        return sb.toString();
    }

    /** One form definition, wrapped as the client reads it. */
    private String getIndividualForm(Map<String, String> params, String sServer, boolean isApiVersion1) throws Exception {
        String sFormId = params.get(isApiVersion1 ? "applicationId" : "formId");
        Element form = findForm(loadForms(sServer), sFormId);
        if (form == null) {
            return error("ErrorMessage", "Unknown form: " + sFormId);
        }
        if (isApiVersion1) {
            form = toApiVersion1(form);
        }
        return message("\n" + toXml(form) + "\n");
    }

    /** A record, or one segment of it: segments are joined by submissionId until isComplete=true. */
    private String submitData(Map<String, String> params, byte[] body, String sServer) throws Exception {
        String sSegmentNum = params.get("segmentNum");
        if (sSegmentNum == null) {
            return keepRecord(body, sServer);
        }
        String sSubmissionId = params.get("submissionId");
        ByteArrayOutputStream buffer;
        if (sSubmissionId == null) {
            sSubmissionId = Integer.toString(m_iNextSubmissionId++);
            buffer = new ByteArrayOutputStream();
            m_segments.put(sSubmissionId, buffer);
        } else {
            buffer = m_segments.get(sSubmissionId);
            if (buffer == null) {
                return error("errorMessage", "Unknown submissionId: " + sSubmissionId);
            }
        }
        buffer.write(body);
        if (!"true".equals(params.get("isComplete"))) {
            return message("<ProcessingResult submissionId=\"" + sSubmissionId + "\"><Message>Segment "
                + escape(sSegmentNum) + " received.</Message></ProcessingResult>");
        }
        m_segments.remove(sSubmissionId);
        return keepRecord(buffer.toByteArray(), sServer);
    }

    /** Reads a whole record, decodes its inlined photos, and keeps it in memory and under folder/received. */
    private String keepRecord(byte[] data, String sServer) throws Exception {
        Element root;
        try {
            root = parse(new String(data, StandardCharsets.UTF_8)).getDocumentElement();
        } catch (Exception e) {
            return error("errorMessage", "Not a record: " + e.getMessage());
        }
        Element submission = root.getTagName().equals("AirMobilityClientMessage") ? getChild(root, "DataSubmission") : null;
        if (submission == null) {
            return error("errorMessage", "Not a record: no /AirMobilityClientMessage/DataSubmission.");
        }
        Record record = new Record();
        record.m_iNumber = m_records.size() + 1;
        record.m_sFormId = submission.hasAttribute("formId") ? submission.getAttribute("formId") : submission.getAttribute("applicationId");
        record.m_sTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        String sFileName = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-record-" + record.m_iNumber;
        m_receivedFolder.mkdirs();

        // Each photo arrives as base64 with line breaks: it is kept as a .jpg and the record names the file.
        NodeList photos = submission.getElementsByTagName("Photo");
        for (int iPhoto = 0; iPhoto < photos.getLength(); iPhoto++) {
            Element photo = (Element) photos.item(iPhoto);
            String sBase64 = photo.getTextContent().replaceAll("\\s", "");
            if (sBase64.length() > 0) {
                byte[] jpeg;
                try {
                    jpeg = Base64.getDecoder().decode(sBase64);
                } catch (IllegalArgumentException e) {
                    return error("errorMessage", "Bad photo data: " + e.getMessage());
                }
                File photoFile = new File(m_receivedFolder, sFileName + "-photo-" + (iPhoto + 1) + ".jpg");
                Files.write(photoFile.toPath(), jpeg);
                photo.setTextContent("");
                photo.setAttribute("file", photoFile.getName());
            }
        }

        NodeList fields = submission.getElementsByTagName("Field");
        for (int iField = 0; iField < fields.getLength(); iField++) {
            Element field = (Element) fields.item(iField);
            Element value = getChild(field, "Value");
            record.m_values.put(field.getAttribute("templateId") + "_" + field.getAttribute("id"),
                (value == null) ? "" : value.getTextContent().trim());
        }
        // written under another name first, so that a record file is never seen half written
        File partFile = new File(m_receivedFolder, sFileName + ".part");
        Files.write(partFile.toPath(), (XML_PROLOG + toXml(root)).getBytes(StandardCharsets.UTF_8));
        Files.move(partFile.toPath(), new File(m_receivedFolder, sFileName + ".xml").toPath());
        m_records.addElement(record);
        return message("<ProcessingResult><Message>Record " + record.m_iNumber + " received for "
            + escape(getFormTitle(record.m_sFormId, sServer)) + ".</Message></ProcessingResult>" + getConfigurationValues());
    }

    /** Keeps the fixes of a body whose root holds fix elements (Fix, GpsFix, ...). */
    private String submitGpsData(byte[] body) throws Exception {
        Element root;
        try {
            root = parse(new String(body, StandardCharsets.UTF_8)).getDocumentElement();
        } catch (Exception e) {
            return error("errorMessage", "Not GPS data: " + e.getMessage());
        }
        int iCount = 0;
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().toLowerCase().endsWith("fix")) {
                m_fixes.addElement(toXml(child));
                iCount++;
            }
        }
        if (iCount == 0) {
            return error("errorMessage", "Not GPS data: no fix elements under <" + root.getTagName() + ">.");
        }
        m_receivedFolder.mkdirs();
        String sFileName = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-gps-" + m_fixes.size() + ".xml";
        Files.write(new File(m_receivedFolder, sFileName).toPath(), body);
        return message("<ProcessingResult><Message>" + iCount + " fixes received (" + m_fixes.size()
            + " in all).</Message></ProcessingResult>");
    }

    /** The custom query: one line per record received, with its form and time. */
    private String getRecordDisplay(String sServer) throws Exception {
        StringBuilder sb = new StringBuilder(XML_PROLOG);
        sb.append("\n<Display>");
        if (m_records.isEmpty()) {
            sb.append("\n\t<ErrorMessage>No records received yet.</ErrorMessage>");
        } else {
            sb.append("\n\t<Item type=\"text\" style=\"bold\" alignment=\"center\">Records received: ")
                .append(m_records.size()).append("</Item>");
            sb.append("\n\t<Item type=\"separator\"/>");
            for (int iRecord = 0; iRecord < m_records.size(); iRecord++) {
                Record record = m_records.elementAt(iRecord);
                sb.append("\n\t<Item type=\"text\" indent=\"15\">").append(record.m_iNumber).append(". ")
                    .append(record.m_sTime).append(" ").append(escape(getFormTitle(record.m_sFormId, sServer)))
                    .append("</Item>");
            }
            sb.append("\n\t<Item type=\"verticalSpacer\" size=\"10\"/>");
        }
        sb.append("\n</Display>\n");
        return sb.toString();
    }

    /** A Display field's query: text about the records holding the key (the one parameter besides command). */
    private String getRecordInfo(Map<String, String> params, String sServer) throws Exception {
        String sKey = null;
        for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            if (!entry.getKey().equals("command")) {
                sKey = entry.getValue();
            }
        }
        if (sKey == null || sKey.length() == 0) {
            return "No key given.";
        }
        int iCount = 0;
        Record last = null;
        for (int iRecord = 0; iRecord < m_records.size(); iRecord++) {
            Record record = m_records.elementAt(iRecord);
            if (record.m_values.contains(sKey)) {
                iCount++;
                last = record;
            }
        }
        if (last == null) {
            return sKey + ": no records received.";
        }
        return sKey + ": " + iCount + (iCount == 1 ? " record" : " records") + ", the last on " + last.m_sTime
            + " (" + getFormTitle(last.m_sFormId, sServer) + ").";
    }

    /** Gives each field named by a templateId_id parameter the sent value as its default. */
    private Element applyValues(Element form, Map<String, String> params) {
        Document document = form.getOwnerDocument();
        NodeList fields = form.getElementsByTagName("Field");
        for (int iField = 0; iField < fields.getLength(); iField++) {
            Element field = (Element) fields.item(iField);
            String sValue = params.get(field.getAttribute("templateId") + "_" + field.getAttribute("id"));
            if (sValue != null) {
                Element oldDefault = getChild(field, "Default");
                if (oldDefault != null) {
                    field.removeChild(oldDefault);
                }
                Element newDefault = document.createElement("Default");
                newDefault.setAttribute("type", "specificValue");
                Element value = document.createElement("Value");
                value.setTextContent(sValue);
                newDefault.appendChild(value);
                field.insertBefore(newDefault, field.getFirstChild());
            }
        }
        return form;
    }

    /** API 1 names: Form becomes Application, each Section's Pages become Groups in its place. */
    private static Element toApiVersion1(Element form) {
        Document document = form.getOwnerDocument();
        Element application = (Element) document.renameNode(form, null, "Application");
        NodeList sections = application.getElementsByTagName("Section");
        while (sections.getLength() > 0) {
            Node section = sections.item(0);
            while (section.getFirstChild() != null) {
                Node child = section.getFirstChild();
                if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0) {
                    section.removeChild(child);
                    continue;
                }
                if (child.getNodeName().equals("Page")) {
                    Element group = (Element) document.renameNode(child, null, "Group");
                    if (group.hasAttribute("includedFormId")) {
                        group.setAttribute("includedAppId", group.getAttribute("includedFormId"));
                        group.removeAttribute("includedFormId");
                    }
                    child = group;
                }
                section.getParentNode().insertBefore(child, section);
            }
            section.getParentNode().removeChild(section);
        }
        return application;
    }

    /** The root element of every folder/forms/*.xml, in file name order, with ${server} replaced. */
    private Vector<Element> loadForms(String sServer) throws Exception {
        Vector<Element> forms = new Vector<Element>();
        File[] files = new File(m_folder, "forms").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (int iFile = 0; iFile < files.length; iFile++) {
                if (files[iFile].getName().endsWith(".xml")) {
                    String sXml = new String(Files.readAllBytes(files[iFile].toPath()), StandardCharsets.UTF_8);
                    forms.addElement(parse(sXml.replace("${server}", sServer)).getDocumentElement());
                }
            }
        }
        return forms;
    }

    private static Element findForm(Vector<Element> forms, String sId) {
        for (int iForm = 0; iForm < forms.size(); iForm++) {
            Element form = forms.elementAt(iForm);
            if (form.getAttribute("id").equals(sId)) {
                return form;
            }
        }
        return null;
    }

    private String getFormTitle(String sFormId, String sServer) throws Exception {
        Element form = findForm(loadForms(sServer), sFormId);
        return (form == null) ? "form " + sFormId : form.getAttribute("title");
    }

    private Properties getSettings() throws IOException {
        Properties settings = new Properties();
        File file = new File(m_folder, "settings.properties");
        if (file.exists()) {
            FileInputStream in = new FileInputStream(file);
            settings.load(in);
            in.close();
        }
        return settings;
    }

    /** The query parameters in order, percent-decoded where they are encoded. */
    private static Map<String, String> getParameters(String sQuery) throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (sQuery != null) {
            String[] saPairs = sQuery.split("&");
            for (int iPair = 0; iPair < saPairs.length; iPair++) {
                int iEquals = saPairs[iPair].indexOf('=');
                String sName = (iEquals < 0) ? saPairs[iPair] : saPairs[iPair].substring(0, iEquals);
                String sValue = (iEquals < 0) ? "" : saPairs[iPair].substring(iEquals + 1);
                try {
                    sValue = URLDecoder.decode(sValue, "UTF-8");
                } catch (IllegalArgumentException e) {
                    // A raw value with a stray '%' is kept as it came.
                }
                params.put(URLDecoder.decode(sName, "UTF-8"), sValue);
            }
        }
        return params;
    }

    private static Document parse(String sXml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringComments(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(sXml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Element getChild(Element parent, String sName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(sName)) {
                return (Element) child;
            }
        }
        return null;
    }

    /** Plain XML of a node: elements, attributes and text, nothing else. */
    private static String toXml(Node node) {
        StringBuilder sb = new StringBuilder();
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            sb.append('<').append(node.getNodeName());
            NamedNodeMap attributes = node.getAttributes();
            for (int iAttr = 0; iAttr < attributes.getLength(); iAttr++) {
                Node attribute = attributes.item(iAttr);
                sb.append(' ').append(attribute.getNodeName()).append("=\"").append(escape(attribute.getNodeValue())).append('"');
            }
            if (node.getFirstChild() == null) {
                sb.append("/>");
            } else {
                sb.append('>');
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    sb.append(toXml(child));
                }
                sb.append("</").append(node.getNodeName()).append('>');
            }
        } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            sb.append(escape(node.getNodeValue()));
        }
        return sb.toString();
    }

    private static String escape(String sText) {
        return sText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String message(String sContent) {
        return XML_PROLOG + "\n<AirMobilityServerMessage>" + sContent + "</AirMobilityServerMessage>\n";
    }

    /** ErrorMessage is what the summary reads, errorMessage what the submission reads. */
    private static String error(String sElement, String sText) {
        return message("<ProcessingError><" + sElement + ">" + escape(sText) + "</" + sElement + "></ProcessingError>");
    }
}
