/*
 * Database connection values that Configuration writes into new configuration files.
 */
package com.beltavia.tm.config;

public interface IDbConfiguration {
    String getDbUrl();
    String getDbUser();
    String getDbPassword();
    int getServerPort();
    String getSkinName();
}
