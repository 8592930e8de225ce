package com.beltavia.i4j.tm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltavia.i4j.drtax.ModuleJobs;
import com.beltavia.tm.config.ExistingConfiguration;
import com.beltavia.tm.config.ExistingInstallation;
import com.beltavia.updater.Module2;
import com.beltavia.updater.UpdateManifest;
import com.beltavia.updater.XmlSerializer;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallationUpdaterTest
{
    @TempDir
    Path m_dir;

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
            File zip = new File(f.modules, "DrTax3_1_S_3.2.0.zip"), lib = new File(inst, "data/lib/1S/DrTax3");

            assertTrue(upd.updateTaxManager(cfg.getConfigInfo(), drTax3("3.1.0"), zip, cfg));
            assertFalse(new File(lib, "3.1.0").exists());
            assertTrue(upd.updateTaxManager(cfg.getConfigInfo(), drTax3("3.10.0"), zip, cfg));
            assertTrue(new File(lib, "3.10.0/module.xml").isFile());

            existing.setServerInstallation(true);
            ExistingConfiguration server = new ExistingConfiguration(existing, 0);
            assertFalse(upd.updateTaxManager(server.getConfigInfo(), drTax3("3.11.0"), zip, server));
            assertFalse(upd.updateTaxManager(new ConfigurationInfo(1, "https://server:8443/"), drTax3("3.11.0"), zip, cfg));
            assertFalse(new File(lib, "3.11.0").exists());
        }
    }
}
