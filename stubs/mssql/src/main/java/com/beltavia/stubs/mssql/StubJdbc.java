// Stands in for a live SQL Server session: a dynamic proxy for the Connection the stand-in driver lets
// in. The installer only opens and closes it (the connection test), so anything else is not supported.
package com.beltavia.stubs.mssql;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLFeatureNotSupportedException;

final class StubJdbc {
    private StubJdbc() {
    }

    static Connection connection(String url) {
        boolean[] closed = {false};
        return (Connection) Proxy.newProxyInstance(StubJdbc.class.getClassLoader(), new Class<?>[] {Connection.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "toString": return "stub-mssql connection to " + url;
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == a[0];
                case "close": closed[0] = true; return null;
                case "isClosed": return closed[0];
                default: throw new SQLFeatureNotSupportedException("The stand-in SQL Server does not support Connection." + m.getName());
            }
        });
    }
}
