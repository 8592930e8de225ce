/*
 * Checks the JDBC URLs that the H2, PostgreSQL and MS SQL configurations build. Also checks that
 * PropertiesEncoder and SalsaHelper decode what they encoded.
 */
package com.beltavia.tm.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class DbConfigurationTest
{
    @Test
    void eachDatabaseBuildsItsJdbcUrl()
    {
        // The H2 folder is resolved against the working directory as <folder>/db, and the database
        // name follows after a slash.
        assertEquals("jdbc:h2:" + new File("data", "db").getAbsolutePath() + "/tm",
            new H2DbConfiguration("data", "tm", "sa", "pw").getDbUrl());
        assertEquals("jdbc:postgresql://db.example:5433/tax",
            new PostgreSqlDbConfiguration("db.example", 5433, "tax", "u", "pw").getDbUrl());
        // The constructor without host and port gives the embedded URL with localhost and DrTaxDB,
        // whatever database name is passed.
        assertEquals("embedded:postgresql://localhost/DrTaxDB", new PostgreSqlDbConfiguration("tax", "u", "pw").getDbUrl());
        String tail = ";selectMethod=cursor;databaseName=tax";
        // With usePort the port is used and the instance is ignored. Without it the trimmed
        // instance follows a backslash, and a blank instance leaves the host alone.
        assertEquals("jdbc:sqlserver://db.example:1434" + tail, ms("SQLEXPRESS", true).getDbUrl());
        assertEquals("jdbc:sqlserver://db.example\\SQLEXPRESS" + tail, ms(" SQLEXPRESS ", false).getDbUrl());
        assertEquals("jdbc:sqlserver://db.example" + tail, ms(" ", false).getDbUrl());
    }

    private static MsSqlDbConfiguration ms(String instance, boolean usePort)
    {
        return new MsSqlDbConfiguration("lib", "db.example", instance, 1434, usePort, "tax", "u", "pw");
    }

    @Test
    void passwordsRoundTripThroughSalsa()
    {
        String plain = "pässwört 1";
        // Non-ASCII letters and the space must survive the round trip, and the encoded form must
        // differ from the plain text.
        String coded = PropertiesEncoder.encode(plain);
        assertNotEquals(plain, coded);
        assertEquals(plain, PropertiesEncoder.decode(coded));

        // Both keys are twelve characters long. Only the key used to encode gives the plain text
        // back.
        SalsaHelper salsa = new SalsaHelper("abc123");
        coded = salsa.encode("twelve chars", plain);
        assertEquals(plain, salsa.decode("twelve chars", coded));
        assertNotEquals(plain, salsa.decode("other 12 key", coded));
    }
}
