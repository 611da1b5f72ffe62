/*
 * Plain holder for one GPS fix: a numeric id and timestamp, plus latitude, longitude, altitude,
 * speed, course and reported info, all kept as strings. The short constructor fills only the
 * timestamp and coordinates, so the other strings stay null and the id stays 0 until their setters
 * are called. No value is parsed or checked; each setter stores its argument as given.
 */
package com.lorvaFen.airMobility.client.android.gps;

public class GpsFixData
{
    /**
     * Zero until setFixId is called, since neither constructor assigns it.
     */
    private long m_iFixId;
    private long m_iTimestamp;
    /**
     * The coordinates are stored as strings, with no numeric parsing or range check.
     */
    private String m_sLatitude;
    private String m_sLongitude;
    private String m_sAltitude;
    private String m_sSpeed;
    private String m_sCourse;
    private String m_sReportedInfo;

    /**
     * Leaves every string null and both longs at 0, so callers must fill the fields through the
     * setters.
     */
    public GpsFixData()
    {
    }

    public GpsFixData(long iTimestamp, String sLatitude, String sLongitude)
    {
        m_iTimestamp = iTimestamp;
        m_sLatitude = sLatitude;
        m_sLongitude = sLongitude;
    }

    public long getFixId()
    {
        return m_iFixId;
    }

    public void setFixId(long fixId)
    {
        m_iFixId = fixId;
    }

    public long getTimestamp()
    {
        return m_iTimestamp;
    }

    public void setTimestamp(long timestamp)
    {
        m_iTimestamp = timestamp;
    }

    public String getLatitude()
    {
        return m_sLatitude;
    }

    public void setLatitude(String latitude)
    {
        m_sLatitude = latitude;
    }

    public String getLongitude()
    {
        return m_sLongitude;
    }

    public void setLongitude(String longitude)
    {
        m_sLongitude = longitude;
    }

    public String getAltitude()
    {
        return m_sAltitude;
    }

    public void setAltitude(String altitude)
    {
        m_sAltitude = altitude;
    }

    public String getSpeed()
    {
        return m_sSpeed;
    }

    public void setSpeed(String speed)
    {
        m_sSpeed = speed;
    }

    public String getCourse()
    {
        return m_sCourse;
    }

    public void setCourse(String course)
    {
        m_sCourse = course;
    }

    public String getReportedInfo()
    {
        return m_sReportedInfo;
    }

    public void setReportedInfo(String reportedInfo)
    {
        m_sReportedInfo = reportedInfo;
    }
}
