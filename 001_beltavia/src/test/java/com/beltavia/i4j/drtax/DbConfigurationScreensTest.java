/*
 * Drives the two database configuration screens the way the installer does: variables are set on
 * the context, the component is created and activated, and then next() is called. The private
 * fields of the screens (text boxes, the port radio button and the info label) are reached by
 * reflection, so the test can edit the input and read the message shown. A next() that returns
 * false with an expected message counts as a refusal. A failed connection prints its message, and
 * the test captures that output from System.out.
 */
package com.beltavia.i4j.drtax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltavia.i4j.RiagInstallerScreen;
import com.beltavia.stubs.installer.StandInContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/**
 * The connection test of the database screens against the PostgreSQL cluster on 127.0.0.2:5432
 * (.ci/postgres.sh) and the SQL Server stand-in (stubs/mssql, its default account).
 */
class DbConfigurationScreensTest
{
    @Test
    void postgreSqlScreenTestsTheConnection() throws Exception
    {
        StandInContext ctx = new StandInContext();
        PostgreSqlConfigurationScreen s = open(ctx, new PostgreSqlConfigurationScreen(), "PostgreSQLHostName", "127.0.0.2",
                "PostgreSQLDatabaseName", "beltavia", "PostgreSQLUserName", "beltavia", "PostgreSQLPassword", "beltavia");

        assertTrue(s.next());
        assertEquals(s.getI18nString("postgres_config_title_test_passed"), info(s));
        // No port variable was set, yet after the passed test Constants reports 5432 from the
        // context.
        assertEquals(5432, Constants.getPostgresServerPort(ctx.getInstallerContext()));

        text(s, "m_txtPassword").setText("wrong");
        assertConnectionRefused(s, "postgres_config_title_test_failed", "password authentication failed");

        assertRefused(s, "m_txtDatabase", "", "postgres_config_title_invalid_dbname");
    }

    @Test
    void msSqlScreenTestsTheConnection() throws Exception
    {
        StandInContext ctx = new StandInContext();
        MsSqlConfigurationScreen s = open(ctx, new MsSqlConfigurationScreen(), "SqlServerHostName", "127.0.0.2",
                "SqlServerInstanceName", "SQLEXPRESS", "SqlServerDatabaseName", "taxdb", "SqlServerUserName", "taxuser",
                "SqlServerPassword", "taxpass");

        // next() runs with an empty port box and the old port is put back afterwards; the context
        // still records that no port is used.
        String port = text(s, "m_txtPort").getText();
        text(s, "m_txtPort").setText("");
        assertTrue(s.next());
        assertEquals(s.getI18nString("mssql_config_title_test_passed"), info(s));
        text(s, "m_txtPort").setText(port);
        assertFalse(Constants.isSqlServerUsingPort(ctx.getInstallerContext()));

        ((AbstractButton) field(s, "m_rbPort")).setSelected(true);
        // With the port button selected and the user sa, the server's login failure must appear in
        // the printed message.
        text(s, "m_txtUserName").setText("sa");
        assertConnectionRefused(s, "mssql_config_title_test_failed", "Login failed for user 'sa'");

        assertRefused(s, "m_txtUserName", "", "mssql_config_title_invalid_username");
    }

    @Test
    void fieldsAreCheckedBeforeAnyConnection() throws Exception
    {
        StandInContext ctx = new StandInContext();
        // Both screens are opened on one context and checked with the same cases; the second
        // screen is switched to port mode before the cases run.
        RiagInstallerScreen pg = open(ctx, new PostgreSqlConfigurationScreen(), "PostgreSQLHostName", "db.example",
                "PostgreSQLDatabaseName", "db", "PostgreSQLUserName", "u");
        RiagInstallerScreen ms = open(ctx, new MsSqlConfigurationScreen(), "SqlServerHostName", "db.example",
                "SqlServerDatabaseName", "db", "SqlServerUserName", "u");
        ((AbstractButton) field(ms, "m_rbPort")).setSelected(true);
        for (RiagInstallerScreen s : new RiagInstallerScreen[] {pg, ms})
        {
            String p = s == pg ? "postgres_config_title_" : "mssql_config_title_";
            assertRefused(s, "m_txtHostName", "", p + "invalid_srvname");
            // A host is refused as local whatever its letter case and surrounding blanks, as these
            // two cases show.
            assertRefused(s, "m_txtHostName", "LocalHost", p + "localhost_forbidden");
            assertRefused(s, "m_txtHostName", " 127.0.0.1 ", p + "localhost_forbidden");
            assertRefused(s, "m_txtDatabase", "", p + "invalid_dbname");
            assertRefused(s, "m_txtUserName", "", p + "invalid_username");
            String port = s == pg ? "invalid_port" : "invalid_sql_port";
            // The bounds 0 and 65536 and a value with a letter are each refused, each with the
            // screen's own port message key.
            for (String value : new String[] {"0", "65536", "54x"})
                assertRefused(s, "m_txtPort", value, p + port);
            // The port box is cleared and previous() must still return true.
            text(s, "m_txtPort").setText("");
            assertTrue(s.previous());
        }
        // The invalid ports typed above leave the stored port at 5432.
        assertEquals(5432, Constants.getPostgresServerPort(ctx.getInstallerContext()));
    }

    /** The screen as the installer shows it: attached, its component created, activated on these variables. */
    private static <T extends RiagInstallerScreen> T open(StandInContext ctx, T screen, String... vars)
    {
        // vars alternate name and value, so an odd count fails on the last name with an index out
        // of bounds.
        for (int i = 0; i < vars.length; i += 2)
            ctx.getInstallerContext().setVariable(vars[i], vars[i + 1]);
        ctx.attach(screen).createComponent();
        screen.willActivate();
        return screen;
    }

    /** Sets one field, expects next() to refuse with the key's text in the info label, and restores the field. */
    private static void assertRefused(RiagInstallerScreen s, String name, String value, String key) throws Exception
    {
        JTextComponent f = text(s, name);
        String old = f.getText();
        f.setText(value);
        assertFalse(s.next(), name + "=" + value);
        assertEquals(s.getI18nString(key), info(s), name + "=" + value);
        // Putting the old text back lets the same screen be reused for the next case.
        f.setText(old);
    }

    /** next() refuses with the key's message and the server's answer (an unattended installer prints the message). */
    private static void assertConnectionRefused(RiagInstallerScreen s, String key, String answer)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally even when the assertion
        // throws, so later tests keep the real stream.
        System.setOut(new PrintStream(buf, true));
        try
        {
            assertFalse(s.next());
        }
        finally
        {
            System.setOut(out);
        }
        String shown = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        // Only the start of the output is compared with the key's text given an empty argument;
        // the server's answer may appear anywhere in it.
        assertTrue(shown.startsWith(s.getI18nString(key, "")) && shown.contains(answer), shown);
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static JTextComponent text(Object o, String name) throws ReflectiveOperationException
    {
        return (JTextComponent) field(o, name);
    }

    /** The screen's info label, where it shows a field error or the passed test. */
    private static String info(Object o) throws ReflectiveOperationException
    {
        return ((JLabel) field(o, "m_lblInfo")).getText();
    }
}
