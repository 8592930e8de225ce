// Stands in for a live SQL Server session: dynamic proxies for Connection, DatabaseMetaData, Statement and
// ResultSet that answer from the account the stand-in driver let in; anything else is not supported.
package com.beltavia.stubs.mssql;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StubJdbc {
    private interface Body { Object call(String method, Object[] args) throws Exception; }
    private static final Object NO = new Object();
    private static final Pattern SELECT = Pattern.compile(
            "(?is)\\s*select\\s+(.+?)(?:\\s+as\\s+\\[?(\\w+)\\]?)?\\s*;?\\s*");

    private StubJdbc() {
    }

    /** A proxy of type whose Object, Wrapper and close methods are common; closed[0] (or parent[0]) makes the rest fail. */
    private static <T> T proxy(Class<T> type, boolean[] closed, boolean[] parent, Body body) {
        return type.cast(Proxy.newProxyInstance(StubJdbc.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Object[] args = a == null ? new Object[0] : a;
            boolean shut = closed[0] || parent != null && parent[0];
            switch (m.getName() + "/" + args.length) {
                case "toString/0": return "stub-mssql " + type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(p));
                case "hashCode/0": return System.identityHashCode(p);
                case "equals/1": return p == args[0];
                case "isWrapperFor/1": return ((Class<?>) args[0]).isInstance(p);
                case "unwrap/1":
                    if (((Class<?>) args[0]).isInstance(p)) return p;
                    throw new SQLException("This " + type.getSimpleName() + " does not wrap " + args[0] + ".");
                case "close/0": closed[0] = true; return null;
                case "isClosed/0": return shut;
                default:
            }
            if (shut && !m.getName().equals("isValid")) throw new SQLException("The " + type.getSimpleName() + " is closed.", "08003");
            Object r = body.call(m.getName(), args);
            if (r == NO) throw new SQLFeatureNotSupportedException("The stand-in SQL Server does not support " + type.getSimpleName() + "." + m.getName());
            return r;
        }));
    }

    static Connection connection(String url, String serverName, String db, String user, String version) {
        boolean[] closed = {false};
        Connection[] self = new Connection[1];
        self[0] = proxy(Connection.class, closed, null, (n, a) -> {
            switch (n) {
                case "isValid":
                    if ((Integer) a[0] < 0) throw new SQLException("The timeout value " + a[0] + " is not valid.");
                    return !closed[0];
                case "getMetaData": return metaData(self[0], closed, url, user, version);
                case "createStatement": return a.length == 0 ? statement(self[0], closed, serverName, db, user, version) : NO;
                case "getCatalog": return db;
                case "getSchema": return "dbo";
                case "getAutoCommit": return true;
                case "getWarnings": case "clearWarnings": return null;
                default: return NO;
            }
        });
        return self[0];
    }

    private static DatabaseMetaData metaData(Connection c, boolean[] connClosed, String url, String user, String version) {
        String[] v = (version + ".0.0").split("\\.");
        return proxy(DatabaseMetaData.class, new boolean[1], connClosed, (n, a) -> {
            switch (n) {
                case "getConnection": return c;
                case "getDatabaseProductName": return "Microsoft SQL Server";
                case "getDatabaseProductVersion": return version;
                case "getDatabaseMajorVersion": return Integer.parseInt(v[0]);
                case "getDatabaseMinorVersion": return Integer.parseInt(v[1]);
                case "getURL": return url;
                case "getUserName": return user;
                case "getDriverName": return "Stand-in JDBC driver for SQL Server";
                case "getDriverVersion": return "1.0";
                case "getDriverMajorVersion": return 1;
                case "getDriverMinorVersion": return 0;
                case "getJDBCMajorVersion": return 4;
                case "getJDBCMinorVersion": return 2;
                default: return NO;
            }
        });
    }

    private static Statement statement(Connection c, boolean[] connClosed, String serverName, String db, String user, String version) {
        boolean[] closed = {false};
        Statement[] self = new Statement[1];
        self[0] = proxy(Statement.class, closed, connClosed, (n, a) -> {
            switch (n) {
                case "getConnection": return c;
                case "getWarnings": case "clearWarnings": return null;
                case "executeQuery": return resultSet(self[0], closed, query((String) a[0], serverName, db, user, version));
                default: return NO;
            }
        });
        return self[0];
    }

    /** Answers a one-value SELECT from the session: {label, value}. */
    private static Object[] query(String sql, String serverName, String db, String user, String version) throws SQLException {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) throw new SQLFeatureNotSupportedException("The stand-in SQL Server can't run: " + sql);
        String e = m.group(1).trim(), u = e.toUpperCase().replaceAll("\\s+", "");
        Object v;
        if (e.matches("-?\\d+")) v = Integer.valueOf(e);
        else if (e.matches("N?'[^']*'")) v = e.substring(e.indexOf('\'') + 1, e.length() - 1);
        else if (u.equals("@@VERSION")) v = "Microsoft SQL Server " + version + " (stand-in) on " + serverName;
        else if (u.equals("SERVERPROPERTY('PRODUCTVERSION')")) v = version;
        else if (u.equals("@@SERVERNAME") || u.equals("SERVERPROPERTY('SERVERNAME')")) v = serverName;
        else if (u.equals("DB_NAME()")) v = db;
        else if (u.matches("SYSTEM_USER|SUSER_SNAME\\(\\)|SUSER_NAME\\(\\)|ORIGINAL_LOGIN\\(\\)")) v = user;
        else if (u.matches("CURRENT_USER|USER|USER_NAME\\(\\)")) v = "dbo";
        else throw new SQLFeatureNotSupportedException("The stand-in SQL Server can't run: " + sql);
        return new Object[] {m.group(2) == null ? "" : m.group(2), v};
    }

    private static ResultSet resultSet(Statement s, boolean[] stmtClosed, Object[] row) {
        int[] pos = {0};   // 0 before the row, 1 on it, 2 after it
        return proxy(ResultSet.class, new boolean[1], stmtClosed, (n, a) -> {
            if (n.equals("next")) return (pos[0] = Math.min(pos[0] + 1, 2)) == 1;
            if (n.equals("getStatement")) return s;
            if (n.equals("wasNull")) return false;
            if (!n.matches("get(String|Int|Long|Object)") || a.length != 1) return NO;
            if (a[0] instanceof Integer ? (Integer) a[0] != 1 : !row[0].toString().equalsIgnoreCase((String) a[0]))
                throw new SQLException(a[0] instanceof Integer ? "The index " + a[0] + " is out of range." : "The column name " + a[0] + " is not valid.");
            if (pos[0] != 1) throw new SQLException("The result set has no current row.");
            Object v = row[1];
            if (n.equals("getString")) return v.toString();
            if (n.equals("getObject")) return v;
            try {
                long l = v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
                return n.equals("getInt") ? (Object) (int) l : (Object) l;
            } catch (NumberFormatException x) {
                throw new SQLException("Conversion failed when converting the value '" + v + "' to a number.", "22018");
            }
        });
    }
}
