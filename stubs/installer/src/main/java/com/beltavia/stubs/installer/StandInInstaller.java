// Stand-in for the install4j installer: runs a flow's screens and actions in GUI, unattended or console mode.
package com.beltavia.stubs.installer;

import com.beltavia.stubs.installer.StandInContext.Mode;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.beans.Bean;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Screen;
import com.install4j.runtime.installer.InstallerVariables;
import com.install4j.runtime.installer.config.AbstractBeanConfig;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Runs a flow file, the stand-in's version of an install4j project.
 * <pre>
 * Flow format: UTF-8 lines "key=value"; blank lines and lines starting with # are skipped.
 *   id=1234-5678-9012-3456        application id (install registry key)
 *   compiler.NAME=value           compiler variable (sys.fullName, sys.shortName, sys.version have defaults)
 *   var.NAME=value                installer variable at start, a String; var.NAME$Integer|$Long|$Boolean|$StringArray=v
 *                                 gives that type (StringArray: comma-separated)
 *   component.ID=Name[,false]     installation component, selected unless ",false"
 *   launcher.ID=relative/file     launcher (getLauncherById)
 *   mediaDir=dir  mediaFile=name  sys.mediaDir / sys.mediaFile (default: the flow's folder, setup.sh)
 *   installationDir=dir           sys.installationDir (default ~/sys.shortName); ${installer:..} is replaced
 *   localization=i18n/x.utf8      custom localization, classpath resource or file (default i18n/custom_en.utf8)
 *   screen=class | action=class | uninstall=class   the beans in order (uninstall: runs uninstall(context))
 *   .PROPERTY=value               bean property of the bean above, set through its setter (String, int, long,
 *                                 boolean, double, File, String[] comma-separated, enum name); a value with ${..}
 *                                 for a non-String property becomes an install4j text override;
 *                                 .failureStrategy=CONTINUE (install4j's action failure strategy) lets the run
 *                                 go on after the action fails (default QUIT: roll back and stop)
 * Relative paths are taken from the flow's folder. NAME=value arguments on the command line set installer
 * variables after the flow's (NAME$Type=value too).
 * </pre>
 * Usage: StandInInstaller [-q|-c] flow [NAME=value ...]; the exit code is the run's.
 */
public class StandInInstaller {
    static final class Step {
        final String kind, type;
        final Map<String, String> props = new LinkedHashMap<>();
        Bean bean;
        /** install4j's failure strategy CONTINUE: a failed action is reported and the run goes on. */
        boolean continueOnFailure;

        Step(String kind, String type) { this.kind = kind; this.type = type; }
    }

    /** Unwinds the run with an exit code. */
    static final class Stop extends RuntimeException {
        final int rc;

        Stop(int rc) { super(null, null, false, false); this.rc = rc; }
    }

    final StandInContext ctx;
    final List<Step> steps = new ArrayList<>();
    final Deque<InstallAction> done = new ArrayDeque<>();
    final Map<Screen, JComponent> components = new HashMap<>();
    boolean completed;

    private StandInInstaller(StandInContext ctx) { this.ctx = ctx; }

    public StandInContext getContext() { return ctx; }

    /** Reads the flow, sets vars (NAME or NAME$Type keys) over the flow's variables, creates the beans. */
    public static StandInInstaller load(File flow, Map<String, String> vars) throws Exception {
        File dir = flow.getAbsoluteFile().getParentFile();
        Map<String, String> compiler = new LinkedHashMap<>(), other = new LinkedHashMap<>();
        List<Step> steps = new ArrayList<>();
        String id = null;
        for (String line : Files.readAllLines(flow.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (eq < 0) throw new IllegalArgumentException("Flow line without '=': " + line);
            String k = line.substring(0, eq).trim(), v = line.substring(eq + 1).trim();
            if (k.startsWith(".")) steps.get(steps.size() - 1).props.put(k.substring(1), v);
            else if (k.equals("screen") || k.equals("action") || k.equals("uninstall")) steps.add(new Step(k, v));
            else if (k.equals("id")) id = v;
            else if (k.startsWith("compiler.")) compiler.put(k.substring(9), v);
            else other.put(k, v);
        }
        StandInInstaller in = new StandInInstaller(new StandInContext(id, compiler));
        StandInContext ctx = in.ctx;
        ctx.setMediaDirectory(path(dir, other.getOrDefault("mediaDir", ".")), other.getOrDefault("mediaFile", "setup.sh"));
        for (Map.Entry<String, String> e : other.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            String[] p = v.split(",", 2);
            if (k.startsWith("var.")) in.setVariable(k.substring(4), v);
            else if (k.startsWith("component.")) ctx.addComponent(k.substring(10), p[0].trim(), p.length < 2 || Boolean.parseBoolean(p[1].trim()));
            else if (k.startsWith("launcher.")) ctx.addLauncher(k.substring(9), v);
            else if (k.equals("installationDir")) ctx.setInstallationDirectory(path(dir, InstallerVariables.replaceVariables(v)));
            else if (k.equals("localization")) ctx.loadLocalization(new File(v).isAbsolute() || !new File(dir, v).isFile() ? v : new File(dir, v).getPath());
            else if (!k.equals("mediaDir") && !k.equals("mediaFile")) throw new IllegalArgumentException("Unknown flow key: " + k);
        }
        if (vars != null) vars.forEach(in::setVariable);
        for (Step s : steps) {
            s.bean = (Bean) Class.forName(s.type).getDeclaredConstructor().newInstance();
            Map<String, String> overrides = new HashMap<>();
            s.continueOnFailure = "CONTINUE".equals(s.props.remove("failureStrategy"));
            s.props.forEach((k, v) -> setProperty(s.bean, k, v, overrides));
            AbstractBeanConfig.registerBeanSafeForElevatedHelper(s.bean, s.type, overrides);
            ctx.attach(s.bean);
            in.steps.add(s);
        }
        return in;
    }

    private static File path(File dir, String p) {
        File f = new File(p);
        return (f.isAbsolute() ? f : new File(dir, p)).getAbsoluteFile().toPath().normalize().toFile();
    }

    /** NAME=value as install4j's command line and response file take them (NAME$Integer=1 ...). */
    void setVariable(String name, String v) {
        int i = name.indexOf('$');
        String type = i < 0 ? "" : name.substring(i + 1);
        name = i < 0 ? name : name.substring(0, i);
        Object o = type.equals("Integer") ? Integer.valueOf(v) : type.equals("Long") ? Long.valueOf(v)
                : type.equals("Boolean") ? Boolean.valueOf(v) : type.equals("StringArray") ? v.split(",") : v;
        if (name.equals("sys.installationDir")) ctx.setInstallationDirectory(new File(v));
        else ctx.setVariable(name, o);
    }

    private static void setProperty(Bean bean, String name, String v, Map<String, String> overrides) {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : bean.getClass().getMethods()) {
            if (!m.getName().equals(setter) || m.getParameterCount() != 1) continue;
            Class<?> t = m.getParameterTypes()[0];
            if (v.contains("${") && t != String.class && t != File.class && t != String[].class) {
                overrides.put(name, v);
                return;
            }
            Object o = t == String.class ? v : t == int.class || t == Integer.class ? Integer.valueOf(v)
                    : t == long.class || t == Long.class ? Long.valueOf(v) : t == boolean.class || t == Boolean.class ? Boolean.valueOf(v)
                    : t == double.class || t == Double.class ? Double.valueOf(v) : t == File.class ? new File(v)
                    : t == String[].class ? v.split(",") : t.isEnum() ? enumValue(t, v) : null;
            if (o == null) continue;
            try {
                m.invoke(bean, o);
                return;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(bean.getClass().getName() + "." + name + "=" + v, e);
            }
        }
        throw new IllegalArgumentException("No usable setter for " + bean.getClass().getName() + "." + name);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class t, String v) { return Enum.valueOf(t, v); }

    /** Runs the flow; returns the exit code (0: done, 1: failed or canceled, or what finish(int) gave). */
    public int run(Mode mode) {
        ctx.setMode(mode);
        int rc;
        try {
            if (mode == Mode.GUI) {
                ctx.wizard.open();
                for (Step s : steps) if (s.bean instanceof Screen && !((Screen) s.bean).isCreateLazily()) ui(() -> component((Screen) s.bean));
            }
            rc = loop();
        } catch (Stop s) {
            rc = s.rc;
        } catch (UserCanceledException e) {
            rc = cancel();
        } catch (Throwable t) {
            t.printStackTrace();
            rc = rollback();
        } finally {
            ctx.wizard.close();
            if (mode == Mode.CONSOLE) ConsoleImpl.getInstance().cleanup();
        }
        if (rc == 0 && completed) {
            try {
                ctx.finishInstallation();
            } catch (Exception e) {
                e.printStackTrace();
                rc = 1;
            }
        }
        report(rc);
        return rc;
    }

    private int loop() throws Exception {
        int cur = forward(-1, 1, true, true), shown = -1;
        while (cur < steps.size()) {
            Screen s = (Screen) steps.get(cur).bean;
            if (ctx.mode != Mode.GUI) {
                boolean ok = ctx.mode == Mode.CONSOLE ? s.handleConsole(ConsoleImpl.getInstance()) : s.handleUnattended();
                check();
                if (!ok) return cancel();
                cur = forward(cur, 1, true, true);
                continue;
            }
            if (shown != cur) {
                ctx.wizard.events.clear();
                ctx.wizard.shown = shown = cur;
                boolean first = steps.subList(0, cur).stream().noneMatch(x -> x.bean instanceof Screen);
                boolean last = steps.subList(cur + 1, steps.size()).stream().noneMatch(x -> x.bean instanceof Screen);
                ui(() -> {
                    ctx.wizard.reset(s, first, last);
                    s.willActivate();
                    ctx.wizard.show(s, component(s));
                    s.activated();
                    return null;
                });
            }
            Object[] e = ctx.wizard.events.take();
            if (e[1] != null && (Integer) e[1] != cur) continue;
            String kind = (String) e[0];
            if (kind.equals("exit")) return ctx.exitCode;
            if (kind.equals("CANCEL") && ui(s::cancel)) return cancel();
            if (kind.equals("forward") || kind.equals("NEXT") && ui(s::next)) {
                ui(() -> { s.deactivated(); return null; });
                cur = kind.equals("NEXT") ? forward(cur, 1, true, true) : forward(cur, (Integer) e[2], (Boolean) e[3], (Boolean) e[4]);
            } else if (kind.equals("PREVIOUS") && ui(s::previous)) {
                int j = cur;
                while (--j >= 0) {
                    Screen p = steps.get(j).bean instanceof Screen ? (Screen) steps.get(j).bean : null;
                    if (p != null && !ui(() -> p.isHidden() || p.isHiddenForPrevious())) break;
                }
                if (j >= 0) {
                    ui(() -> { s.deactivated(); return null; });
                    cur = j;
                }
            }
        }
        completed = true;
        return 0;
    }

    /** The index of the count-th screen after from (or the end), running the actions passed on the way. */
    private int forward(int from, int count, boolean checkCondition, boolean executeActions) throws Exception {
        int j = from;
        while (++j < steps.size()) {
            Step st = steps.get(j);
            if (st.bean instanceof Screen) {
                Screen s = (Screen) st.bean;
                if (checkCondition && ui(() -> s.isHidden() || s.isHiddenForNext())) continue;
                if (--count <= 0) return j;
            } else if (executeActions) {
                runAction(st);
            }
        }
        return j;
    }

    private void runAction(Step st) {
        check();
        boolean ok;
        try {
            if (st.kind.equals("uninstall")) {
                ok = ((UninstallAction) st.bean).uninstall(ctx.getUninstallerContext());
            } else {
                done.push((InstallAction) st.bean);
                ok = ((InstallAction) st.bean).install(ctx.getInstallerContext());
            }
        } catch (UserCanceledException e) {
            throw new Stop(cancel());
        } catch (RuntimeException e) {
            if (e instanceof Stop) throw e;
            e.printStackTrace();
            ok = false;
        }
        check();
        if (!ok) {
            System.err.println("[stand-in] action failed: " + st.type);
            if (st.continueOnFailure) return;
            throw new Stop(rollback());
        }
    }

    /** Stops the run when finish/immediateExit or cancel() was called. */
    private void check() {
        if (ctx.exitCode != null) throw new Stop(ctx.exitCode);
        if (ctx.cancelling) throw new Stop(cancel());
    }

    private int cancel() {
        ctx.cancelling = true;
        System.err.println("[stand-in] installation canceled");
        return rollback();
    }

    /** Rolls the install actions run so far back, the last first (the failed one included). */
    private int rollback() {
        while (!done.isEmpty()) {
            InstallAction a = done.pop();
            try {
                a.rollback(ctx.getInstallerContext());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return 1;
    }

    private JComponent component(Screen s) { return components.computeIfAbsent(s, Screen::createComponent); }

    /** Calls c on the event thread in GUI mode, else directly. */
    private <T> T ui(Callable<T> c) throws Exception {
        if (ctx.mode != Mode.GUI || SwingUtilities.isEventDispatchThread()) return c.call();
        FutureTask<T> f = new FutureTask<>(c);
        SwingUtilities.invokeLater(f);
        try {
            return f.get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new RuntimeException(e.getCause());
        }
    }

    private void report(int rc) {
        System.out.println("[stand-in] exit code " + rc + (ctx.isErrorOccurred() ? " (error occurred)" : ""));
        System.out.println("[stand-in] installer variables:");
        for (String n : new TreeSet<>(ctx.getVariableNames())) {
            Object v = ctx.getVariable(n);
            System.out.println("  " + n + "=" + (v instanceof Object[] ? Arrays.toString((Object[]) v) : v));
        }
        System.out.println("[stand-in] installation directory: " + ctx.getInstallationDirectory());
        System.out.println("[stand-in] components: " + ctx.components.values());
        System.out.println("[stand-in] response file variables: " + ctx.getResponseFileVariables());
        System.out.println("[stand-in] files registered for uninstall:");
        ctx.uninstallFiles.forEach(f -> System.out.println("  " + f));
    }

    public static void main(String[] args) throws Exception {
        int i = 0;
        Mode mode = Mode.GUI;
        if (args.length > 0 && (args[0].equals("-q") || args[0].equals("-c"))) mode = args[i++].equals("-q") ? Mode.UNATTENDED : Mode.CONSOLE;
        if (i >= args.length) {
            System.err.println("Usage: StandInInstaller [-q|-c] <flow file> [NAME=value ...]");
            System.exit(2);
        }
        File flow = new File(args[i++]);
        Map<String, String> vars = new LinkedHashMap<>();
        for (; i < args.length; i++) {
            String a = args[i].startsWith("-V") ? args[i].substring(2) : args[i];
            int eq = a.indexOf('=');
            if (eq < 1) throw new IllegalArgumentException("Expected NAME=value: " + a);
            vars.put(a.substring(0, eq), a.substring(eq + 1));
        }
        System.exit(load(flow, vars).run(mode));
    }
}
