/*
 * Tests for InstallationUpdater against an installation that ModuleJobs builds in the JUnit temp
 * folder. That installation is parsed with InstallationParser and wrapped in ExistingConfiguration
 * before each updater call. updateTaxManager is expected to unpack a module zip into
 * data/lib/1S/DrTax3/<version> only under three conditions: the offered version is newer, the zip
 * is readable, and both the configuration info and the existing configuration describe a local
 * client. In every other case it returns false or leaves no folder. updateConfiguration is
 * expected to reach UpdateStatus.Completed even when a stored configuration URL is very long.
 */
package com.beltavia.i4j.tm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltavia.i4j.drtax.ModuleJobs;
import com.beltavia.tm.config.ExistingConfiguration;
import com.beltavia.tm.config.ExistingInstallation;
import com.beltavia.tm.config.UpdateStatus;
import com.beltavia.updater.Module2;
import com.beltavia.updater.UpdateManifest;
import com.beltavia.updater.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallationUpdaterTest
{
    @TempDir
    Path m_dir;

    /**
     * Wraps a one-module manifest (DrTax3, year 1, type S) and returns its first match. The
     * version is pasted into the XML attribute unescaped, so it must not contain a single quote.
     */
    private static Module2 drTax3(String version) throws Exception
    {
        return new UpdateManifest(XmlSerializer.fromXmlString("<manifest><modules><module name='DrTax3'><year value='1'><type value='S'>"
                + "<version value='" + version + "' relativeUrl='' length='1'/></type></year></module></modules></manifest>"))
                .getModuleByName("DrTax3")[0];
    }

    @Test
    void onlyANewerModuleIsUnpackedAndOnlyIntoALocalClientConfiguration() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, true))
        {
            File inst = f.installation(new File(f.dir, "inst"), "DrTax3");
            ExistingInstallation existing = new InstallationParser(inst.getPath(), f.ic).parseInstallation();
            ExistingConfiguration cfg = new ExistingConfiguration(existing, 0);
            InstallationUpdater upd = new InstallationUpdater(f.ic);
            // The zip's file name says 3.2.0, but the folder the module lands in is named by the
            // Module2 version. The 3.10.0 folder checked below shows this.
            File zip = new File(f.modules, "DrTax3_1_S_3.2.0.zip"), lib = new File(inst, "data/lib/1S/DrTax3");

            // A version that is not newer still returns true, but no folder is created for it.
            assertTrue(upd.updateTaxManager(cfg.getConfigInfo(), drTax3("3.1.0"), zip, cfg));
            assertFalse(new File(lib, "3.1.0").exists());
            // 3.10.0 has to rank above the installed version. A plain text comparison would put
            // "3.10.0" below "3.2.0", so the parts must be compared as numbers.
            assertTrue(upd.updateTaxManager(cfg.getConfigInfo(), drTax3("3.10.0"), zip, cfg));
            assertTrue(new File(lib, "3.10.0/module.xml").isFile());
            // A file that is not a zip makes the update report false instead of throwing.
            File broken = new File(f.dir, "broken.zip");
            Files.write(broken.toPath(), "no zip".getBytes(StandardCharsets.UTF_8));
            assertFalse(upd.updateTaxManager(cfg.getConfigInfo(), drTax3("3.10.1"), broken, cfg));

            // Flipping the parsed installation to server makes a new configuration whose own info
            // refuses the update.
            existing.setServerInstallation(true);
            ExistingConfiguration server = new ExistingConfiguration(existing, 0);
            assertFalse(upd.updateTaxManager(server.getConfigInfo(), drTax3("3.11.0"), zip, server));
            // A ConfigurationInfo of kind 1 with a server URL is also refused, even though the
            // client configuration is passed alongside it.
            assertFalse(upd.updateTaxManager(new ConfigurationInfo(1, "https://server:8443/"), drTax3("3.11.0"), zip, cfg));
            // Neither refused call may leave a partly unpacked 3.11.0 folder behind.
            assertFalse(new File(lib, "3.11.0").exists());
        }
    }

    /** The loader may write more than a pipe holds: the update still ends. */
    @Test
    void updateEndsWhateverTheLoaderWrites() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, true))
        {
            File inst = f.installation(new File(f.dir, "inst"), "DrTax3");
            // app.xml is an XML properties file. It is read, changed and written back so the
            // parser sees the long CONFIGURATION_1 entry.
            Properties app = new Properties();
            try (FileInputStream in = new FileInputStream(new File(inst, "app.xml")))
            {
                app.loadFromXML(in);
            }
            // 100000 repeated characters push the value far beyond what a process pipe buffers.
            // The updater must therefore keep draining the loader's output while the loader runs.
            app.setProperty("CONFIGURATION_1", "https://server.example:8443/" + String.join("", Collections.nCopies(100000, "a")));
            try (FileOutputStream out = new FileOutputStream(new File(inst, "app.xml")))
            {
                app.storeToXML(out, "");
            }
            ExistingConfiguration cfg = new ExistingConfiguration(new InstallationParser(inst.getPath(), f.ic).parseInstallation(), 0);
            // The preemptive timeout turns a blocked updater into a failure after 60 seconds
            // instead of a hanging build.
            assertEquals(UpdateStatus.Completed, assertTimeoutPreemptively(Duration.ofSeconds(60),
                    () -> new InstallationUpdater(f.ic).updateConfiguration(new ConfigurationInfo(1, "https://server.example:8443/"), cfg)));
        }
    }
}
