/*
 * Runs the main installer's flow files unattended through StandInInstaller and checks what they
 * leave on disk and in the PersistenseManager. It then tests three install actions one at a time.
 * install() loads a flow from ../stubs/flows, relative to the working directory, with program,
 * data and client folders under the temporary folder. It then runs the flow and waits for the
 * launcher marker before checking the stored folders. The action tests attach each action to a
 * context from StandInFixture, and the InitInstallationType test first clears that class's static
 * directory list by reflection.
 */
package com.beltavia.i4j.drtax;

import static com.beltavia.i4j.drtax.StandInFixture.context;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltavia.i4j.persistence.PersistenseManager;
import com.beltavia.stubs.installer.StandInContext;
import com.beltavia.stubs.installer.StandInContext.Mode;
import com.beltavia.stubs.installer.StandInInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main installer's flows (stubs/flows) run unattended, and the rules of their install actions. */
class MainInstallerFlowTest
{
    @TempDir
    Path m_dir;

    /** Runs the flow unattended into the temporary folder; returns the installation directory. */
    private File install(String flow) throws Exception
    {
        // The Customized variables give the flow its program, data and client folders.
        Map<String, String> vars = new HashMap<>();
        vars.put("CustomizedProgramPath", m_dir.resolve("apps").toString());
        vars.put("CustomizedDataPath", m_dir.resolve("data").toString());
        vars.put("CustomizedClientPath", m_dir.resolve("client").toString());
        StandInInstaller installer = StandInInstaller.load(new File("../stubs/flows/" + flow), vars);
        // An exit code of 0 means the unattended run succeeded.
        assertEquals(0, installer.run(Mode.UNATTENDED));
        File dir = m_dir.resolve("apps").toFile();
        assertEquals(dir, installer.getContext().getInstallerContext().getInstallationDirectory());
        // The launcher marker may appear after run() returns, so this polls up to 100 times at 50
        // ms, about five seconds in all.
        for (int i = 0; i < 100 && !new File(dir, "launcher.started").exists(); i++)
            Thread.sleep(50);
        assertTrue(new File(dir, "launcher.started").exists());
        PersistenseManager pm = PersistenseManager.getPersistenseManager(installer.getContext().getInstallerContext());
        // The installation directory is stored in canonical form and compared that way, while the
        // data directory is stored as given.
        assertEquals(dir.getCanonicalPath(), pm.getInstallationDir());
        assertEquals(m_dir.resolve("data").toString(), pm.getDataDir());
        return dir;
    }

    private static Properties load(File file) throws Exception
    {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(file))
        {
            p.load(in);
        }
        return p;
    }

    @Test
    void standaloneFlowWritesTheSettingsTheVariablesAndTheRegistry() throws Exception
    {
        File dir = install("standalone.flow");
        List<String> settings = Files.readAllLines(new File(dir, "bin/beltavia.vmoptions").toPath(), StandardCharsets.UTF_8);
        // The vmoptions file must hold the locale providers line and end with an include of the
        // data folder's custom.settings, given by its canonical path.
        assertTrue(settings.contains("-Djava.locale.providers=SPI,CLDR"));
        assertEquals("-include-options " + m_dir.resolve("data/lib/custom.settings").toFile().getCanonicalPath(), settings.get(settings.size() - 1));
        Properties vars = load(new File(dir, ".install4j/variables.conf"));
        assertEquals(m_dir.resolve("data").toString(), vars.getProperty("InstallationDataPath"));
        // A standalone installation stores no clients folder.
        assertFalse(vars.containsKey("InstallationClientsPath"));
        Properties response = load(new File(dir, ".install4j/response.varfile"));
        // The response file key carries an $Integer suffix after the variable name.
        assertEquals("0", response.getProperty("InstallationType$Integer"));
        assertEquals(m_dir.resolve("data").toString(), response.getProperty("InstallationDataPath"));
        // A new context still reads type 0 and no clients folder, so these values outlive the
        // context that installed them.
        assertEquals(0, PersistenseManager.getPersistenseManager(context().getInstallerContext()).getInstallationType().intValue());
        assertEquals(null, PersistenseManager.getPersistenseManager(context().getInstallerContext()).getClientsDir());
    }

    @Test
    void serverFlowStoresTheClientsFolderAndGoesOnPastTheWindowsOnlyActions() throws Exception
    {
        File dir = install("server.flow");
        assertTrue(new File(dir, "bin/beltavia.vmoptions").isFile());
        // The server flow stores the clients folder and type 1, both in the files and in the
        // PersistenseManager.
        assertEquals(m_dir.resolve("client").toString(), load(new File(dir, ".install4j/variables.conf")).getProperty("InstallationClientsPath"));
        assertEquals("1", load(new File(dir, ".install4j/response.varfile")).getProperty("InstallationType$Integer"));
        PersistenseManager pm = PersistenseManager.getPersistenseManager(context().getInstallerContext());
        assertEquals(1, pm.getInstallationType().intValue());
        assertEquals(m_dir.resolve("client").toString(), pm.getClientsDir());
    }

    @Test
    void initInstallationTypeTakesTheStoredTypeDetectsMediaAndRedirectsLogging() throws Exception
    {
        // The upper-case .ZIP extension on one name checks that the extension is matched
        // regardless of case.
        File modules = Files.createDirectories(m_dir.resolve("media/Data/modules")).toFile();
        for (String zip : new String[] {"DrTax3_1.0.zip", "H2Skin_2.0.ZIP", "DrTaxServer3_1.0.zip"})
            assertTrue(new File(modules, zip).createNewFile());
        // Each row pairs a stored installation type with the IsCDInstallation value expected for
        // it. Only type 1 expects false, and of the modules named below, only the server installer
        // module has no file in the folder.
        for (Object[] c : new Object[][] {{0, true}, {1, false}, {2, true}})
        {
            StandInContext ctx = context("StandaloneMandatoryModules", "DrTax3,H2Skin", "ServerMandatoryModules", "DrTaxServer3",
                    "ServerInstallerModule", "DrTaxCHSrvInstaller");
            // The media directory is two levels above the modules folder, which is where its
            // Data/modules subfolder is looked for.
            ctx.setMediaDirectory(modules.getParentFile().getParentFile(), "setup.sh");
            PersistenseManager.getPersistenseManager(ctx.getInstallerContext()).setInstallationType((Integer) c[0]);
            // Clears the static directory list, so each round reads the folder again instead of
            // reusing a list kept from the round before.
            Field list = InitInstallationType.class.getDeclaredField("m_directoryList");
            list.setAccessible(true);
            list.set(null, null);
            assertTrue(ctx.attach(new InitInstallationType()).install(ctx.getInstallerContext()));
            assertEquals(c[0], ctx.getVariable("InstallationType"));
            assertEquals(c[1], ctx.getVariable("IsCDInstallation"));
        }
        // After these runs, the root logger must be at INFO with the SLF4J bridge as its only
        // handler.
        Logger root = Logger.getLogger("");
        assertEquals(Level.INFO, root.getLevel());
        assertEquals("[SLF4JBridgeHandler]", Arrays.toString(Arrays.stream(root.getHandlers()).map(h -> h.getClass().getSimpleName()).toArray()));
    }

    @Test
    void settingsFileNeedsTheBinFolderAndVariablesFileSkipsAThinClient() throws Exception
    {
        StandInContext ctx = context("OptionsFileName", "");
        ctx.setInstallationDirectory(m_dir.toFile());
        ctx.setVariable("InstallationDataPath", "data");
        // Type 4 is the case the variables file skips, as the last check shows.
        ctx.setVariable("InstallationType", 4);
        WriteDefaultSettingsFileAction settings = ctx.attach(new WriteDefaultSettingsFileAction());
        // Without a bin folder the settings action fails, and once the folder exists it succeeds.
        assertFalse(settings.install(ctx.getInstallerContext()));
        Files.createDirectories(m_dir.resolve("bin"));
        assertTrue(settings.install(ctx.getInstallerContext()));
        // The written default.settings is registered for removal on uninstall.
        assertTrue(ctx.getUninstallFiles().contains(m_dir.resolve("bin/default.settings").toFile()));
        Files.createDirectories(m_dir.resolve(".install4j"));
        // SaveVariables still reports success for type 4, but it writes no variables.conf.
        assertTrue(ctx.attach(new SaveVariables()).install(ctx.getInstallerContext()));
        assertFalse(m_dir.resolve(".install4j/variables.conf").toFile().exists());
    }
}
