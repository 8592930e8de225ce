/*
 * Tests the screen that finds existing installations and the screen that updates them, both on a
 * ModuleJobs fixture. The upgrade screen runs first and stores the installations it found in the
 * installer context. The update screen reads them, starts an update thread on Next and lists each
 * configuration's status in a table, whose model update() returns. The tests check which
 * installations qualify and that a newer module is installed. They also check that a download
 * whose size differs from the manifest leaves the update unfinished.
 */
package com.beltavia.i4j.drtax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltavia.tm.config.ExistingConfiguration;
import com.beltavia.tm.config.ExistingInstallation;
import com.beltavia.tm.config.UpdateStatus;
import com.install4j.api.context.ControlButtonType;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

/** UpgradeOrInstallScreen and UpdateExistingInstallationsScreen, as main-update.flow runs them. */
class ExistingInstallationsTest
{
    @TempDir
    Path m_dir;

    /** Unattended and console runs never create the screen's component. */
    private static UpgradeOrInstallScreen upgradeScreen(ModuleJobs f)
    {
        return f.attach(new UpgradeOrInstallScreen());
    }

    /** Finds the installations, then presses Next on the update screen and waits for the update. */
    private static List<ExistingConfiguration> update(ModuleJobs f) throws Exception
    {
        // handleUnattended fills the installation list the update screen reads, so it must run
        // before that screen is attached.
        assertTrue(upgradeScreen(f).handleUnattended());
        UpdateExistingInstallationsScreen s = f.attach(new UpdateExistingInstallationsScreen());
        JComponent c = s.createComponent();
        s.willActivate();
        // next() returns false because the update runs on its own thread; the join waits for it
        // before the table is read.
        assertFalse(s.next());
        ModuleJobs.join("UpdateThread");
        // Searches the component tree for the first JTable and reads its status list.
        return ((UpdateExistingInstallationsScreen.StatusTableModel) ModuleJobs.find(c, JTable.class, null).getModel()).getList();
    }

    private static String nextButton(ModuleJobs f)
    {
        // The Next button's text shows whether the wizard has reached its finish state.
        return f.ctx.getWizard().getButtonText(ControlButtonType.NEXT);
    }

    @Test
    void upgradeScreenFindsTheUpdatableInstallations() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, true))
        {
            // With no installation present yet, the screen is hidden when reached by Next.
            assertTrue(upgradeScreen(f).isHiddenForNext());
            File inst = f.installation(new File(f.dir, "a"), "DrTax3");
            // An installation of another application must not be found.
            f.installation(new File(f.dir, "b"), "OtherApplication");

            assertTrue(upgradeScreen(f).handleUnattended());
            List<ExistingInstallation> found = Constants.getExistingInstallations(f.ic);
            assertEquals(1, found.size());
            assertEquals(inst, found.get(0).getInstallationPath());
            assertFalse(found.get(0).isServerInstallation());
            assertTrue(found.get(0).getConfigurations().get(0).isValid());
            // Finding an installation switches the installer into installation update mode.
            assertTrue(Constants.isInstallationUpdateMode(f.ic));
        }
    }

    /** Web: the TM module from the update server stand-in; media: from Data/modules, the loader gets -update_from. */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void updateInstallsTheNewerTmModuleAndRunsTheLoader(boolean media) throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, media))
        {
            // A 3.3.0 zip, newer than the 3.2.0 the fixture provides, is the update to install.
            ModuleJobs.zips(f.modules, "DrTax3_1_S_3.3.0");
            File inst = f.installation(new File(f.dir, "inst"), "DrTax3");

            assertEquals(UpdateStatus.Completed, update(f).get(0).getUpdateStatus());
            // The new module lands under the installation's data/lib/1S/DrTax3/3.3.0 folder.
            assertTrue(new File(inst, "data/lib/1S/DrTax3/3.3.0/module.xml").isFile());
            // Once the update completes, Next turns into the Finish button.
            assertEquals(f.ctx.getMessage("ButtonFinish"), nextButton(f));
        }
    }

    @Test
    void downloadOfAnotherSizeThanTheManifestsFails() throws Exception
    {
        try (ModuleJobs f = new ModuleJobs(m_dir.toFile(), 0, true))
        {
            File inst = f.installation(new File(f.dir, "inst"), "DrTax3");
            byte[] zip = Files.readAllBytes(new File(f.modules, "DrTax3_1_S_3.2.0.zip").toPath());
            HttpServer lying = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            String base = "http://127.0.0.1:" + lying.getAddress().getPort() + "/";
            // Paths ending in GetServer get this server's own base URL, and paths ending in
            // Manifest get a manifest declaring one byte more than the real zip. Every other path
            // gets the zip itself.
            lying.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                byte[] body = path.endsWith("GetServer") ? base.getBytes(StandardCharsets.UTF_8) : path.endsWith("Manifest")
                        ? ("<manifest><modules><module name='DrTax3'><year value='1'><type value='S'><version value='3.3.0'"
                                + " relativeUrl='DrTax3_1_S_3.3.0.zip' length='" + (zip.length + 1) + "'/></type></year></module>"
                                + "</modules></manifest>").getBytes(StandardCharsets.UTF_8) : zip;
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            lying.start();
            // Switches to web mode, so the module is fetched from this server instead of the media
            // folder.
            Constants.setCDInstallation(f.ic, false);
            f.ic.setVariable("AutoupdateUrl", base);
            try
            {
                // The size mismatch leaves the configuration's status at Unknown instead of
                // Completed.
                assertEquals(UpdateStatus.Unknown, update(f).get(0).getUpdateStatus());
            }
            finally
            {
                // Stopping in finally releases the port even when the assertion fails.
                lying.stop(0);
            }
            // No 3.3.0 folder may be left behind, and Next must not become Finish.
            assertFalse(new File(inst, "data/lib/1S/DrTax3/3.3.0").exists());
            assertNotEquals(f.ctx.getMessage("ButtonFinish"), nextButton(f));
        }
    }
}
