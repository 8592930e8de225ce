/*
 * Tests the viewer-plugin actions on the four plugin DLLs in <installation>/Viewer/bin/lib. Away
 * from Windows, registering and unregistering must succeed and leave every file in place.
 * SafeFileDeleteAction must delete every DLL and ignore a missing one. In unattended mode it must
 * stop at a held DLL. In console mode it must retry a held DLL while the user answers OK. A held
 * DLL is a directory containing a "lock" file, and the retry test removes that file through a
 * console answer.
 */
package com.beltavia.i4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.beltavia.stubs.installer.StandInContext;
import com.beltavia.stubs.installer.StandInContext.Mode;
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.console.ConsoleAccess;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The viewer-plugin actions: RegisterWindowsDLLAction, UnregisterWindowsDLLAction, SafeFileDeleteAction. */
class ViewerPluginActionsTest
{
    /**
     * Deletion follows this order, so a held DLL leaves the ones after it in place.
     */
    private static final String[] DLLS = {"SFVPlugInIE_x86.dll", "SFVPlugInIE_x64.dll", "SFVPlugInMZ_x86.dll", "SFVPlugInMZ_x64.dll"};

    @TempDir
    Path m_dir;

    private StandInContext context(Mode mode) throws Exception
    {
        // The action finds Viewer/bin/lib through the installation directory, which here is the
        // temp folder; the mode decides whether it may ask the user.
        StandInContext ctx = new StandInContext("6000-test-viewer", null);
        ctx.setMode(mode);
        ctx.setInstallationDirectory(m_dir.toFile());
        return ctx;
    }

    private File dll(String name)
    {
        return m_dir.resolve("Viewer/bin/lib").resolve(name).toFile();
    }

    /**
     * The plugin DLLs; the one named held is held as a running browser holds it: File.delete() fails on it
     * (a non-empty directory, for root too) until its "lock" is removed.
     */
    private void dlls(String held) throws Exception
    {
        // The parent of the "lock" path is the lib folder itself, so this creates it before any
        // DLL is written.
        dll("lock").getParentFile().mkdirs();
        for (String name : DLLS)
            Files.write(name.equals(held) ? new File(mkdir(dll(name)), "lock").toPath() : dll(name).toPath(), new byte[] {1});
    }

    private static File mkdir(File dir)
    {
        dir.mkdirs();
        return dir;
    }

    private static boolean safeDelete(InstallerContext ctx) throws Exception
    {
        SafeFileDeleteAction action = new SafeFileDeleteAction();
        // init binds the action to the same context that install then receives.
        action.init(ctx);
        return action.install(ctx);
    }

    @Test
    void registerAndUnregisterLeaveOtherSystemsAlone() throws Exception
    {
        assumeFalse(Util.isWindows());
        dlls(null);
        StandInContext ctx = context(Mode.UNATTENDED);
        RegisterWindowsDLLAction register = ctx.attach(new RegisterWindowsDLLAction());
        UnregisterWindowsDLLAction unregister = ctx.attach(new UnregisterWindowsDLLAction());

        assertTrue(register.install(ctx.getInstallerContext()));
        assertTrue(unregister.uninstall(ctx.getUninstallerContext()));
        for (String name : DLLS)
            assertTrue(dll(name).isFile());
    }

    @Test
    void deletesThePluginDlls() throws Exception
    {
        dlls(null);
        // The third DLL is missing, and this must not count as a failure.
        Files.delete(dll(DLLS[2]).toPath());

        assertTrue(safeDelete(context(Mode.UNATTENDED).getInstallerContext()));
        for (String name : DLLS)
            assertFalse(dll(name).exists());
    }

    @Test
    void givesUpOnAHeldDllWithoutTouchingTheRest() throws Exception
    {
        dlls(DLLS[1]);

        // In unattended mode nobody is asked, so the action reports false at the held second DLL.
        // Only the first DLL, which comes before it, is gone.
        assertFalse(safeDelete(context(Mode.UNATTENDED).getInstallerContext()));
        assertFalse(dll(DLLS[0]).exists());
        assertTrue(dll(DLLS[1]).exists() && dll(DLLS[2]).exists() && dll(DLLS[3]).exists());
    }

    @Test
    void retriesAHeldDllWhileTheUserAnswersOk() throws Exception
    {
        dlls(DLLS[1]);
        StandInContext ctx = context(Mode.CONSOLE);
        List<String> asked = new ArrayList<>();
        // The console reads the terminal; this one answers OK twice and frees the DLL before the second answer.
        ConsoleAccess answers = (ConsoleAccess) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ConsoleAccess.class},
                (p, m, a) -> {
                    if (!m.getName().equals("readLine")) return null;
                    asked.add(String.valueOf(a[0]));
                    // The lock is removed on the second prompt, so the retry after the first
                    // answer still fails and the retry after the second succeeds.
                    if (asked.size() == 2) Files.delete(new File(dll(DLLS[1]), "lock").toPath());
                    return "o";
                });
        // The console singleton reads through a private field, which is swapped by reflection. The
        // finally block puts the original back so later tests get the real terminal.
        Field field = ConsoleImpl.class.getDeclaredField("consoleAccess");
        field.setAccessible(true);
        Object before = field.get(ConsoleImpl.getInstance());
        field.set(ConsoleImpl.getInstance(), answers);
        try
        {
            assertTrue(safeDelete(ctx.getInstallerContext()));
        }
        finally
        {
            field.set(ConsoleImpl.getInstance(), before);
        }
        // Exactly two prompts show one question per failed attempt and no question after the DLL
        // was freed.
        assertEquals(2, asked.size());
        for (String name : DLLS)
            assertFalse(dll(name).exists());
    }
}
