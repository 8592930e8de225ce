/*
 * Runs TaxModulesInstallAction and ServerInstallerModuleAction on a ModuleJobs setup, then
 * inspects the folders they leave. A second constructor argument of 0 is used for the client case
 * and 1 for the server cases. A client install unpacks each listed module into
 * <data>/lib/<year><type>/<name>/<version>. A server install copies every module zip but unpacks
 * only the server module. The server installer module is unpacked into the client folder, and a
 * failed second run must not undo it on rollback.
 */
package com.beltavia.i4j.tm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltavia.i4j.drtax.ModuleJobs;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TaxModulesInstallAction and ServerInstallerModuleAction after the media flow's screens. */
class ModuleInstallActionsTest
{
    @TempDir
    Path m_dir;

    @Test
    void clientInstallUnpacksTheListedModulesIntoTheLibrary() throws Exception
    {
        // manifest() and components() are chained before the action runs, and attach binds the
        // action to the same installer context f.ic that install receives.
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, true).manifest().components())
        {
            assertTrue(f.attach(new TaxModulesInstallAction()).install(f.ic));

            File lib = new File(f.data, "lib");
            // Each path is year+type, name and version. ZH's year comes from ModuleJobs.Y, and a
            // missing module.xml names the failing folder in the message.
            for (String dir : new String[] {"1S/DrTax3/3.2.0", ModuleJobs.Y + "N/ZH/1.1.0", "5M/MWST/1.0.0", "1S/SnapformModule/1.0.0"})
                assertTrue(new File(lib, dir + "/module.xml").isFile(), dir);
            // Neither a 2010S year folder nor the server skin PostgresSkin2 belongs to a client
            // install.
            assertFalse(new File(lib, "2010S").exists() || new File(lib, "1S/PostgresSkin2").exists());
        }
    }

    @Test
    void serverCopiesEveryModuleAndUnpacksOnlyTheServerModule() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 1, true).manifest().components())
        {
            assertTrue(f.attach(new TaxModulesInstallAction()).install(f.ic));

            File lib = new File(f.data, "lib/1S");
            // For the server module the zip stays beside its unpacked content and a ".unpacked"
            // entry. Reporting gets only its zip.
            assertArrayEquals(new String[] {"DrTaxServer3_1_S_3.2.0.zip", "DrTaxServer3_1_S_3.2.0.zip.unpacked", "apps", "module.xml"},
                    sortedList(new File(lib, "DrTaxServer3/3.2.0")));
            assertArrayEquals(new String[] {"Reporting_1_S_1.4.0.zip"}, sortedList(new File(lib, "Reporting/1.4.0")));
            // Running the action again still succeeds, and it adds the ldap zip. The server
            // installer module is kept out of the library on both runs.
            assertTrue(f.attach(new TaxModulesInstallAction()).install(f.ic));
            assertTrue(new File(lib, "ldap/1.0.0/ldap_1_S_1.0.0.zip").isFile());
            assertFalse(new File(lib, "DrTaxCHSrvInstaller").exists());

            // With InstallationType 4 and a different data path, the action reports success
            // without creating that folder.
            f.ic.setVariable("InstallationType", 4);
            f.ic.setVariable("InstallationDataPath", new File(f.dir, "other").getPath());
            assertTrue(f.attach(new TaxModulesInstallAction()).install(f.ic));
            assertFalse(new File(f.dir, "other").exists());
        }
    }

    @Test
    void serverInstallerModuleIsUnpackedIntoTheClientsFolder() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 1, true).manifest())
        {
            // The module zip holds apps/README.txt, whose text is the module's file base name, so
            // the text shows which zip was unpacked.
            assertTrue(f.attach(new ServerInstallerModuleAction()).install(f.ic));

            File readme = new File(f.dir, "client/apps/README.txt");
            assertEquals("DrTaxCHSrvInstaller_1_S_3.2.0", new String(Files.readAllBytes(readme.toPath()), StandardCharsets.UTF_8));

            // Without its zip the second run throws UserCanceledException. Its rollback must not
            // remove what the first run unpacked.
            new File(f.modules, "DrTaxCHSrvInstaller_1_S_3.2.0.zip").delete();
            ServerInstallerModuleAction again = f.attach(new ServerInstallerModuleAction());
            assertThrows(UserCanceledException.class, () -> again.install(f.ic));
            again.rollback(f.ic);
            assertTrue(readme.isFile());
        }
    }

    /**
     * Sorting makes the comparison independent of the file system's listing order. File.list gives
     * null for a missing folder, so the sort then throws and the test fails.
     */
    private static String[] sortedList(File dir)
    {
        String[] names = dir.list();
        java.util.Arrays.sort(names);
        return names;
    }
}
