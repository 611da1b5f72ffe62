package com.lorvaFen.airMobility.client;

/**
 * Pairs a display title with a URL. Both are stored exactly as given, with no checks.
 */
public class UrlDefinition
{
    private String m_sTitle;
    private String m_sUrl;
    
    public UrlDefinition (String a_sTitle,
                            String a_sUrl)
    {
        setTitle (a_sTitle);
        setUrl (a_sUrl);
    }
    
    public String getTitle ()
    {
        return m_sTitle;
    }
    
    public void setTitle (String a_title)
    {
        m_sTitle = a_title;
    }
    
    public String getUrl ()
    {
        return m_sUrl;
    }
    
    public void setUrl (String a_url)
    {
        m_sUrl = a_url;
    }
}
