/*
 * Connection values for an embedded H2 database stored under a data folder. The skin name is fixed
 * to "H2" and there is no server port.
 */
package com.beltavia.tm.config;

import java.io.File;

public class H2DbConfiguration implements IDbConfiguration
{
    private final String m_database;
    private final String m_username;
    private final String m_password;
    private final String m_dataPath;
    public H2DbConfiguration(String dataPath, String dbName, String username, String password){
        m_database = dbName;
        m_username = username;
        m_password = password;
        m_dataPath = dataPath;
    }
    
    /**
     * Builds the URL from the absolute path of the "db" folder under dataPath plus the database
     * name, turning backslashes into slashes when the separator is a backslash. Example: dataPath
     * C:\data and dbName tm give jdbc:h2:C:/data/db/tm. A relative dataPath resolves against the
     * working directory.
     */
    @Override
    public String getDbUrl()
    {
        StringBuilder bld = new StringBuilder();
        bld.append("jdbc:h2:");
        File dataDir = new File(m_dataPath);
        File dbDir = new File(dataDir, "db");
        String dbDirPath = dbDir.getAbsolutePath();
        if(File.separatorChar == '\\'){
            dbDirPath = dbDirPath.replace("\\", "/");
        }
        bld.append(dbDirPath);
        bld.append("/");
        bld.append(m_database);
        return bld.toString();
    }

    @Override
    public String getDbUser()
    {
        return m_username;
    }

    @Override
    public String getDbPassword()
    {
        return m_password;
    }

    /**
     * Always 0 for this file-based configuration.
     */
    @Override
    public int getServerPort()
    {
        return 0;
    }

    @Override
    public String getSkinName()
    {
        return "H2";
    }

}
