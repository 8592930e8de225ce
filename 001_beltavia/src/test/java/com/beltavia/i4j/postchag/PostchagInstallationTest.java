/*
 * Tests the postchag installer: its whole flow run in a child JVM, the action that writes
 * configuration.xml and app.xml, and the action that records the program and data folders. context
 * puts the installation folder at m_dir/apps and InstallationDataPath at m_dir/data, the same
 * folders the assertions read.
 */
package com.beltavia.i4j.postchag;

import static com.beltavia.updater.ZipExtractorHelperTest.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltavia.i4j.persistence.PersistenseManager;
import com.beltavia.stubs.installer.StandInContext;
import com.beltavia.stubs.installer.StandInInstaller;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The postchag installer: configuration, modules, registry. */
class PostchagInstallationTest
{
    /**
     * A new temporary root per test; the child JVM's home, preferences root and working folder all
     * lie in it.
     */
    @TempDir
    Path m_dir;

    private InstallerContext context(Map<String, String> compilerVars) throws Exception
    {
        // compilerVars may be null, as remembersTheProgramAndDataFolders passes.
        StandInContext ctx = new StandInContext("6000-test-postchag", compilerVars);
        ctx.setInstallationDirectory(m_dir.resolve("apps").toFile());
        ctx.getInstallerContext().setVariable("InstallationDataPath", m_dir.resolve("data").toString());
        return ctx.getInstallerContext();
    }

    @Test
    void flowInstallsTheZipsListedInUserModulesList() throws Exception
    {
        File user = m_dir.resolve("user").toFile();
        user.mkdirs();
        // Each zip name yields the module's folder under data/lib, traced in the asserts below:
        // CHTaxData_2024_N_1.0.zip lands in lib/2024N/CHTaxData/1.0 and DrTaxCore2_1_S_2.3.zip in
        // lib/1S/DrTaxCore2/2.3.
        zip(new File(user, "CHTaxData_2024_N_1.0.zip"), "module.xml", "<module id=\"CHTaxData\"/>");
        zip(new File(user, "DrTaxCore2_1_S_2.3.zip"), "module.xml", "<module id=\"DrTaxCore2\"/>", "lib/core.jar", "jar");
        // modules.list names one zip per line; its empty lines must be skipped, not read as
        // modules.
        Files.write(new File(user, "modules.list").toPath(), Arrays.asList("CHTaxData_2024_N_1.0.zip", "", "DrTaxCore2_1_S_2.3.zip", ""));
        // The child's system preferences root is set to m_dir/sys below, so its .systemPrefs
        // folder is made beforehand.
        m_dir.resolve("sys/.systemPrefs").toFile().mkdirs();

        // user/ is read from the working directory, as install4j's installer has its own: run the flow in m_dir.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + m_dir, "-Djava.util.prefs.systemRoot=" + m_dir.resolve("sys"), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), StandInInstaller.class.getName(), "-q",
                new File("../stubs/flows/postchag.flow").getCanonicalPath(),
                "CustomizedProgramPath=" + m_dir.resolve("apps"), "CustomizedDataPath=" + m_dir.resolve("data"))
                .directory(m_dir.toFile()).redirectErrorStream(true).redirectOutput(m_dir.resolve("run.log").toFile()).start();

        // The child's output and errors go to run.log; the message lambda reads it only when the
        // exit code is not 0.
        assertEquals(0, p.waitFor(), () -> new String(readAll(m_dir.resolve("run.log"))));
        assertEquals("<module id=\"CHTaxData\"/>", new String(readAll(m_dir.resolve("data/lib/2024N/CHTaxData/1.0/module.xml"))));
        assertEquals("jar", new String(readAll(m_dir.resolve("data/lib/1S/DrTaxCore2/2.3/lib/core.jar"))));
    }

    /**
     * IOException is wrapped in IllegalStateException so readAll can run inside assertEquals'
     * message lambda, which cannot throw checked exceptions.
     */
    private static byte[] readAll(Path p)
    {
        try
        {
            return Files.readAllBytes(p);
        }
        catch (java.io.IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void writesConfigurationAndAppXmlOnlyWithAllModuleVariables() throws Exception
    {
        Map<String, String> vars = new HashMap<>();
        vars.put("MODULE_BASE", "1");
        vars.put("MODULE_TYPE", "S");
        vars.put("MODULE_NAME", "Postchag");
        InstallerContext ctx = context(vars);
        CreateConfigurationAndAppXML action = new CreateConfigurationAndAppXML();
        action.init(ctx);
        // With MODULE_BASE, MODULE_TYPE and MODULE_NAME but no STARTUP_CLASS, install must cancel
        // with UserCanceledException.
        assertThrows(UserCanceledException.class, () -> action.install(ctx));

        // The same action is retried after STARTUP_CLASS is added to the map and the program and
        // data folders exist.
        vars.put("STARTUP_CLASS", "com.beltavia.postchag.Main");
        m_dir.resolve("apps").toFile().mkdirs();
        m_dir.resolve("data").toFile().mkdirs();
        assertTrue(action.install(ctx));
        File config = m_dir.resolve("data/configuration.xml").toFile();
        // configuration.xml's lib-location must be the canonical path of data/lib.
        assertTrue(new String(readAll(config.toPath()), StandardCharsets.UTF_8)
                .contains("<lib-location>" + m_dir.resolve("data/lib").toFile().getCanonicalPath() + "</lib-location>"));
        Properties app = new Properties();
        try (FileInputStream in = new FileInputStream(m_dir.resolve("apps/app.xml").toFile()))
        {
            app.loadFromXML(in);
        }
        // app.xml is a Properties XML file; CONFIGURATION_0 must be configuration.xml's canonical
        // path.
        assertEquals(config.getCanonicalPath(), app.getProperty("CONFIGURATION_0"));
        assertEquals("com.beltavia.postchag.Main", app.getProperty("STARTUP_CLASS"));
    }

    @Test
    void remembersTheProgramAndDataFolders() throws Exception
    {
        // No compiler variables are needed for recording the folders.
        InstallerContext ctx = context(null);
        PersistenseManager pm = PersistenseManager.getPersistenseManager(ctx);
        // The stored folders are saved here and written back in finally, so the test leaves them
        // as it found them.
        String instDir = pm.getInstallationDir(), dataDir = pm.getDataDir();
        try
        {
            UpdateInstallerRegistryAction action = new UpdateInstallerRegistryAction();
            action.init(ctx);
            assertTrue(action.install(ctx));
            // The program folder is stored as a canonical path, the data folder exactly as
            // InstallationDataPath gives it.
            assertEquals(m_dir.resolve("apps").toFile().getCanonicalPath(), pm.getInstallationDir());
            assertEquals(m_dir.resolve("data").toString(), pm.getDataDir());
        }
        finally
        {
            pm.setInstallationDir(instDir);
            pm.setDataDir(dataDir);
        }
    }
}
