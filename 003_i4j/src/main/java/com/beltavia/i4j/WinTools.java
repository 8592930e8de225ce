package com.beltavia.i4j;

import com.install4j.api.Util;
import com.install4j.api.windows.WinEnvVars;

import java.io.File;
import java.io.IOException;

/**
 * Some windows related tools.
 */
class WinTools
{

    public static boolean isWin64()
    {
        if (!Util.isWindows())
        {
            return false;
        }
        String sysArch = WinEnvVars.getenv("PROCESSOR_ARCHITECTURE");
        // Only the exact value AMD64 counts as 64-bit; any other value, or an unset variable,
        // gives false.
        return "AMD64".equals(sysArch);
    }
    
    public static void callRegsvr32(File pluginDir, String dllName, boolean is32Dll)
    {
        callRegsvr32(pluginDir, dllName, is32Dll, false);
    }

    public static void callRegsvr32(File pluginDir, String dllName, boolean is32Dll, boolean unregister)
    {
        File dllFile = new File(pluginDir, dllName);
        // A missing DLL is logged and skipped instead of aborting the installation.
        if (!dllFile.exists())
        {
            Util.logError(dllFile, "Plugin file '" + dllFile.getAbsolutePath() + "' not found");
            return;
        }

        // On 64-bit Windows, syswow64 holds the 32-bit regsvr32 and system32 the 64-bit one, so
        // the DLL's bitness decides the directory.
        File sysDir = new File(WinEnvVars.getenv("windir"));
        if (is32Dll)
        {
            if (isWin64())
            {
                sysDir = new File(sysDir, "syswow64");
            }
            else
            {
                sysDir = new File(sysDir, "system32");
            }
        }
        else
        {
            // a 64-bit dll is not registered on a 32-bit system
            if (isWin64())
            {
                sysDir = new File(sysDir, "system32");
            }
            else
            {
                sysDir = null;
            }
        }

        // null means there is no regsvr32 for this combination, so nothing is run.
        if (sysDir == null)
        {
            return;
        }

        File regsvr32 = new File(sysDir, "regsvr32.exe");

        Process proc;
        try
        {
            if (unregister)
            {
                // /u unregisters the DLL instead of registering it; /s suppresses regsvr32's
                // message boxes.
                proc = Runtime.getRuntime().exec(new String[] { 
                        arg(regsvr32.getAbsolutePath()), "/u", "/s", arg(dllFile.getAbsolutePath()) });
            }
            else
            {
                // register
                proc = Runtime.getRuntime().exec(new String[] { 
                        arg(regsvr32.getAbsolutePath()), "/s", arg(dllFile.getAbsolutePath()) });
            }

            // Waits until regsvr32 finishes before the installer continues; the exit code is not
            // checked.
            proc.waitFor();
        }
        catch (IOException e)
        {
            Util.logError(dllFile, "Failed to register DLL - " + e.toString());
        }
        catch (InterruptedException e)
        {
            // interrupted while waiting; ignored
        }
    }
    
    private static String arg(String value)
    {
        return "\"" + value + "\"";
    }
}
