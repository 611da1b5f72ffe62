package com.lorvaFen.airMobility.client.form;

import com.lorvaFen.airMobility.client.AirMobilityApplication;
import com.lorvaFen.airMobility.client.utils.StringUtils;
import com.lorvaFen.airMobility.client.xml.Document;
import com.lorvaFen.airMobility.client.xml.Node;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The index entry of one stored form: what the menu and the form store need without parsing the
 * whole form. The parsed form is kept once it has been built from the XML.
 */
public class AirMobilityFormIndex {
	// Same format as the form store's expiration_date column.
	public final static String EXPIRATION_DATE_FORMAT = "yyyy/MM/dd";

	protected long m_iId;
	protected String m_sTitle;
	protected String m_sLastUpdate;
	protected boolean m_isHidden;
	protected boolean m_isFrontLoaded;
	protected Date m_expirationDate;
	protected String m_sFormXml;
	/**
	 * Null until setForm is called. The constructor only keeps the XML.
	 */
	protected AirMobilityForm m_form;
	protected String m_sCommand;

	public AirMobilityFormIndex() {
	}

	/**
	 * Reads the index values from the attributes of the form definition's root node, e.g.
	 * <Form id="101" title="Site Inspection" lastUpdate="20240101120000" hidden="true"
	 * frontLoaded="true" expirationDate="2024/12/31">. The XML itself is kept for parsing the form
	 * later. Malformed XML, a missing or non-numeric id or an unreadable expiration date throw an
	 * IllegalArgumentException.
	 */
	public AirMobilityFormIndex(String sFormXml, AirMobilityApplication application) {
		Node formNode;
		try {
			Document document = new Document();
			document.initialize(sFormXml);
			formNode = document.getRootNode();
		} catch (Exception e) {
			// Parse errors of any type become an IllegalArgumentException carrying their message,
			// so callers catch one type.
			throw new IllegalArgumentException("Invalid form XML: " + e.getMessage());
		}

		// A missing or non-numeric id makes parseLong throw NumberFormatException, which is itself
		// an IllegalArgumentException.
		m_iId = Long.parseLong(formNode.getAttribute("id"));
		m_sTitle = formNode.getAttribute("title");
		m_sLastUpdate = formNode.getAttribute("lastUpdate");
		String sHidden = formNode.getAttribute("hidden");
		// Only "true", in any case and with surrounding spaces, sets the flag. A missing or other
		// value leaves it false.
		m_isHidden = (sHidden != null && sHidden.trim().equalsIgnoreCase("true"));
		String sFrontLoaded = formNode.getAttribute("frontLoaded");
		m_isFrontLoaded = (sFrontLoaded != null && sFrontLoaded.trim().equalsIgnoreCase("true"));
		String sExpirationDate = formNode.getAttribute("expirationDate");
		// A missing or empty expiration date leaves m_expirationDate null, which isExpired treats
		// as never expiring.
		if (!StringUtils.isEmpty(sExpirationDate)) {
			try {
				// The date is midnight local time. SimpleDateFormat is lenient by default, so
				// "2024/13/01" parses as 2025/01/01 instead of failing.
				m_expirationDate = new SimpleDateFormat(EXPIRATION_DATE_FORMAT).parse(sExpirationDate.trim());
			} catch (ParseException e) {
				throw new IllegalArgumentException("Invalid data: Invalid \"expirationDate\" attribute.");
			}
		}
		// "remove" marks an entry that only asks for the form to be removed.
		m_sCommand = formNode.getAttribute("command");
		m_sFormXml = sFormXml;
	}

	/**
	 * A form expires at the start of its expiration date; a form without one never expires.
	 */
	public boolean isExpired() {
		// An expiration date equal to now counts as expired. For example, "2024/12/31" expires
		// from 2024/12/31 00:00 local time.
		return m_expirationDate != null && !m_expirationDate.after(new Date());
	}

	public long getId() {
		return m_iId;
	}

	public void setId(long id) {
		m_iId = id;
	}

	public String getTitle() {
		return m_sTitle;
	}

	public void setTitle(String title) {
		m_sTitle = title;
	}

	public String getLastUpdate() {
		return m_sLastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		m_sLastUpdate = lastUpdate;
	}

	public boolean isHidden() {
		return m_isHidden;
	}

	public void setHidden(boolean isHidden) {
		m_isHidden = isHidden;
	}

	public boolean isFrontLoaded() {
		return m_isFrontLoaded;
	}

	public void setFrontLoaded(boolean isFrontLoaded) {
		m_isFrontLoaded = isFrontLoaded;
	}

	public Date getExpirationDate() {
		return m_expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		m_expirationDate = expirationDate;
	}

	public String getFormXml() {
		return m_sFormXml;
	}

	public void setFormXml(String formXml) {
		m_sFormXml = formXml;
	}

	public AirMobilityForm getForm() {
		return m_form;
	}

	public void setForm(AirMobilityForm form) {
		m_form = form;
	}

	public String getCommand() {
		return m_sCommand;
	}
}
