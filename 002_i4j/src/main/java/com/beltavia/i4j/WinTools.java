package com.beltavia.i4j;

import com.install4j.api.Util;
import com.install4j.api.windows.WinEnvVars;

import java.io.File;
import java.io.IOException;

public class WinTools {
    /**
     * Only "AMD64" counts as 64-bit; any other value or an unset variable gives false. A 32-bit
     * process on 64-bit Windows sees "x86" there and the system's value in PROCESSOR_ARCHITEW6432.
     */
    public static boolean isWin64() {
        if (!Util.isWindows()) {
            return false;
        }
        String sysArch = WinEnvVars.getenv("PROCESSOR_ARCHITECTURE");
        return "AMD64".equals(sysArch) || "AMD64".equals(WinEnvVars.getenv("PROCESSOR_ARCHITEW6432"));
    }

    /**
     * True on a Windows Server edition (the JVM's os.name names it); false off Windows.
     */
    public static boolean isWindowsServer() {
        return Util.isWindows() && System.getProperty("os.name", "").contains("Server");
    }

    public static void callRegsvr32(File pluginDir, String dllName, boolean is32Dll) {
      callRegsvr32(pluginDir, dllName, is32Dll, false);
    }
    
    /**
     * Picks the regsvr32 matching the DLL's bitness: on 64-bit Windows syswow64 holds the 32-bit
     * one and system32 the 64-bit one. A 64-bit DLL on 32-bit Windows is skipped.
     */
    public static void callRegsvr32(File pluginDir, String dllName, boolean is32Dll, boolean unregister) {
      File dllFile = new File(pluginDir, dllName);
      if (!dllFile.exists()) {
          Util.logError(dllFile, "Plugin file '" + dllFile.getAbsolutePath() + "' not found");
          return;
      }
  
      File sysDir = new File(WinEnvVars.getenv("windir"));
      if (is32Dll) {
          if (isWin64()) {
              // 32 bit
              sysDir = new File(sysDir, "syswow64");
          } else {
              // 32 bit
              sysDir = new File(sysDir, "system32");
          }
      } else {
          if (isWin64()) {
              // 64 bit
              sysDir = new File(sysDir, "system32");
          } else {
              // 64 bit on 32 bit? => skip
              sysDir = null;
          }
      }
  
      if (sysDir == null) {
          return;
      }
  
      // Runs silently with /s and waits for exit; a missing DLL or a launch failure is only
      // logged.
      File regsvr32 = new File(sysDir, "regsvr32.exe");
      try {
        if (unregister) {
          Process proc = Runtime.getRuntime().exec(new String[] { arg(regsvr32.getAbsolutePath()), "/u", "/s", arg(dllFile.getAbsolutePath()) });
          proc.waitFor();
        } else {
          Process proc = Runtime.getRuntime().exec(new String[] { arg(regsvr32.getAbsolutePath()), "/s", arg(dllFile.getAbsolutePath()) });
            proc.waitFor();
        }
      } catch (IOException e) {
          Util.logError(dllFile, "Failed to register DLL - " + e.toString());
      } catch (InterruptedException e) {
      }
    }
    
    private static String arg(String value) {
        return "\"" + value + "\"";
    }
}
