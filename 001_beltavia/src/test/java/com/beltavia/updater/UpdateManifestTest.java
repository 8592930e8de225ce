/*
 * Checks how UpdateManifest merges a remote manifest with the library under
 * <InstallationDataPath>/lib/<year><type>/<name>/<version>. Only the newest local version of a
 * module is kept, and it is marked not downloadable. Remote years and types are added beside it. A
 * folder without a version level is ignored. Dependencies come from UPD_META/dependencies.xml in
 * an installed version folder.
 */
package com.beltavia.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.install4j.runtime.installer.InstallerVariables;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateManifestTest
{
    @TempDir
    Path m_dir;

    @Test
    void remoteManifestIsMergedOverTheLocalLibrary() throws Exception
    {
        new File(m_dir.toFile(), "lib/2024N/NPModule/1.2.0").mkdirs();
        // 1.10.0 has to beat 1.2.0, although "1.10.0" sorts first as text, so the parts must be
        // compared as numbers.
        new File(m_dir.toFile(), "lib/2024N/NPModule/1.10.0").mkdirs();
        // This folder has no version level below the module name, and the last assertion expects
        // it not to count as a module.
        new File(m_dir.toFile(), "lib/2023N/Old").mkdirs();
        // Installer variables are set globally and before the manifest is built, so the
        // constructor can find the library. Each test sets its own path because the value outlives
        // the test.
        InstallerVariables.setReplaceInstallerAndCompilerVariables(true);
        InstallerVariables.setVariable("InstallationDataPath", m_dir.toString());

        String remote = "<manifest><modules>"
                + "<module name=\"NPModule\"><year value=\"2025\"><type value=\"N\">"
                + "<version value=\"3.0\" relativeUrl=\"NPModule_2025_N_3.0.zip\" length=\"2048\"/></type></year></module>"
                + "<module name=\"JPModule\"><year value=\"2025\"><type value=\"J\">"
                + "<version value=\"1.0\" relativeUrl=\"JPModule_2025_J_1.0.zip\" length=\"10\"/></type></year></module>"
                + "</modules><products/></manifest>";
        UpdateManifest manifest = new UpdateManifest(XmlSerializer.fromXmlString(remote));

        Module2[] np = manifest.getModuleByName("NPModule");
        assertEquals(2, np.length);
        // The test does not rely on the order of the returned entries and picks them by year.
        Module2 local = np[0].getYear() == 2024 ? np[0] : np[1];
        assertEquals("1.10.0", local.getVersion());
        assertFalse(local.isDownloadable());
        Module2 remoteNp = np[0].getYear() == 2025 ? np[0] : np[1];
        assertEquals("NPModule_2025_N_3.0.zip", remoteNp.getUrl());
        assertEquals(2048, remoteNp.getModuleSize());
        // The type letter filters: JPModule exists only as type J.
        assertEquals(1, manifest.getModuleByNameAndType("JPModule", "J").length);
        assertEquals(0, manifest.getModuleByNameAndType("JPModule", "N").length);
        assertEquals(0, manifest.getModuleByName("Old").length);
    }

    @Test
    void installedModuleKeepsItsDependencies() throws Exception
    {
        File version = m_dir.resolve("lib/2024N/NPModule/1.2.0").toFile();
        new File(version, "UPD_META").mkdirs();
        Files.write(new File(version, "module.xml").toPath(), "<module/>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(version, "UPD_META/dependencies.xml").toPath(),
                "<dependencies><dependency module=\"Core\" minVersion=\"2\"/></dependencies>".getBytes(StandardCharsets.UTF_8));
        InstallerVariables.setReplaceInstallerAndCompilerVariables(true);
        InstallerVariables.setVariable("InstallationDataPath", m_dir.toString());

        // Even an empty remote manifest lists the installed module, with one dependency read from
        // its UPD_META file.
        UpdateManifest manifest = new UpdateManifest(XmlSerializer.fromXmlString("<manifest/>"));

        assertEquals(1, manifest.getModuleByName("NPModule")[0].getDependencies().size());
    }
}
