/*
 * Holds the settings for a Microsoft SQL Server connection and exposes them through the
 * IDbConfiguration methods. The constructor stores each value as given, and the getters return
 * them unchanged. getDbUrl is the exception: it builds the JDBC URL afresh on each call from the
 * server, port or instance, and database.
 */
package com.beltavia.tm.config;

/**
 * A configuration for a Microsoft SQL Server connection.
 * 
 */
public class MsSqlDbConfiguration implements IDbConfiguration {
    private String m_libPath;
    private String m_server;
    private String m_instance;
    private int m_port;
    private boolean m_usePort;
    private String m_database;
    private String m_username;
    private String m_password;

    public MsSqlDbConfiguration(String libRootPath, String servername, String instanceName, int portNumber,
            boolean usingPort, String dbName, String username, String password) {
        m_libPath = libRootPath;
        m_server = servername;
        m_instance = instanceName;
        m_port = portNumber;
        m_usePort = usingPort;
        m_database = dbName;
        m_username = username;
        m_password = password;
    }

    // //////////////////////////////////////////////////////////
    // IDbConfiguration methods
    // //////////////////////////////////////////////////////////

    @Override
    public String getDbPassword() {
        return m_password;
    }

    @Override
    public String getDbUser() {
        return m_username;
    }

    /**
     * Gets an URL similar to: <code>jdbc:sqlserver://localhost\instance;selectMethod=cursor;databaseName=db</code>
     */
    @Override
    public String getDbUrl() {
        StringBuilder buf = new StringBuilder();
        buf.append("jdbc:sqlserver://");
        buf.append(m_server);

        if (m_usePort) {
            buf.append(":").append(m_port);
        }
        else if ((m_instance != null) && (m_instance.trim().length() > 0)) {
            // A null or blank instance adds nothing to the server name. Otherwise the trimmed name
            // follows a backslash, as in db1\SQLEXPRESS.
            buf.append("\\").append(m_instance.trim());
        }
        buf.append(";selectMethod=cursor");
        buf.append(";databaseName=");
        buf.append(m_database);
        return buf.toString();
    }

    @Override
    public int getServerPort() {
        // Returns the stored port even when m_usePort is false and the URL does not contain it.
        return m_port;
    }

    @Override
    public String getSkinName() {
        return "MSSQL";
    }
}
