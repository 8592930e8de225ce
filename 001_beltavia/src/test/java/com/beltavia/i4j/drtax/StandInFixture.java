package com.beltavia.i4j.drtax;

import com.beltavia.stubs.installer.StandInContext;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Shared fixtures of the main installer's tests: the stand-in context with the flows' compiler
 * variables and components, screens shown as the wizard shows them, and lookups in their Swing trees.
 */
public final class StandInFixture
{
    public static final String APP_ID = "4711-0815-2024-0099";

    private StandInFixture()
    {
    }

    /** A context as stubs/flows/*.flow give it; extra compiler variables come as name, value pairs. */
    public static StandInContext context(String... compilerVars) throws IOException
    {
        Map<String, String> vars = new LinkedHashMap<>();
        vars.put("APPLICATION_FOLDER", "Beltavia");
        vars.put("ExpressInstaller", "0");
        vars.put("OptionsFileName", "beltavia.vmoptions");
        for (int i = 0; i < compilerVars.length; i += 2)
            vars.put(compilerVars[i], compilerVars[i + 1]);
        StandInContext ctx = new StandInContext(APP_ID, vars);
        ctx.addComponent("standalone", "Standalone", false);
        ctx.addComponent("server", "Server", false);
        ctx.addComponent("wintools", "wintools", false);
        return ctx;
    }

    /** Creates the attached screen's component and activates it on the event thread, as the wizard does. */
    public static JComponent show(InstallerScreen screen) throws Exception
    {
        JComponent[] c = new JComponent[1];
        SwingUtilities.invokeAndWait(() -> {
            c[0] = screen.createComponent();
            screen.willActivate();
        });
        return c[0];
    }

    /** The index-th component of the type in the tree, in layout order. */
    public static <T extends Component> T find(Container root, Class<T> type, int index)
    {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.get(index);
    }

    private static <T extends Component> void collect(Container root, Class<T> type, List<T> found)
    {
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                collect((Container) c, type, found);
        }
    }

    /** The texts of the visible labels in the tree, as the user reads them. */
    public static List<String> visibleLabels(Container root)
    {
        List<JLabel> labels = new ArrayList<>();
        collect(root, JLabel.class, labels);
        List<String> texts = new ArrayList<>();
        for (JLabel l : labels)
            if (l.isVisible())
                texts.add(l.getText());
        return texts;
    }

    /** Runs the step and returns what it printed (install4j prints its messages unattended) and its result. */
    public static String printed(Callable<Boolean> step) throws Exception
    {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buf, true, "UTF-8");
        System.setOut(capture);
        System.setErr(capture);
        try
        {
            boolean result = step.call();
            return buf.toString("UTF-8") + result;
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
    }

    /** Gives the screen a context that counts its goForward calls in count[0]; all else goes to ctx. */
    public static int[] countGoForward(StandInContext ctx, InstallerScreen screen)
    {
        int[] count = new int[1];
        InstallerContext target = ctx.getInstallerContext();
        screen.setInstallerContext((InstallerContext) Proxy.newProxyInstance(StandInFixture.class.getClassLoader(),
                new Class<?>[] {InstallerContext.class}, (p, m, a) -> {
                    if (m.getName().equals("goForward"))
                        count[0]++;
                    try
                    {
                        return m.invoke(target, a);
                    }
                    catch (InvocationTargetException e)
                    {
                        throw e.getCause();
                    }
                }));
        return count;
    }
}
