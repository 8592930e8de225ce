// Stands in for Microsoft SQL Server reached through its JDBC driver: a java.sql.Driver for jdbc:sqlserver://
// URLs that lets in the one account its settings name (system properties stub.mssql.*) and refuses any other the way an unreachable server or a failed login does.
package com.beltavia.stubs.mssql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public final class MsSqlStubDriver implements Driver {
    public static final String PREFIX = "jdbc:sqlserver://";
    /** Setting names (after "stub.mssql.") and their defaults; 127.0.0.2 is loopback yet not refused as localhost. */
    static final String[] DEFAULTS = {"host", "127.0.0.2", "port", "1433", "instance", "SQLEXPRESS",
            "database", "taxdb", "user", "taxuser", "password", "taxpass"};

    static {
        try {
            DriverManager.registerDriver(new MsSqlStubDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
        // DriverManager tries its drivers in turn and throws the first refusal: put any other jdbc:sqlserver
        // driver (the real one, there to ship) behind this one, so the answers don't hang on classpath order.
        try {
            for (Driver d : Collections.list(DriverManager.getDrivers())) {
                if (!(d instanceof MsSqlStubDriver) && d.acceptsURL(PREFIX)) {
                    DriverManager.deregisterDriver(d);
                    DriverManager.registerDriver(d);
                }
            }
        } catch (SQLException | SecurityException e) {
            // a driver this class loader may not touch keeps its place
        }
    }

    /** The account the stand-in server knows: system property stub.mssql.<name>, else the default. */
    public static Properties settings() {
        Properties s = new Properties();
        for (int i = 0; i < DEFAULTS.length; i += 2) {
            s.setProperty(DEFAULTS[i], System.getProperty("stub.mssql." + DEFAULTS[i], DEFAULTS[i + 1]).trim());
        }
        return s;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    /** Parses jdbc:sqlserver://[host][\\instance][:port][;key=value]...: keys lower-cased, synonyms folded,
     *  the last of a key wins. */
    static Map<String, String> parse(String url) throws SQLException {
        Map<String, String> p = new HashMap<>();
        String[] parts = url.substring(PREFIX.length()).split(";");
        String server = parts[0];
        int colon = server.indexOf(':'), slash = server.indexOf('\\');
        if (colon >= 0) put(p, "portNumber", server.substring(colon + 1));
        if (slash >= 0) put(p, "instanceName", server.substring(slash + 1, colon > slash ? colon : server.length()));
        int end = Math.min(colon < 0 ? server.length() : colon, slash < 0 ? server.length() : slash);
        if (end > 0) put(p, "serverName", server.substring(0, end));
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (parts[i].trim().isEmpty()) continue;
            if (eq < 1) throw new SQLException("The connection string contains a badly formed name or value.", "08S01");
            put(p, parts[i].substring(0, eq), parts[i].substring(eq + 1));
        }
        return p;
    }

    private static void put(Map<String, String> p, String key, String value) {
        String k = key.trim().toLowerCase();
        k = k.equals("server") ? "servername" : k.equals("port") ? "portnumber"
                : k.equals("database") ? "databasename" : k.equals("username") ? "user" : k;
        p.put(k, k.equals("password") ? value : value.trim());
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        Map<String, String> p = parse(url);
        if (info != null) for (String k : info.stringPropertyNames()) put(p, k, info.getProperty(k));
        Properties s = settings();
        String host = p.getOrDefault("servername", ""), instance = p.getOrDefault("instancename", "");
        String portText = p.getOrDefault("portnumber", ""), user = p.getOrDefault("user", "");
        String db = p.getOrDefault("databasename", "");
        if (host.isEmpty()) host = "localhost";
        boolean hostOk = host.equalsIgnoreCase(s.getProperty("host"));
        if (!portText.isEmpty() || instance.isEmpty()) {   // a port wins over an instance name, as in the real driver
            int port;
            try {
                port = portText.isEmpty() ? 1433 : Integer.parseInt(portText);
            } catch (NumberFormatException e) {
                port = -1;
            }
            if (port < 1 || port > 65535) throw new SQLException("The port number " + portText + " is not valid.", "08S01");
            if (!hostOk || !String.valueOf(port).equals(s.getProperty("port")))
                throw new SQLException("The TCP/IP connection to the host " + host + ", port " + port + " has failed. Error: \""
                        + "Connection refused. Verify the connection properties. Make sure that an instance of SQL Server is"
                        + " running on the host and accepting TCP/IP connections at the port.\".", "08S01");
        } else if (!hostOk || !instance.equalsIgnoreCase(s.getProperty("instance"))) {
            throw new SQLException("The connection to the host " + host + ", named instance " + instance + " failed. Error: \""
                    + "java.net.SocketTimeoutException: Receive timed out\". Verify the server and instance names and check"
                    + " that no firewall is blocking UDP traffic to port 1434.", "08S01");
        }
        if (!user.equalsIgnoreCase(s.getProperty("user")) || !p.getOrDefault("password", "").equals(s.getProperty("password")))
            throw new SQLException("Login failed for user '" + user + "'.", "28000", 18456);
        if (db.isEmpty()) db = s.getProperty("database");   // the login's default database
        if (!db.equalsIgnoreCase(s.getProperty("database")))
            throw new SQLException("Cannot open database \"" + db + "\" requested by the login. The login failed.", "28000", 4060);
        return StubJdbc.connection(url);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override public int getMajorVersion() { return 1; }
    @Override public int getMinorVersion() { return 0; }
    @Override public boolean jdbcCompliant() { return false; }
    @Override public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
