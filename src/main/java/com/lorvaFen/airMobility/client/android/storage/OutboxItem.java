/*
 * Plain holder for one queued form submission: its XML, target URL, start and end times, and the
 * row id the outbox store assigns. The form constructor copies the first four values from a form
 * and leaves the id null; OutboxStore fills the id only when it reads an item back.
 */
package com.lorvaFen.airMobility.client.android.storage;

import com.lorvaFen.airMobility.client.android.AndroidAirMobilityForm;

public class OutboxItem {
    private String m_sItemId = null;
    private String m_sSubmissionXml = null;
    private String m_sUrl = null;
    /**
     * Times are longs here but are stored as decimal text by OutboxStore.
     */
    private long m_iStartTime = 0;
    private long m_iEndTime = 0;
    
    public OutboxItem() {
    }
    
    public OutboxItem(AndroidAirMobilityForm form) {
        setSubmissionXml(form.getSubmissionXml());
        setUrl(form.getSubmissionUrl());
        
        setStartTime(form.getStartTime());
        setEndTime(form.getEndTime());
    }

	public String getItemId() {
		return m_sItemId;
	}
	public void setItemId(String itemId) {
		m_sItemId = itemId;
	}

	public String getSubmissionXml() {
		return m_sSubmissionXml;
	}
	public void setSubmissionXml(String submissionXml) {
		m_sSubmissionXml = submissionXml;
	}

	public String getUrl() {
		return m_sUrl;
	}
	public void setUrl(String url) {
		m_sUrl = url;
	}

	public long getStartTime() {
		return m_iStartTime;
	}
	public void setStartTime(long startTime) {
		m_iStartTime = startTime;
	}

	public long getEndTime() {
		return m_iEndTime;
	}
	public void setEndTime(long endTime) {
		m_iEndTime = endTime;
	}
    
} // OutboxItem
