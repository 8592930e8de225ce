/*
 * Writes the client's app.xml into the net client directory as a Properties XML document. The
 * method logs an error and returns false unless that path exists and is a directory. It then fills
 * one server configuration plus module values from compiler variables, stores them and registers
 * the file for uninstall. Any exception is logged and yields false.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

public class WriteClientSetupXmlAction extends AbstractInstallAction{
    public boolean install(final InstallerContext context){
        final File netClientDir = Constants.getNetClientDir(context);
        if(!netClientDir.exists()){
            Util.logError(netClientDir, "Net Client directory not exists [" + netClientDir.getAbsolutePath() + "]");
            return false;
        }
        if(!netClientDir.isDirectory()){
            Util.logError(netClientDir, "Net Client directory is a file [" + netClientDir.getAbsolutePath() + "]");
            return false;
        }
        final File appXml = new File(netClientDir, "app.xml");
        // An existing app.xml is overwritten once all values are there.
        try{
            final Properties iniProps = new Properties();
            // ACTIVE_CONFIGURATION holds index 0, which matches the single CONFIGURATION_0 entry.
            // Properties rejects null values, so a null here throws before the file is opened.
            iniProps.setProperty("ACTIVE_CONFIGURATION", "0");
            iniProps.setProperty("CONFIGURATION_0", Constants.getServerUrl(context));
            iniProps.setProperty("MODULE_BASE", context.getCompilerVariable("CLIENT_MODULE_BASE"));
            iniProps.setProperty("MODULE_TYPE", context.getCompilerVariable("CLIENT_MODULE_TYPE"));
            iniProps.setProperty("MODULE_NAME", context.getCompilerVariable("CLIENT_MODULE_NAME"));
            iniProps.setProperty("STARTUP_CLASS", context.getCompilerVariable("CLIENT_STARTUP_CLASS"));
            try(FileOutputStream fos = new FileOutputStream(appXml)){
                iniProps.storeToXML(fos, "");
            }
            
            // The file is registered only after a successful write.
            context.registerUninstallFile(appXml);
            return true;
        }catch(Throwable e){
            Util.logError(this, e.toString());
            return false;
        }
    }
}
