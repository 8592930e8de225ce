/*
 * Uninstall counterpart of the registration action: on Windows it runs regsvr32 /u /s on the x86
 * IE plugin DLL, and on the x64 one when Windows is 64-bit. Missing DLLs and launch failures are
 * only logged and the exit code is not checked, so it returns true every time.
 */
package com.beltavia.i4j;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractUninstallAction;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

public class UnregisterWindowsDLLAction extends AbstractUninstallAction {
    
    public boolean uninstall(UninstallerContext ctx) throws UserCanceledException {
        if (!Util.isWindows()) {
            return true;
        }
        boolean is64bit = WinTools.isWin64();
        
        File pluginDir = ctx.getInstallationDirectory();
        pluginDir = new File(pluginDir, "Viewer/bin/lib");
        WinTools.callRegsvr32(pluginDir, "SFVPlugInIE_x86.dll", true, true);
        if (is64bit) {
            WinTools.callRegsvr32(pluginDir, "SFVPlugInIE_x64.dll", false, true);
        }
        
        return true;
    }  
}
