/*
 * Builds, in a temporary folder, the module media and installer context that the module screens
 * run against, and undoes what it registered on close. The constructor writes the module zips and
 * the module list, fills the compiler variables, creates the context and, in web mode, starts an
 * update server over the same folder. manifest, types and components then drive the screens in the
 * flows' order, each acting on the ApplicationTypes held for the context. installation builds an
 * installed standalone tree and registers it, and close reverses that and stops the server. The
 * static helpers build zips, search Swing trees, probe the default authenticator and wait for
 * worker threads.
 */
package com.beltavia.i4j.drtax;

import com.beltavia.stubs.installer.StandInContext;
import com.beltavia.stubs.updateserver.UpdateServer;
import com.beltavia.tm.config.ApplicationType;
import com.beltavia.tm.config.ApplicationTypes;
import com.beltavia.tm.config.InstallationComponent;
import com.beltavia.tm.loader.Bootstrap;
import com.install4j.api.beans.Bean;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.registry.InstallRegistry;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;

/**
 * Test data and context of the module jobs, set up as stubs/flows/main-*.flow set them up: module zips
 * in &lt;dir&gt;/Data/modules (the media, and the folder the update server stand-in serves), a stand-in
 * context with the flows' compiler variables, web mode (AutoupdateUrl pointing at the stand-in) or
 * media mode (IsCDInstallation, sys.mediaDir). The compiler variable AutoupdateUrl is given without its
 * trailing slash.
 */
public final class ModuleJobs implements AutoCloseable
{
    /**
     * Read once when the class loads, so every year in ZIPS and in the tests' expectations is
     * counted from the same current year.
     */
    public static final int Y = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Each name reads module_year_type_version, and the tests look modules up that way:
     * MWST_5_M_1.0.0 is reached through getYear(5), and yearless modules carry year 1, so
     * selected() reports them as Reporting_1 and the like. LA spans Y-2 to Y and ZH spans Y-1 to
     * Y, so the year-window rules have both included and excluded years to tell apart.
     */
    public static final String[] ZIPS = {"DrTax3_1_S_3.2.0", "DrTaxCore2_1_S_2.5.0", "DrTaxServer3_1_S_3.2.0",
            "Reporting_1_S_1.4.0", "H2Skin_1_S_1.0.0", "PostgresSkin2_1_S_1.0.0", "DrTaxCHSrvInstaller_1_S_3.2.0",
            "ZH_" + (Y - 1) + "_N_1.0.0", "ZH_" + Y + "_N_1.1.0", "ZH_" + Y + "_J_1.0.0", "MWST_5_M_1.0.0",
            "MWST_" + (Y - 1) + "_M_1.0.0", "MWST_" + Y + "_M_1.0.0", "ConverterMwst_1_S_1.0.0",
            "LA_" + (Y - 2) + "_L_1.0.0", "LA_" + (Y - 1) + "_L_1.0.0", "LA_" + Y + "_L_1.0.0", "TAXCALC_" + Y + "_T_1.0.0",
            "KL_" + Y + "_S_1.0.0", "CHTaxData_" + Y + "_S_1.0.0", "CHTaxData_2008_S_1.0.0", "SwissTaxRates_2010_S_1.0.0",
            "SnapformModule_1_S_1.0.0", "ldap_1_S_1.0.0"};
    /**
     * Written as ProductModuleList.xml beside the zips. The tests expect the server='false'
     * mandatory modules only for installation type 0, the server='true' ones only for type 1, and
     * unmarked Reporting for both. The server installer zip is on the media but not in this list.
     */
    static final String MODULE_LIST = "<modules><module name='DrTax3' mandatory='true' server='false'/>"
            + "<module name='DrTaxCore2' mandatory='true' server='false'/><module name='DrTaxServer3' mandatory='true' server='true'/>"
            + "<module name='Reporting' mandatory='true'/><module name='H2Skin' mandatory='true' server='false'/>"
            + "<module name='PostgresSkin2' mandatory='true' server='true'/><module name='ZH' mandatory='false'/>"
            + "<module name='MWST' mandatory='false'/><module name='ConverterMwst' mandatory='false'/><module name='LA' mandatory='false'/>"
            + "<module name='TAXCALC' mandatory='false'/><module name='KL' mandatory='false'/><module name='CHTaxData' mandatory='false'/>"
            + "<module name='SwissTaxRates' mandatory='false'/><module name='SnapformModule' mandatory='false'/>"
            + "<module name='ldap' mandatory='false' server='true'/></modules>";

    /**
     * modules is both the media's module folder and the folder the update server serves; data
     * becomes InstallationDataPath.
     */
    public final File dir, modules, data;
    /** The compiler variables (the context reads this map). */
    public final Map<String, String> compiler = new LinkedHashMap<>();
    public final StandInContext ctx;
    /**
     * The install4j view of ctx; every Constants and ApplicationTypes call in the tests goes
     * through it.
     */
    public final InstallerContext ic;
    /**
     * Null in media mode; it is set only when the constructor starts a server, and close stops it
     * only when set.
     */
    public UpdateServer server;
    /**
     * Installation folders registered by installation(), so that close can unregister each of them
     * under the same application id.
     */
    private final List<File> m_registered = new ArrayList<>();

    /** Zips and module list in dir/Data/modules, data folder dir/data; web mode unless cd. */
    public ModuleJobs(File dir, int installationType, boolean cd) throws IOException
    {
        this.dir = dir;
        modules = new File(dir, "Data/modules");
        data = new File(dir, "data");
        // The zips and the list are written before the server starts, so the server's folder
        // already holds them.
        zips(modules, ZIPS);
        Files.write(new File(modules, "ProductModuleList.xml").toPath(), MODULE_LIST.getBytes(StandardCharsets.UTF_8));
        // AutoupdateUrl starts as a placeholder on port 1; web mode replaces it below, and media
        // mode keeps it.
        String[][] vars = {{"UPD_PRODUCT_ID", "DRTAX3"}, {"AutoupdateUrl", "http://127.0.0.1:1/"},
                {"StandaloneMandatoryModules", "DrTax3,Reporting"}, {"StandaloneOptionalModules", "ZH"},
                {"ServerMandatoryModules", "DrTaxServer3"}, {"ServerOptionalModules", "ldap"},
                {"ServerInstallerModule", "DrTaxCHSrvInstaller"}, {"STANDALONE_MODULE_NAME", "DrTax3"},
                {"STANDALONE_MODULE_TYPE", "S"}, {"SERVER_MODULE_NAME", "DrTaxServer3"}, {"MODULE_NAME", "DrTaxServer3"}};
        for (String[] v : vars)
            compiler.put(v[0], v[1]);
        // The nanoTime suffix gives each fixture its own application id, so two fixtures in one
        // run never share registry entries.
        ctx = new StandInContext("4711-0815-0004-" + System.nanoTime(), compiler);
        ic = ctx.getInstallerContext();
        ic.setVariable("InstallationType", installationType);
        ic.setVariable("InstallationDataPath", data.getAbsolutePath());
        ic.setVariable("InstallationClientsPath", new File(dir, "client").getAbsolutePath());
        // The media directory is the fixture root with setup.sh as the launcher, which is where
        // sys.mediaDir points in media mode.
        ctx.setMediaDirectory(dir, "setup.sh");
        Constants.setCDInstallation(ic, cd);
        if (!cd)
        {
            // The port is not built here; it is read back from the server's base URL.
            server = UpdateServer.start(modules, 0);
            String base = server.getBaseUrl();
            compiler.put("AutoupdateUrl", base.substring(0, base.length() - 1));
        }
        // Starts from an empty set of application types for this context, so the screens in a test
        // build them from the manifest and the modules just written.
        ApplicationTypes.getInstance(ic).clear();
    }

    public <T extends Bean> T attach(T bean)
    {
        // Every screen and action goes through here, so it is bound to ctx before any of its
        // methods run; the bean comes back typed for chaining.
        return ctx.attach(bean);
    }

    /** DownloadManifestScreen as the flows hold it (no products). */
    public DownloadManifestScreen manifestScreen()
    {
        DownloadManifestScreen s = attach(new DownloadManifestScreen());
        s.setNoProduct(true);
        return s;
    }

    /** The manifest in UpdateManifest, as DownloadManifestScreen loads it. */
    public ModuleJobs manifest()
    {
        // Fails at once when the manifest download is refused, so no test runs on an empty
        // manifest; returning this lets the call chain onto the constructor inside
        // try-with-resources.
        if (!manifestScreen().handleUnattended())
            throw new IllegalStateException("no manifest");
        return this;
    }

    /** The application types ApplicationTypesSelectionScreen builds (advanced mode, as shown). */
    public ApplicationTypes types()
    {
        // Set first, because the tests show that with advanced mode off the screen hides itself
        // and clears the JP choice.
        Constants.setAdvancedSelectionMode(ic, true);
        ApplicationTypesSelectionScreen s = attach(new ApplicationTypesSelectionScreen());
        // Same order as the wizard, building the panel and then activating it; the screen fills
        // ApplicationTypes during these calls.
        s.createComponent();
        s.willActivate();
        return ApplicationTypes.getInstance(ic);
    }

    /** ComponentsList as the flows make it in media mode: standard selection, hidden rules, unattended download screen. */
    public ModuleJobs components()
    {
        // The calls follow the flow: the types screen settles the types, the hidden screen adds
        // the rule-driven modules, and only then is the component list downloaded. The visibility
        // results are ignored; only their side effects count.
        attach(new ApplicationTypesSelectionScreen()).isHidden();
        attach(new ModuleHiddenSelectionScreen()).isHiddenForNext();
        if (!attach(new DownloadComponentsScreen()).handleUnattended())
            throw new IllegalStateException("no components");
        return this;
    }

    /** "id_year" of each selected component of the type. */
    public static List<String> selected(ApplicationType type)
    {
        List<String> names = new ArrayList<>();
        for (InstallationComponent c : type.getSelectedComponents())
            names.add(c.getComponentName() + "_" + c.getModule().getYear());
        return names;
    }

    /** Writes &lt;name&gt;.zip for each name into dir: module.xml, and apps/README.txt. */
    public static void zips(File dir, String... names) throws IOException
    {
        // Creates dir even when no names are given; installation() relies on this to make its
        // library folder.
        dir.mkdirs();
        for (String n : names)
            zip(new File(dir, n + ".zip"), "module.xml", "<module name='" + n + "'/>", "apps/README.txt", n);
    }

    public static File zip(File file, String... namesAndContents) throws IOException
    {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
        {
            // Entry names and contents alternate in pairs and are written as UTF-8. An odd count
            // fails at the last name with an index error, and try-with-resources still closes the
            // stream.
            for (int i = 0; i < namesAndContents.length; i += 2)
            {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /**
     * A standalone installation as main-standalone.flow leaves it in inst (app.xml, configuration, DrTax3
     * 3.2.0 in its library, bin/TmLoader.jar from stubs/tmloader, response file) in the install registry.
     */
    public File installation(File inst, String moduleName) throws Exception
    {
        File lib = new File(inst, "data/lib"), cfg = new File(inst, "data/configuration.xml");
        // Only the version folder is created; no names are passed, so no zip is written into it.
        zips(new File(lib, "1S/DrTax3/3.2.0"));
        Files.write(cfg.toPath(), ("<configuration><lib-location>" + lib + "</lib-location></configuration>").getBytes(StandardCharsets.UTF_8));
        Properties app = new Properties();
        app.setProperty("MODULE_NAME", moduleName);
        app.setProperty("CONFIGURATION_0", cfg.getAbsolutePath());
        try (FileOutputStream out = new FileOutputStream(new File(inst, "app.xml")))
        {
            app.storeToXML(out, "");
        }
        new File(inst, ".install4j").mkdirs();
        Files.write(new File(inst, ".install4j/response.varfile").toPath(), "InstallationType$Integer=0\n".getBytes(StandardCharsets.UTF_8));
        File bin = new File(inst, "bin/TmLoader.jar");
        bin.getParentFile().mkdirs();
        // The loader is taken from wherever Bootstrap was loaded: a classes folder when run from a
        // build tree, otherwise a jar.
        Path loader = Paths.get(Bootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (Files.isDirectory(loader))
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bin)); Stream<Path> files = Files.walk(loader))
            {
                // Only regular files get entries; the directories follow from their paths.
                for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
                {
                    // Zip entry names need '/' separators, so platform separators from relativize
                    // are replaced.
                    out.putNextEntry(new ZipEntry(loader.relativize(p).toString().replace(File.separatorChar, '/')));
                    out.write(Files.readAllBytes(p));
                }
            }
        else
            Files.copy(loader, bin.toPath());
        // Registered under the context's id, the same id close uses to unregister this folder.
        InstallRegistry.registerApplication(ctx.getApplicationId(), inst, null);
        m_registered.add(inst);
        return inst;
    }

    /** The first component of this type below root, with this text when text is not null. */
    public static <T extends Component> T find(Component root, Class<T> type, String text)
    {
        // Depth-first pre-order: the root is tested before its children, so a matching container
        // wins over a matching descendant. A non-null text is read through AbstractButton, so text
        // lookups suit button types only.
        if (type.isInstance(root) && (text == null || text.equals(((AbstractButton) root).getText())))
            return type.cast(root);
        if (root instanceof Container)
            for (Component c : ((Container) root).getComponents())
            {
                T found = find(c, type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Waits for the screen's worker threads (by class name), then for the event thread. */
    /** What the default authenticator gives "proxy user/server": the proxy's user name, and a server's answer; then unsets it. */
    public static String authenticatorAnswers() throws Exception
    {
        try
        {
            return Authenticator.requestPasswordAuthentication("proxy.example", null, 3128, "http", "", "basic", null,
                    RequestorType.PROXY).getUserName() + "/" + Authenticator.requestPasswordAuthentication("server.example",
                    null, 443, "https", "", "basic", new URL("https://server.example/"), RequestorType.SERVER);
        }
        finally
        {
            // Resetting the default in finally keeps one test's authenticator from answering in
            // later tests, even when a request throws.
            Authenticator.setDefault(null);
        }
    }

    public static void join(String threadClass) throws Exception
    {
        // Threads are matched by simple class name and each is waited for up to 30 s; a thread
        // that has already ended returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getSimpleName().equals(threadClass))
                t.join(30000);
        // An empty task run with invokeAndWait returns only after the events queued before it are
        // handled, so UI updates posted by the workers are visible afterwards.
        javax.swing.SwingUtilities.invokeAndWait(() -> { });
    }

    @Override
    public void close()
    {
        // The server stops first, and then each registered folder is removed under the id it was
        // registered with.
        if (server != null)
            server.stop();
        for (File inst : m_registered)
            InstallRegistry.unregisterApplication(ctx.getApplicationId(), inst);
    }
}
