/*
 * Tests the configuration files written by the server and standalone installations. The
 * parameterized test runs each server flow unattended through StandInInstaller with program, data
 * and client folders as variables; the standalone test runs CreateConfigurationAction directly on
 * a StandInContext. Both then check the database connection in the written XML, whose password
 * must be stored encrypted and decode with the private cipher and key read from Configuration by
 * reflection, and then the module .dat files and app.xml.
 */
package com.beltavia.i4j.tm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltavia.stubs.installer.StandInContext;
import com.beltavia.stubs.installer.StandInInstaller;
import com.beltavia.tm.config.Configuration;
import com.beltavia.tm.config.SalsaHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Element;

class CreateConfigurationActionTest
{
    @TempDir
    Path m_dir;

    /** The server flows (stubs/flows) run unattended to their end, against .ci/postgres.sh's cluster and the stand-in's account. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "server-postgresql.flow | jdbc:postgresql://127.0.0.2:5432/beltavia | beltavia | beltavia",
        "server-mssql.flow | jdbc:sqlserver://127.0.0.2\\SQLEXPRESS;selectMethod=cursor;databaseName=taxdb | taxuser | taxpass"})
    void serverFlowWritesServerXmlDescriptorsAndAppXml(String flow, String url, String user, String password) throws Exception
    {
        // Only the program folder is made; the data and clients folders are left to the flow.
        File program = new File(m_dir.toFile(), "server"), data = new File(m_dir.toFile(), "data");
        program.mkdirs();
        Map<String, String> vars = new HashMap<>();
        vars.put("CustomizedProgramPath", program.getPath());
        vars.put("CustomizedDataPath", data.getPath());
        vars.put("CustomizedClientPath", new File(m_dir.toFile(), "clients").getPath());

        // Exit code 0 means the flow ran unattended to its end.
        assertEquals(0, StandInInstaller.load(new File("../stubs/flows", flow), vars).run(StandInContext.Mode.UNATTENDED));

        assertConfiguration(new File(data, "server.xml"), url, user, password);
        // A server also writes lib/ServerMainModule.dat naming its server module, next to the
        // client module file checked in assertConfiguration.
        assertEquals("$module:DrTaxServerCore2:1:S", read(new File(data, "lib/ServerMainModule.dat")));
        // For a server, app.xml must point at server.xml as configuration 0.
        Properties app = appXml(program, new File(data, "server.xml"));
        assertEquals("DrTaxServerCore2", app.getProperty("MODULE_NAME"));
        assertEquals("logs", app.getProperty("SERVER_LOG_FOLDER"));
    }

    @Test
    void standaloneInstallationWritesConfigurationXmlForH2() throws Exception
    {
        Map<String, String> compiler = new HashMap<>();
        // Each module variable's value is its own name in lowercase, e.g. MODULE_NAME becomes
        // "module_name", which must reappear as app.xml's MODULE_NAME.
        for (String n : new String[] {"MODULE_BASE", "MODULE_TYPE", "MODULE_NAME", "STARTUP_CLASS"})
            compiler.put(n, n.toLowerCase());
        StandInContext ctx = new StandInContext(null, compiler);
        File program = m_dir.resolve("apps").toFile(), data = m_dir.resolve("data").toFile();
        program.mkdirs();
        ctx.setInstallationDirectory(program);
        // Type 0 is the standalone case: an H2 database under data/db and no server module file.
        ctx.setVariable("InstallationType", 0);
        ctx.setVariable("InstallationDataPath", data.getPath());

        assertTrue(ctx.attach(new CreateConfigurationAction()).install(ctx.getInstallerContext()));

        File config = new File(data, "configuration.xml");
        // Expected URL is "jdbc:h2:", the absolute path of data/db and "/DrTaxDB", with user "sa".
        assertConfiguration(config, "jdbc:h2:" + new File(data, "db").getAbsolutePath() + "/DrTaxDB", "sa", "Administrator");
        assertFalse(new File(data, "lib/ServerMainModule.dat").exists());
        assertEquals("module_name", appXml(program, config).getProperty("MODULE_NAME"));
    }

    /** The db-connection of the file, its password decrypted with Configuration's own cipher, and lib/ClientMainModule.dat. */
    private static void assertConfiguration(File file, String url, String user, String password) throws Exception
    {
        // Only the first db-connection element is checked.
        Element db = (Element) Configuration.loadConfiguration(file).getElementsByTagName("db-connection").item(0);
        assertEquals(url, text(db, "db-url"));
        assertEquals(user, text(db, "username"));
        Element pw = (Element) db.getElementsByTagName("password").item(0);
        assertEquals("true", pw.getAttribute("encrypted"));
        // The stored text must differ from the plain password and yet decode back to it with
        // Configuration's key.
        assertFalse(password.equals(pw.getTextContent()));
        // decode takes the key first, then the stored text.
        assertEquals(password, ((SalsaHelper) secret("cipher")).decode((String) secret("cipherKey"), pw.getTextContent()));
        assertEquals("$module:DrTaxCore2:1:S", read(new File(file.getParentFile(), "lib/ClientMainModule.dat")));
    }

    private static Properties appXml(File program, File config) throws Exception
    {
        Properties app = new Properties();
        try (InputStream in = new FileInputStream(new File(program, "app.xml")))
        {
            app.loadFromXML(in);
        }
        // Checks ACTIVE_CONFIGURATION is "0" and CONFIGURATION_0 is the given file's canonical
        // path, then hands back all properties for further checks.
        assertEquals("0", app.getProperty("ACTIVE_CONFIGURATION"));
        assertEquals(config.getCanonicalPath(), app.getProperty("CONFIGURATION_0"));
        return app;
    }

    private static String text(Element e, String tag)
    {
        // A missing tag makes item(0) return null, so this throws NullPointerException.
        return e.getElementsByTagName(tag).item(0).getTextContent();
    }

    private static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static Object secret(String name) throws ReflectiveOperationException
    {
        // getDeclaredField finds private fields, setAccessible lifts the access check, and
        // get(null) works only because the field is static.
        Field f = Configuration.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
