/*
 * Drives the download-components screen against a ModuleJobs fixture, which supplies an installer
 * context, a module folder and, in web mode, an HTTP server. The web tests attach the screen,
 * create its component, activate it and press Next. They then join the named download thread so
 * that every assertion reads a finished download. The media test instead reads the component list
 * that the fixture's components() step leaves in the context.
 */
package com.beltavia.i4j.drtax;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.install4j.api.context.ControlButtonType;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadComponentsScreenTest
{
    @TempDir
    Path m_dir;

    /**
     * Keeps the text before the first comma of each component entry, so an entry printing as
     * "DrTax3_1_S,..." yields "DrTax3_1_S". An entry without a comma would make indexOf return -1
     * and substring throw.
     */
    private static List<String> components(ModuleJobs f)
    {
        List<String> names = new ArrayList<>();
        for (Object m : Constants.getComponentList(f.ic))
            names.add(m.toString().substring(0, m.toString().indexOf(',')));
        return names;
    }

    @Test
    void webDownloadFetchesTheMandatoryModules() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, false).manifest())
        {
            DownloadComponentsScreen s = f.attach(new DownloadComponentsScreen());
            s.setNoSubInstaller(true);
            s.createComponent();
            s.willActivate();
            // next() returns false because the download runs on its own thread. The join below
            // waits for that thread before anything is checked.
            assertFalse(s.next());
            ModuleJobs.join("DownloadThread");

            assertEquals(asList("DrTax3_1_S", "DrTaxCore2_1_S", "Reporting_1_S", "H2Skin_1_S"), components(f));
            File modules = new File(Constants.getDownloadDirectory(f.ic), "modules");
            for (String zip : new String[] {"DrTax3_1_S_3.2.0", "DrTaxCore2_1_S_2.5.0", "Reporting_1_S_1.4.0", "H2Skin_1_S_1.0.0"})
                assertEquals(new File(f.modules, zip + ".zip").length(), new File(modules, zip + ".zip").length());
            // Exactly four entries, so the download folder holds the mandatory zips and nothing
            // else.
            assertEquals(4, modules.list().length);
        }
    }

    @Test
    void failedDownloadGivesTheButtonsBack() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, false).manifest())
        {
            DownloadComponentsScreen s = f.attach(new DownloadComponentsScreen());
            s.setNoSubInstaller(true);
            s.createComponent();
            s.willActivate();
            // Stops the server after activation, so the download that next() starts cannot reach
            // it.
            f.server.stop();
            f.server = null;
            assertFalse(s.next());
            ModuleJobs.join("DownloadThread");

            // After the failed download, both Next and Previous must be enabled again.
            assertTrue(f.ctx.getWizard().isButtonEnabled(ControlButtonType.NEXT));
            assertTrue(f.ctx.getWizard().isButtonEnabled(ControlButtonType.PREVIOUS));
        }
    }

    @Test
    void mediaInstallationListsTheSelectedModules() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, true).manifest().components())
        {

            List<String> names = components(f);
            // Five of the fixture's zips stay out of the selection, and two of them are named in
            // the check below.
            assertEquals(ModuleJobs.ZIPS.length - 5, names.size());
            assertTrue(names.containsAll(asList("DrTax3_1_S", "H2Skin_1_S", "LA_" + (ModuleJobs.Y - 2) + "_L", "MWST_5_M")));
            assertFalse(names.contains("PostgresSkin2_1_S") || names.contains("SwissTaxRates_2010_S"));
            // In media mode the download directory is the Data folder under the fixture folder.
            assertEquals(new File(f.dir, "Data").getAbsolutePath(), Constants.getDownloadDirectory(f.ic).getAbsolutePath());
        }
    }
}
