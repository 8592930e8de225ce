/*
 * Tests the upgrade installer on folders built under a JUnit temporary directory. earlier fakes a
 * previous installation from install4j's runtime jar and an optional response.varfile; context
 * builds a StandInContext with four unselected components and, if given, records the upgrade type
 * through Constants; scan runs UpgradeSummaryScreen unattended and checks the kind it detects and
 * the components it selects. Other tests run a single action (InitUpgrade, MirrorDrTaxExecutable,
 * UpgradeClientPart, PatchMacLauncherAction) or the whole upgrade.flow through StandInInstaller,
 * then inspect the files left behind.
 */
package com.beltavia.i4j.drtaxupgrade;

import static com.beltavia.updater.ZipExtractorHelperTest.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.beltavia.i4j.actions.PatchMacLauncherAction;
import com.beltavia.i4j.drtax.Constants;
import com.beltavia.i4j.persistence.PersistenseManager;
import com.beltavia.stubs.installer.StandInContext;
import com.beltavia.stubs.installer.StandInContext.Mode;
import com.beltavia.stubs.installer.StandInInstaller;
import com.install4j.api.Util;
import com.install4j.api.context.InstallationComponentSetup;
import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.bridge.SLF4JBridgeHandler;

/** The upgrade installer: InitUpgrade, UpgradeSummaryScreen, MirrorDrTaxExecutable, UpgradeClientPart, PatchMacLauncherAction. */
class UpgradeTest
{
    /**
     * JUnit gives each test a new temporary root; every helper resolves its names under it, so
     * tests never see each other's folders.
     */
    @TempDir
    Path m_dir;

    private File dir(String name)
    {
        // Only resolves the path; the folder itself is not created here.
        return m_dir.resolve(name).toFile();
    }

    private static void write(File file, String text) throws Exception
    {
        // Parent folders are made first so callers can write nested paths such as
        // ".install4j/response.varfile" in one call; if creating them fails, the write below
        // throws.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** An earlier installation: install4j's runtime folder, and a response.varfile with these lines unless null. */
    private File earlier(String name, String varfile) throws Exception
    {
        File dir = dir(name);
        write(new File(dir, ".install4j/i4jruntime.jar"), "");
        if (varfile != null)
            write(new File(dir, ".install4j/response.varfile"), "# install4j response file\n" + varfile);
        return dir;
    }

    /** The upgrade installer's context for the installation in dir, of this upgrade type unless null. */
    private static InstallerContext context(File dir, FolderContent type) throws Exception
    {
        // NET_CLIENT_DIR is the only compiler variable; the immutable singleton map is wrapped in
        // a HashMap so the context gets a mutable one.
        StandInContext ctx = new StandInContext("6000-test-upgrade", new java.util.HashMap<>(Collections.singletonMap("NET_CLIENT_DIR", "apps")));
        // All four components start unselected, so the selection scan asserts is exactly what the
        // screen chose.
        for (String c : new String[] {"Standalone", "Server", "wintools", "ClientComponent"})
            ctx.addComponent(c, c, false);
        ctx.setInstallationDirectory(dir);
        // With null no upgrade type is recorded, and the code under test must find one itself or
        // fail, as the last install in mirrorsTheLaunchersPerUpgradeType expects.
        if (type != null)
            Constants.setUpgradeType(ctx.getInstallerContext(), type);
        return ctx.getInstallerContext();
    }

    /** Scans dir unattended, checks its kind and the selected components, returns the context. */
    private static InstallerContext scan(File dir, FolderContent kind, String components) throws Exception
    {
        InstallerContext ctx = context(dir, null);
        UpgradeSummaryScreen screen = new UpgradeSummaryScreen();
        screen.setInstallerContext(ctx);
        // handleUnattended must return false for a NotSupported folder and true for every
        // recognized kind.
        assertEquals(kind != FolderContent.NotSupported, screen.handleUnattended());
        assertEquals(kind, screen.getInstallationType());
        // Selected names are joined with spaces in the context's component order and trimmed, so
        // no selection gives "".
        StringBuilder selected = new StringBuilder();
        for (InstallationComponentSetup c : ctx.getInstallationComponents())
            if (c.isSelected()) selected.append(c.getName()).append(' ');
        assertEquals(components, selected.toString().trim());
        return ctx;
    }

    @Test
    void initUpgradeTakesTheStoredInstallationType() throws Exception
    {
        InstallerContext ctx = context(dir("inst"), null);
        PersistenseManager pm = PersistenseManager.getPersistenseManager(ctx);
        // The stored type is saved before it is overwritten with 3 and put back in finally; if
        // none was stored, nothing is restored.
        Integer before = pm.getInstallationType();
        pm.setInstallationType(3);
        try
        {
            InitUpgrade action = new InitUpgrade();
            action.init(ctx);
            assertTrue(action.install(ctx));
            // InitUpgrade must copy the stored type 3 into the InstallationType variable and leave
            // the SLF4J bridge for java.util.logging installed.
            assertEquals(3, ctx.getVariable("InstallationType"));
            assertTrue(SLF4JBridgeHandler.isInstalled());
        }
        finally
        {
            if (before != null) pm.setInstallationType(before);
        }
    }

    @Test
    void flowUpgradesAServerAndItsClientsTwice() throws Exception
    {
        // A server installation whose varfile points at sibling data and clients folders; the
        // clients folder gets old launcher and jre files before the first run.
        File server = earlier("server", "InstallationType$Integer=1\nInstallationDataPath=" + dir("data")
                + "\nInstallationClientsPath=" + dir("clients") + "\n");
        write(new File(dir("clients"), "apps/DrCalc.exe"), "old");
        write(new File(dir("clients"), "apps/jre/bin/java"), "old");
        for (int run = 1; run <= 2; run++)
        {
            // Each run writes a new zip whose contents name the run, so after the second run the
            // files must read "new2", showing the second upgrade replaced the first one's files.
            zip(new File(server, "client-upgrade.zip"), "apps/DrTax.exe", "new" + run, "apps/jre/bin/java", "new" + run);
            StandInInstaller flow = StandInInstaller.load(new File("../stubs/flows/upgrade.flow"),
                    Collections.singletonMap("sys.installationDir", server.getPath()));

            assertEquals(0, flow.run(Mode.UNATTENDED));
            InstallerContext ctx = flow.getContext().getInstallerContext();
            assertEquals(FolderContent.Server, Constants.getUpgradeType(ctx));
            assertEquals(dir("clients").getAbsolutePath(), Constants.getInstallationClientsPath(ctx));
            // The zip holds apps/DrTax.exe, yet apps/DrCalc.exe in the clients folder must carry
            // its contents, so the flow both unpacks and mirrors the launcher.
            assertEquals("new" + run, read(new File(dir("clients"), "apps/DrCalc.exe")));
            assertEquals("new" + run, read(new File(dir("clients"), "apps/jre/bin/java")));
            // The flow deletes the zip after each run, which is why the loop writes it again.
            assertFalse(new File(server, "client-upgrade.zip").exists());
        }
        // After both runs the server's varfile must hold UpgradeType$Integer=2.
        assertTrue(read(new File(server, ".install4j/response.varfile")).contains("UpgradeType$Integer=2"));
    }

    @Test
    void summaryScreenTellsTheKindOfInstallation() throws Exception
    {
        dir("empty").mkdirs();
        // A folder without install4j's runtime is NotSupported, and nothing is selected.
        scan(dir("empty"), FolderContent.NotSupported, "");
        // The runtime jar without any response.varfile is read as a client part.
        scan(earlier("client", null), FolderContent.ClientPart, "ClientComponent");
        // InstallationType 0 gives Standalone with Standalone and wintools selected, and the data
        // path is taken from the varfile as an absolute path.
        InstallerContext ctx = scan(earlier("standalone", "InstallationType$Integer=0\nInstallationDataPath=/srv/data\n"),
                FolderContent.Standalone, "Standalone wintools");
        assertEquals(new File("/srv/data").getAbsolutePath(), Constants.getInstallationDataPath(ctx));
        dir("clients").mkdirs();
        // InstallationType 1 gives Server with Server and ClientComponent selected; the clients
        // folder exists beforehand and its path is taken from the varfile.
        ctx = scan(earlier("server", "InstallationType$Integer=1\nInstallationDataPath=/srv/data\nInstallationClientsPath=" + dir("clients") + "\n"),
                FolderContent.Server, "Server ClientComponent");
        assertEquals(dir("clients").getAbsolutePath(), Constants.getInstallationClientsPath(ctx));
        // an earlier upgrade's stored type: a client part stays one, a standalone is no client part
        scan(earlier("upgraded-client", "InstallationType$Integer=0\nUpgradeVersion$Integer=1\nUpgradeType$Integer=3\n"),
                FolderContent.ClientPart, "ClientComponent");
        // Both earlier upgrades have InstallationType 0, so the stored UpgradeType decides: 3
        // above gives ClientPart, 1 here gives Standalone.
        scan(earlier("upgraded-standalone", "InstallationType$Integer=0\nInstallationDataPath=/srv/data\nUpgradeVersion$Integer=1\nUpgradeType$Integer=1\n"),
                FolderContent.Standalone, "Standalone wintools");
    }

    @Test
    void mirrorsTheLaunchersPerUpgradeType() throws Exception
    {
        File client = dir("client");
        // The client folder holds a new DrTax.exe, old copies of DrCalc.exe and DrTaxOffice and a
        // stale macOS bundle.
        write(new File(client, "DrTax.exe"), "new");
        write(new File(client, "DrCalc.exe"), "old");
        write(new File(client, "Old.app/Contents/Info.plist"), "<plist/>");
        write(new File(client, "DrTaxOffice"), "old");
        File standalone = dir("standalone");
        write(new File(standalone, "DrTaxOffice"), "old");
        MirrorDrTaxExecutable action = new MirrorDrTaxExecutable();

        // For a client part, DrTax.exe's contents must replace DrCalc.exe and both Old.app and
        // DrTaxOffice must go; for a standalone only DrTaxOffice is removed.
        assertTrue(action.install(context(client, FolderContent.ClientPart)));
        assertEquals("new", read(new File(client, "DrCalc.exe")));
        assertFalse(new File(client, "Old.app").exists());
        assertFalse(new File(client, "DrTaxOffice").exists());
        assertTrue(action.install(context(standalone, FolderContent.Standalone)));
        assertFalse(new File(standalone, "DrTaxOffice").exists());
        // Without a recorded upgrade type the action must return false.
        assertFalse(action.install(context(standalone, null)));
    }

    /** UpgradeClientPart of client-upgrade.zip (these entries) in dir, for this upgrade type. */
    private static boolean upgradeClientPart(File dir, FolderContent type, String... entries) throws Exception
    {
        // The folder may not exist yet; it is made before the zip is written into it.
        dir.mkdirs();
        zip(new File(dir, "client-upgrade.zip"), entries);
        InstallerContext ctx = context(dir, type);
        UpgradeClientPart action = new UpgradeClientPart();
        // The zip is named relative to the installation folder; the one written into dir is the
        // one that must be consumed.
        action.setZipFile(new File("client-upgrade.zip"));
        action.init(ctx);
        return action.install(ctx);
    }

    @Test
    void unpacksOnlyTheAppsPartOfTheZipIntoAClientPart() throws Exception
    {
        File client = dir("client");
        write(new File(client, "jre/bin/java"), "old");

        // Only entries under apps/ are unpacked, with the prefix dropped: apps/DrTax.exe becomes
        // DrTax.exe. apps/jre/bin/java is not applied, as jre/bin/java still reads "old", and the
        // setup entries are ignored.
        assertTrue(upgradeClientPart(client, FolderContent.ClientPart,
                "apps/DrTax.exe", "new", "apps/jre/bin/java", "new", "setup/readme.txt", "setup"));
        assertEquals("new", read(new File(client, "DrTax.exe")));
        assertEquals("old", read(new File(client, "jre/bin/java")));
        assertFalse(new File(client, "setup").exists() || new File(client, "readme.txt").exists());
        // A successful run deletes the zip.
        assertFalse(new File(client, "client-upgrade.zip").exists());

        // For a standalone installation the action succeeds but unpacks nothing.
        assertTrue(upgradeClientPart(dir("standalone"), FolderContent.Standalone, "apps/DrTax.exe", "new"));
        assertFalse(new File(dir("standalone"), "DrTax.exe").exists());
    }

    @Test
    void refusesAnEntryThatLeavesTheClientFolder() throws Exception
    {
        // apps/../../evil.txt resolves two levels above the client folder, into m_dir; install
        // must return false and write nothing there.
        assertFalse(upgradeClientPart(dir("client"), FolderContent.ClientPart, "apps/../../evil.txt", "evil"));
        assertFalse(new File(m_dir.toFile(), "evil.txt").exists());
    }

    @Test
    void patchMacLauncherLeavesOtherSystemsAlone() throws Exception
    {
        // Skipped on macOS; elsewhere the action must succeed and leave the Info.plist byte for
        // byte unchanged.
        assumeFalse(Util.isMacOS());
        File plist = dir("inst/DrTax.app/Contents/Info.plist");
        String xml = "<plist><dict><key>CFBundleShortVersionString</key><string>1.0</string></dict></plist>";
        write(plist, xml);
        InstallerContext ctx = context(dir("inst"), null);
        PatchMacLauncherAction action = new PatchMacLauncherAction();
        // The launcher is named relative to the installation folder inst.
        action.setLauncher(new File("DrTax.app"));
        action.setKey("CFBundleShortVersionString");
        action.setValue("2.0");
        action.init(ctx);

        assertTrue(action.install(ctx));
        assertEquals(xml, read(plist));
    }
}
