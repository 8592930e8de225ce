package com.beltavia.updater;

/**
 * A product (installer) offered by the update server: one entry per product id, holding the
 * architecture, version, language, download url and size of the last manifest entry applied.
 */
public class Product2
{
    private final String m_id;
    private String m_version;
    private String m_architecture;
    private String m_language;
    private String m_url;
    private long m_size;

    public Product2(String id)
    {
        m_id = id;
    }

    public String getId()
    {
        return m_id;
    }

    public String getVersion()
    {
        return m_version;
    }

    public void setVersion(String version)
    {
        m_version = version;
    }

    public String getArchitecture()
    {
        return m_architecture;
    }

    public void setArchitecture(String architecture)
    {
        m_architecture = architecture;
    }

    public void setLanguage(String language)
    {
        m_language = language;
    }

    public String getUrl()
    {
        return m_url;
    }

    public void setUrl(String url)
    {
        m_url = url;
    }

    public long getSize()
    {
        return m_size;
    }

    public void setSize(long size)
    {
        m_size = size;
    }

}
