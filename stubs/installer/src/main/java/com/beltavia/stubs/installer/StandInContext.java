// Stand-in for the install4j installer: the installer/uninstaller context a real installer hands its beans.
package com.beltavia.stubs.installer;

import com.exe4j.runtime.util.ResourceHelper;
import com.install4j.api.actions.Action;
import com.install4j.api.beans.Bean;
import com.install4j.api.beans.ScriptProperty;
import com.install4j.api.context.*;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.*;
import com.install4j.runtime.beans.actions.misc.VariableSelectionMode;
import com.install4j.runtime.beans.applications.InstallerApplication;
import com.install4j.runtime.installer.ContextImpl;
import com.install4j.runtime.installer.ContextInt;
import com.install4j.runtime.installer.InstallerVariables;
import com.install4j.runtime.installer.config.AbstractBeanConfig;
import com.install4j.runtime.installer.config.InstallerConfig;
import com.install4j.runtime.installer.frontend.Messages;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;
import com.install4j.runtime.installer.helper.registry.InstallRegistry;

import javax.swing.JPanel;
import java.io.*;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Holds what install4j's context holds and answers for it through {@link #getInstallerContext()}, a proxy
 * that is InstallerContext, UninstallerContext and the runtime's ContextInt at once (members the project
 * does not call throw UnsupportedOperationException). Variables live in install4j's own store
 * (InstallerVariables), messages in install4j's Messages; creating a context resets both, as a new
 * installer process would. A test hands one bean its context with {@link #attach}.
 */
public class StandInContext {
    /** How the installer runs: install4j's GUI, unattended (-q) and console (-c) modes. */
    public enum Mode { GUI, UNATTENDED, CONSOLE }

    final String appId;
    final Map<String, String> compilerVariables;
    final Map<String, InstallationComponentSetup> components = new LinkedHashMap<>();
    final Map<String, LauncherSetup> launchers = new LinkedHashMap<>();
    final List<File> uninstallFiles = new ArrayList<>();
    final Wizard wizard = new Wizard(this);
    final Object proxy;
    Mode mode = Mode.UNATTENDED;
    volatile boolean errorOccurred, cancelling;
    /** Set by finish(int) and immediateExit(int): the run stops with this exit code. */
    volatile Integer exitCode;

    public StandInContext() throws IOException {
        this(null, null);
    }

    /** A context for applicationId (default 0000-0000-0000-0000) with these compiler variables. */
    public StandInContext(String applicationId, Map<String, String> compilerVars) throws IOException {
        appId = applicationId == null ? "0000-0000-0000-0000" : applicationId;
        compilerVariables = compilerVars == null ? new LinkedHashMap<>() : compilerVars;
        compilerVariables.putIfAbsent("sys.fullName", "Stand-in Application");
        compilerVariables.putIfAbsent("sys.shortName", "standin");
        compilerVariables.putIfAbsent("sys.version", "1.0");
        proxy = proxy(this, InstallerContext.class, UninstallerContext.class, ContextInt.class);
        ContextImpl.clearContext();
        ContextImpl.setSingleContextInt((ContextInt) proxy);
        ContextImpl.setCurrentContext((Context) proxy);
        File runtimeDir = Files.createTempDirectory("i4j_standin").toFile();
        runtimeDir.deleteOnExit();
        writeConfig(new File(runtimeDir, "i4jparams.conf"));
        ResourceHelper.setRuntimeDir(runtimeDir);
        field(InstallerConfig.class, "currentConfig", InstallerConfig.getConfigFromFile(new File(runtimeDir, "i4jparams.conf")));
        field(InstallerConfig.class, "currentApplicationId", "installer");
        field(InstallerConfig.class, "currentApplication", new InstallerApplication());
        InstallerVariables.clearVariables();
        InstallerVariables.setReplaceInstallerAndCompilerVariables(true);
        InstallerVariables.setReplaceI18nVariables(true);
        InstallerVariables.initUserVars();
        Map<String, Object> sys = new HashMap<>();
        InstallerVariables.initSystemVars(sys);
        sys.forEach(InstallerVariables::setVariable);
        for (String n : new String[] {"sys.fullName", "sys.shortName", "sys.version"})
            setVariable(n, compilerVariables.get(n));
        setVariable("sys.applicationId", appId);
        setVariable("sys.languageId", "en");
        setVariable("sys.programGroupDisabled", Boolean.FALSE);
        setVariable("sys.programGroupName", compilerVariables.get("sys.fullName"));
        setVariable("sys.programGroupAllUsers", Boolean.TRUE);
        setMediaDirectory(new File(".").getAbsoluteFile().getParentFile(), "setup.sh");
        setInstallationDirectory(new File(System.getProperty("user.home"), compilerVariables.get("sys.shortName")));
        registerResponseFileVariable("sys.installationDir");
        registerResponseFileVariable("sys.languageId");
        setMode(Mode.UNATTENDED);
        loadLocalization("i18n/custom_en.utf8");
    }

    /** Reads a private static field of the runtime (sets it first when a value is given). */
    static Object field(Class<?> c, String name, Object... value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            if (value.length > 0) f.set(null, value[0]);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A proxy for the interfaces that calls target's public method of the same name and parameters. */
    static Object proxy(Object target, Class<?>... types) {
        return Proxy.newProxyInstance(StandInContext.class.getClassLoader(), types, (p, m, a) -> {
            if (m.getName().equals("equals")) return p == a[0];
            Method t;
            try {
                t = target.getClass().getMethod(m.getName(), m.getParameterTypes());
            } catch (NoSuchMethodException e) {
                throw new UnsupportedOperationException("The stand-in installer does not implement " + m);
            }
            try {
                t.setAccessible(true);
                return t.invoke(target, a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    // ---- for tests and the stand-in installer ----

    public InstallerContext getInstallerContext() { return (InstallerContext) proxy; }

    public UninstallerContext getUninstallerContext() { return (UninstallerContext) proxy; }

    /** Hands a bean its context as install4j does: screens get set*Context, actions init(Context). */
    public <T extends Bean> T attach(T bean) {
        if (AbstractBeanConfig.getTextOverrides(bean) == null)
            AbstractBeanConfig.registerBeanSafeForElevatedHelper(bean, bean.getClass().getSimpleName(), new HashMap<>());
        if (bean instanceof FormPanelContainer) ((FormPanelContainer) bean).setFormPanel(new JPanel(), (FormEnvironment) proxy(new Object() {
            final Map<String, Object> vars = new HashMap<>();
            public Object getFormVariable(String n) { return vars.get(n); }
            public void setFormVariable(String n, Object v) { vars.put(n, v); }
            public Set<String> getFormVariableNames() { return vars.keySet(); }
            // The form environment handed to form screens has no components: getFormComponents and
            // getFormComponentTree are always empty, and handleConsole, saveFormComponents and
            // isInitialized report true without doing anything. install4j's environment instead
            // reflects the form components configured for the screen.
            public FormComponent[] getFormComponents() { return new FormComponent[0]; }
            public List<?> getFormComponentTree() { return Collections.emptyList(); }
            public boolean handleConsole(com.install4j.api.screens.Console c) { return true; }
            public boolean saveFormComponents() { return true; }
            public boolean isInitialized() { return true; }
            public void resetFormComponents() { }
            public void reinitializeFormComponents() { }
            public Screen getScreen() { return (Screen) bean; }
        }, FormEnvironment.class));
        if (bean instanceof InstallerScreen) ((InstallerScreen) bean).setInstallerContext(getInstallerContext());
        else if (bean instanceof UninstallerScreen) ((UninstallerScreen) bean).setUninstallerContext(getUninstallerContext());
        if (bean instanceof Action) ((Action) bean).init((Context) proxy);
        return bean;
    }

    public void setMode(Mode m) {
        mode = m;
        InstallerUtil.setUnattended(m == Mode.UNATTENDED);
        InstallerUtil.setConsole(m == Mode.CONSOLE);
    }

    public void addComponent(String id, String name, boolean selected) {
        boolean[] sel = {selected};
        components.put(id, (InstallationComponentSetup) proxy(new Object() {
            public String getId() { return id; }
            public String getName() { return name; }
            public boolean isSelected() { return sel[0]; }
            public void setSelected(boolean s) { sel[0] = s; }
            public String toString() { return id + (sel[0] ? " (selected)" : ""); }
        }, InstallationComponentSetup.class));
    }

    public void addLauncher(String id, String relativeFileName) {
        launchers.put(id, (LauncherSetup) proxy(new Object() {
            public String getId() { return id; }
            public String getName() { return id; }
            public String getRelativeFileName() { return relativeFileName; }
        }, LauncherSetup.class));
    }

    public void setMediaDirectory(File dir, String mediaFileName) {
        setVariable("sys.mediaDir", dir.getAbsolutePath());
        setVariable("sys.mediaFile", new File(dir, mediaFileName).getAbsolutePath());
    }

    /** Loads install4j's English messages plus the custom localization (classpath resource or file). */
    public void loadLocalization(String custom) throws IOException {
        Properties p = new Properties();
        p.load(reader(Messages.class.getResourceAsStream("/com/install4j/runtime/messages/messages_en.utf8")));
        InputStream in = StandInContext.class.getClassLoader().getResourceAsStream(custom);
        if (in == null && new File(custom).isFile()) in = new FileInputStream(custom);
        if (in == null) System.err.println("[stand-in] custom localization not found: " + custom);
        else p.load(reader(in));
        Messages.setMessages(new ResourceBundle() {
            protected Object handleGetObject(String key) { return p.getProperty(Messages.keyWithoutLeadingDot(key)); }
            public Enumeration<String> getKeys() { return Collections.enumeration(p.stringPropertyNames()); }
        });
    }

    private static Reader reader(InputStream in) { return new InputStreamReader(in, StandardCharsets.UTF_8); }

    public List<File> getUninstallFiles() { return uninstallFiles; }

    /** The variables install4j's store will write to the response file. */
    @SuppressWarnings("unchecked")
    public Set<String> getResponseFileVariables() {
        return new TreeSet<>((Set<String>) field(InstallerVariables.class, "responseFileVariables"));
    }

    public Wizard getWizard() { return wizard; }

    /**
     * What install4j leaves in a good installation: .install4j/response.varfile (the response-file variables),
     * .install4j/i4jruntime.jar, .install4j/i4jparams.conf, and the directory in the install registry.
     */
    public File finishInstallation() throws IOException {
        File dir = getInstallationDirectory(), i4j = new File(dir, ".install4j");
        i4j.mkdirs();
        Files.write(new File(i4j, "response.varfile").toPath(),
                InstallerVariables.getResponseFileContent(VariableSelectionMode.EXCLUDE, new String[0]));
        Files.copy(Paths.get(jar(InstallerVariables.class)), new File(i4j, "i4jruntime.jar").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        writeConfig(new File(i4j, "i4jparams.conf"));
        InstallRegistry.registerApplication(appId, dir, null);
        return i4j;
    }

    private static java.net.URI jar(Class<?> c) {
        try {
            return c.getProtectionDomain().getCodeSource().getLocation().toURI();
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The part of install4j's i4jparams.conf that InstallerConfig and ApplicationRegistry read. */
    void writeConfig(File f) throws IOException {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config install4jVersion=\"11.0.5\">\n")
                .append("<general applicationId=\"").append(xml(appId)).append("\" applicationName=\"")
                .append(xml(compilerVariables.get("sys.fullName"))).append("\" applicationVersion=\"")
                .append(xml(compilerVariables.get("sys.version"))).append("\" mediaSetId=\"1\"/>\n<compilerVariables>\n");
        compilerVariables.forEach((k, v) -> b.append("<variable name=\"").append(xml(k)).append("\" value=\"").append(xml(v)).append("\"/>\n"));
        Files.write(f.toPath(), b.append("</compilerVariables>\n</config>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    // ---- Context, InstallerContext, UninstallerContext, ContextInt ----

    public String getMessage(String key) { return Messages.getString(key); }

    public String getMessage(String key, Object... args) { return Messages.formatString(key, args); }

    public File getInstallationDirectory() {
        Object d = getVariable("sys.installationDir");
        return d == null ? null : new File(d.toString());
    }

    public void setInstallationDirectory(File dir) { setVariable("sys.installationDir", dir.getAbsolutePath()); }

    public String getApplicationId() { return appId; }

    public String getApplicationName() { return compilerVariables.get("sys.fullName"); }

    public WizardContext getWizardContext() { return (WizardContext) wizard.proxy; }

    public ProgressInterface getProgressInterface() {
        return mode == Mode.CONSOLE ? ConsoleImpl.getInstance() : (ProgressInterface) wizard.proxy;
    }

    public Collection<InstallationComponentSetup> getInstallationComponents() { return components.values(); }

    public LauncherSetup getLauncherById(String id) { return launchers.get(id); }

    public boolean isCancelling() { return cancelling; }

    public File getDestinationFile(File f) { return f.isAbsolute() ? f : new File(getInstallationDirectory(), f.getPath()); }

    public Object getVariable(String name) { return InstallerVariables.getVariable(name); }

    public boolean getBooleanVariable(String name) { return InstallerVariables.getBooleanVariable(name); }

    public void setVariable(String name, Object value) { InstallerVariables.setVariable(name, value); }

    public Set<String> getVariableNames() { return InstallerVariables.getVariableNames(); }

    public String getCompilerVariable(String name) { return compilerVariables.get(name); }

    /** Runs no script; stands in for the console screen-change handler, which prints a screen's title. */
    public Object runScript(ScriptProperty script, Bean bean, Object... args) {
        if (args.length == 2 && args[0] instanceof com.install4j.api.screens.Console) ((com.install4j.api.screens.Console) args[0]).println(args[1] + "\n");
        // Every call answers null, whereas install4j's runScript returns the value that the script
        // evaluates to.
        return null;
    }

    /** install4j's goForward: leaves the current screen without next(), for n screens (GUI only). */
    public void goForward(int n, boolean checkCondition, boolean executeActions) {
        wizard.post("forward", n, checkCondition, executeActions);
    }

    public boolean isErrorOccurred() { return errorOccurred; }

    public void setErrorOccurred(boolean e) { errorOccurred = e; }

    public void registerResponseFileVariable(String name) { InstallerVariables.registerResponseFileVariable(name); }

    public void finish(int rc) { immediateExit(rc); }

    public void immediateExit(int rc) {
        exitCode = rc;
        wizard.post("exit");
    }

    public void registerUninstallFile(File f) { uninstallFiles.add(f); }

    public String toString() { return "StandInContext[" + appId + "]"; }
}
