/*
 * On Windows, silently registers the x86 IE plugin DLL from Viewer/bin/lib under the installation
 * directory with the 32-bit regsvr32, and also the x64 DLL when Windows is 64-bit. It reports
 * success in every case, since WinTools logs failures rather than returning them.
 */
package com.beltavia.i4j;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

public class RegisterWindowsDLLAction extends AbstractInstallAction {
    public boolean install(InstallerContext ctx) throws UserCanceledException {
        if (!Util.isWindows()) {
            return true;
        }
        boolean is64bit = WinTools.isWin64();

        File pluginDir = ctx.getInstallationDirectory();
        pluginDir = new File(pluginDir, "Viewer/bin/lib");
        WinTools.callRegsvr32(pluginDir, "SFVPlugInIE_x86.dll", true);
        if (is64bit) {
            WinTools.callRegsvr32(pluginDir, "SFVPlugInIE_x64.dll", false);
        }

        return true;
    }

    private String arg(String value) {
        return "\"" + value + "\"";
    }
}
