package com.beltavia.i4j;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

/**
 * Install action to register the viewer plugin dlls.
 */
public class RegisterWindowsDLLAction extends AbstractInstallAction
{
    @Override
    public boolean install(InstallerContext ctx) throws UserCanceledException
    {
        // Nothing to register outside Windows; returning true lets the installation continue.
        if (!Util.isWindows())
        {
            return true;
        }
        // determine 32/64-bit
        boolean is64bit = WinTools.isWin64();
        
        // determine dll directory
        File pluginDir = ctx.getInstallationDirectory();
        pluginDir = new File(pluginDir, "Viewer/bin/lib");
        
        // register 32-bit dll
        WinTools.callRegsvr32(pluginDir, "SFVPlugInIE_x86.dll", true);
        // in case of 64-bit also register 64-bit dll
        if (is64bit)
        {
            // The 32-bit DLL above is always registered; the 64-bit one only where the system can
            // load it.
            WinTools.callRegsvr32(pluginDir, "SFVPlugInIE_x64.dll", false);
        }
        
        // Registration problems are only logged by WinTools, so this action always reports
        // success.
        return true;
    }
    
    private String arg(String value)
    {
        return "\"" + value + "\"";
    }
}
