/*
 * Describes a PostgreSQL connection in one of two modes, chosen by which constructor is used. The
 * embedded mode is bound to localhost on Constants.DEFAULT_POSTGRESQL_PORT. The remote mode uses a
 * server and port given by the caller. getDbUrl branches on the mode, and the other getters return
 * the stored values.
 */
package com.beltavia.tm.config;

import com.beltavia.i4j.drtax.Constants;

public class PostgreSqlDbConfiguration implements IDbConfiguration {
    private final String m_server;
    private final int m_port;
    private final String m_database;
    private final String m_username;
    private final String m_password;
    private final boolean m_embedded;

    /**
     * Embedded mode: only the database name and credentials come from the caller.
     */
    public PostgreSqlDbConfiguration(String dbName, String username, String password) {
        m_embedded = true;
        m_server = "localhost";
        m_port = Constants.DEFAULT_POSTGRESQL_PORT;
        m_database = dbName;
        m_username = username;
        m_password = password;
    }

    public PostgreSqlDbConfiguration(String servername, int serverPort, String dbName, String username,
            String password) {
        m_embedded = false;
        m_server = servername;
        m_port = serverPort;
        m_database = dbName;
        m_username = username;
        m_password = password;
    }

    // //////////////////////////////////////////////////////////
    // IDbConfiguration methods
    // //////////////////////////////////////////////////////////

    @Override
    public String getDbUrl() {
        // The embedded URL is a fixed string that uses neither m_database nor m_port, so the
        // dbName passed to the constructor never appears in it.
        if (m_embedded) {
            return "embedded:postgresql://localhost/DrTaxDB";
        }
        else {
            StringBuilder buf = new StringBuilder();
            buf.append("jdbc:postgresql://");
            buf.append(m_server);
            buf.append(":");
            buf.append(m_port);
            buf.append("/");
            buf.append(m_database);
            return buf.toString();
        }
    }

    @Override
    public String getDbUser() {
        return m_username;
    }

    @Override
    public String getDbPassword() {
        return m_password;
    }

    @Override
    public int getServerPort() {
        return m_port;
    }

    @Override
    public String getSkinName() {
        return "PostgreSQL";
    }
}
