/*
 * Drives the network-client installer action and the server-side app.xml writer through a
 * StandInContext with desktop and notebook components. Each installer test writes
 * setup_configuration.xml into a media folder two levels below clients, so relative paths in that
 * file resolve from there. InitNetworkClientInstallation reads the file, selects the component
 * named by CLIENT_TYPE, and stores the installation type, server URL and client path. The last
 * test sets the clients path and the server URL, then reads back the properties that
 * WriteClientSetupXmlAction writes.
 */
package com.beltavia.i4j.drtax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltavia.stubs.installer.StandInContext;
import com.install4j.api.context.InstallationComponentSetup;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The network-client installer and the server's app.xml for it, through the stand-in context. */
class NetworkClientInstallationTest
{
    @TempDir
    Path m_dir;

    /** A context of the network-client installer of this CLIENT_TYPE, its media folder below the clients folder. */
    private InstallerContext context(String clientType, Map<String, String> compilerVars) throws Exception
    {
        // The variables go into the map before the context is built, and callers pass a fresh map
        // so values never leak between contexts.
        compilerVars.put("CLIENT_TYPE", clientType);
        compilerVars.put("APPLICATION_FOLDER", "NetClientTest");
        StandInContext ctx = new StandInContext("6000-test-netclient", compilerVars);
        ctx.addComponent("desktop", "Desktop", true);
        ctx.addComponent("notebook", "Notebook", true);
        // Because the media folder is clients/installers/linux, a relpath of ../../apps in the
        // setup file points at clients/apps.
        ctx.setMediaDirectory(media(), "setup.sh");
        return ctx.getInstallerContext();
    }

    private File media()
    {
        return m_dir.resolve("clients/installers/linux").toFile();
    }

    private void setup(String xml) throws Exception
    {
        // The folder is made on demand; a test that never calls setup has no setup file, which is
        // the missing-setup case.
        media().mkdirs();
        Files.write(new File(media(), "setup_configuration.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean install(InstallerContext ctx) throws UserCanceledException
    {
        InitNetworkClientInstallation action = new InitNetworkClientInstallation();
        // init runs before install, in the order the installer runs actions.
        action.init(ctx);
        return action.install(ctx);
    }

    private static String selected(InstallerContext ctx)
    {
        // The names of all selected components are run together, so "Desktop" means exactly that
        // one component was chosen.
        StringBuilder b = new StringBuilder();
        for (InstallationComponentSetup c : ctx.getInstallationComponents())
            if (c.isSelected()) b.append(c.getName());
        return b.toString();
    }

    @Test
    void desktopClientTakesTypePathAndUrlFromVersionTwoBesideTheInstaller() throws Exception
    {
        setup("<setup version=\"2\"><server-connection url=\"https://srv:9443/\"/><net-client relpath=\"../../apps\"/></setup>");
        m_dir.resolve("clients/apps").toFile().mkdirs();
        InstallerContext ctx = context("Desktop", new HashMap<>());

        assertTrue(install(ctx));
        // A desktop client gives installation type 4, and the next test shows that a notebook
        // client gives type 2.
        assertEquals(4, ctx.getVariable("InstallationType"));
        // Compared in canonical form, with the relpath's ../.. resolved.
        assertEquals(m_dir.resolve("clients/apps").toFile().getCanonicalPath(), Constants.getNetworkClientPath(ctx));
        assertEquals("https://srv:9443/", Constants.getServerUrl(ctx));
        assertEquals("Desktop", selected(ctx));
        assertTrue(Constants.getInstallationDataPath(ctx).endsWith("NetClientTest" + File.separator + "data"));
    }

    @Test
    void notebookClientTakesTheUrlOfVersionOne() throws Exception
    {
        setup("<setup version=\"1\"><server-connection name=\"srv\" port=\"8443\"/><net-client relpath=\"gone\"/></setup>");
        InstallerContext ctx = context("Notebook", new HashMap<>());

        assertTrue(install(ctx));
        assertEquals(2, ctx.getVariable("InstallationType"));
        // Version 1 builds the URL from name and port with no trailing slash, and it does not need
        // its relpath folder to exist.
        assertEquals("https://srv:8443", Constants.getServerUrl(ctx));
        assertEquals("Notebook", selected(ctx));
    }

    @Test
    void refusesAWrongOrMissingSetupAndAnUnknownClientType() throws Exception
    {
        // With no setup file yet, the action throws UserCanceledException instead of returning
        // false.
        assertThrows(UserCanceledException.class, () -> install(context("Desktop", new HashMap<>())));
        setup("<setup version=\"3\"><server-connection url=\"https://srv/\"/><net-client relpath=\"../../apps\"/></setup>");
        // An unknown setup version and a missing relpath folder both make install return false,
        // while an unknown client type throws.
        assertFalse(install(context("Notebook", new HashMap<>())));
        setup("<setup version=\"2\"><server-connection url=\"https://srv/\"/><net-client relpath=\"../../gone\"/></setup>");
        assertFalse(install(context("Desktop", new HashMap<>())));
        assertThrows(UserCanceledException.class, () -> install(context("Laptop", new HashMap<>())));
    }

    @Test
    void serverWritesTheNetworkClientsAppXml() throws Exception
    {
        Map<String, String> vars = new HashMap<>();
        vars.put("NET_CLIENT_DIR", "apps");
        vars.put("CLIENT_MODULE_BASE", "1");
        vars.put("CLIENT_MODULE_TYPE", "S");
        vars.put("CLIENT_MODULE_NAME", "DrTaxCore2");
        vars.put("CLIENT_STARTUP_CLASS", "com.beltavia.client.Main");
        InstallerContext ctx = context("Desktop", vars);
        Constants.setInstallationClientsPath(ctx, m_dir.resolve("clients").toString());
        Constants.setServerUrl(ctx, "https://srv:14673/");
        WriteClientSetupXmlAction action = new WriteClientSetupXmlAction();
        action.init(ctx);

        // The first run returns false because clients/apps, the folder NET_CLIENT_DIR names, is
        // not there yet; the same action succeeds once it is created.
        assertFalse(action.install(ctx));
        File apps = m_dir.resolve("clients/apps").toFile();
        apps.mkdirs();
        assertTrue(action.install(ctx));

        Properties app = new Properties();
        try (FileInputStream in = new FileInputStream(new File(apps, "app.xml")))
        {
            app.loadFromXML(in);
        }
        // ACTIVE_CONFIGURATION holds the index of the CONFIGURATION_ entry that carries the server
        // URL, stored as given with its trailing slash.
        assertEquals("https://srv:14673/", app.getProperty("CONFIGURATION_" + app.getProperty("ACTIVE_CONFIGURATION")));
        assertEquals("DrTaxCore2", app.getProperty("MODULE_NAME"));
        assertEquals("com.beltavia.client.Main", app.getProperty("STARTUP_CLASS"));
    }
}
