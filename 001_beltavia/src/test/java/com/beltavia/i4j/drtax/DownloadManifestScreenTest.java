/*
 * Checks how the manifest screen fills the installer context with the update manifest. In web mode
 * the manifest comes from the fixture's HTTP server; in media mode it is built from the zip names
 * in the module folder. handleUnattended() loads and stores it, together with the mandatory module
 * list, the mirror URL and the download directory, which Constants reads back. A console run on an
 * unreachable URL must print why the list is missing and return false.
 */
package com.beltavia.i4j.drtax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltavia.updater.Module2;
import com.beltavia.updater.UpdateManifest;
import com.install4j.api.screens.Console;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadManifestScreenTest
{
    @TempDir
    Path m_dir;

    @Test
    void webManifestComesFromTheUpdateServer() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, false))
        {
            assertTrue(f.manifestScreen().handleUnattended());

            UpdateManifest mft = Constants.getManifest(f.ic);
            Module2 drtax = mft.getModuleByName("DrTax3")[0];
            assertEquals("3.2.0", drtax.getVersion());
            assertEquals("DrTax3_1_S_3.2.0.zip", drtax.getUrl());
            // The module size is the byte length of the matching zip in the fixture folder.
            assertEquals(new File(f.modules, "DrTax3_1_S_3.2.0.zip").length(), drtax.getModuleSize());
            // Three LA entries are expected, while the server and ldap modules are left out of the
            // manifest entirely.
            assertEquals(3, mft.getModuleByName("LA").length);
            assertEquals(0, mft.getModuleByName("DrTaxServer3").length + mft.getModuleByName("ldap").length);
            assertEquals("DrTax3,DrTaxCore2,Reporting,H2Skin", Constants.getMandatoryModulesList(f.ic));
            // The mirror URL is the fixture server's base URL.
            assertEquals(f.server.getBaseUrl(), Constants.getMirrorServerUrl(f.ic));
        }
    }

    @Test
    void mediaManifestIsBuiltFromTheModuleFileNames() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, true))
        {
            // Adds an older ZH version for year Y plus three files that must not become modules.
            // These are a zip the fixture does not list and a name with too few parts; the .txt
            // file below is the third.
            ModuleJobs.zips(f.modules, "ZH_" + ModuleJobs.Y + "_N_0.9.0", "Unlisted_1_S_1.0.0", "Short_1");
            Files.write(new File(f.modules, "notes_1_S_1.txt").toPath(), new byte[1]);
            DownloadManifestScreen screen = f.manifestScreen();
            assertTrue(screen.handleUnattended());

            UpdateManifest mft = Constants.getManifest(f.ic);
            // ZH of type N may hold two entries, so this picks the one whose year is Y.
            Module2 zh = mft.getModuleByNameAndType("ZH", "N")[0].getYear() == ModuleJobs.Y
                    ? mft.getModuleByNameAndType("ZH", "N")[0] : mft.getModuleByNameAndType("ZH", "N")[1];
            // The 0.9.0 zip just added loses to the 1.1.0 one already in the folder.
            assertEquals("1.1.0", zh.getVersion());
            // Modules read from media carry an empty URL.
            assertEquals("", zh.getUrl());
            assertEquals(new File(f.modules, "ZH_" + ModuleJobs.Y + "_N_1.1.0.zip").length(), zh.getModuleSize());
            assertEquals(0, mft.getModuleByName("Unlisted").length + mft.getModuleByName("Short").length
                    + mft.getModuleByName("notes").length + mft.getModuleByName("DrTaxServer3").length);
            assertEquals(new File(f.dir, "Data").getAbsolutePath(), Constants.getDownloadDirectory(f.ic).getAbsolutePath());

            // With the media directory moved to a lower-case data folder, a second run must report
            // failure.
            f.ctx.setMediaDirectory(new File(f.dir, "data"), "setup.sh");
            assertFalse(screen.handleUnattended());
        }
    }

    @Test
    void consoleRunPrintsWhyTheModuleListIsMissing() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, false))
        {
            // Nothing is expected to answer on port 1 of the loopback address, so loading the
            // manifest fails.
            f.ic.setVariable("AutoupdateUrl", "http://127.0.0.1:1/");
            StringBuilder printed = new StringBuilder();
            // This Console proxy appends the first argument of every call, collecting all printed
            // text.
            Console console = (Console) Proxy.newProxyInstance(Console.class.getClassLoader(), new Class<?>[] {Console.class},
                    (p, m, a) -> printed.append(a[0]));

            assertFalse(f.manifestScreen().handleConsole(console));
            // The printed text also serves as the failure message, so a mismatch shows what was
            // printed.
            assertTrue(printed.toString().contains("The module list could not be loaded."), printed.toString());
        }
    }
}
