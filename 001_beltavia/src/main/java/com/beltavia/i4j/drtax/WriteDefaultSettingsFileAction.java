/*
 * Generates the JVM options file in the installation's bin directory. The installation directory
 * and its bin subdirectory must both exist as directories; otherwise the method logs an error and
 * fails. The file name comes from the OptionsFileName compiler variable, with default.settings as
 * the fallback. The options depend on isJava8, and the last line points at lib/custom.settings
 * under the installation data path. The file is registered for uninstall, and any exception while
 * writing yields false.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.beltavia.system.tools.StringTools;

import java.io.File;
import java.io.PrintStream;

/**
 * The installer writes the default.settings file with informations based on
 * the JVM version used for the installation.
 */
public class WriteDefaultSettingsFileAction extends AbstractInstallAction{
    /**
     * Writes the default settings file into the bin directory with informations based on
     * the JVM version used for the installation.
     */
    @Override
    public boolean install(InstallerContext context) throws UserCanceledException{
        File dir = Constants.getInstallationDir(context);
        if(!dir.exists()){
            Util.logError(dir, "Installation directory not exists [" + dir.getAbsolutePath() + "]");
            return false;
        }
        if(!dir.isDirectory()){
            Util.logError(dir, "Installation directory is a file [" + dir.getAbsolutePath() + "]");
            return false;
        }
        dir=new File(dir,"bin");
        if(!dir.exists()){
            Util.logError(dir, "Installation bin directory not exists [" + dir.getAbsolutePath() + "]");
            return false;
        }
        if(!dir.isDirectory()){
            Util.logError(dir, "Installation bin directory is a file [" + dir.getAbsolutePath() + "]");
            return false;
        }
        String settingsFileName=context.getCompilerVariable("OptionsFileName");
        // An empty name is logged as an error, but the action carries on with the fallback name.
        if(StringTools.isEmpty(settingsFileName)){
            Util.logError(this, "default.settings file name is not set");
            settingsFileName="default.settings";
        }
        final File defaultSettingsFile = new File(dir, settingsFileName);
        // PrintStream creates the file, or truncates it if it already exists.
        try(PrintStream ps = new PrintStream(defaultSettingsFile)){
            if (isJava8()) {
                Util.logInfo(this, "configuring default settings for Java 1.8");
                // A 1.8 runtime gets a 256 MB initial heap and a 1 GB maximum heap. The other
                // branch sets no heap size and adds the locale providers option instead.
                ps.println("-Xms256m");
                ps.println("-Xmx1g");
                ps.println("");
                ps.println("-Dsun.java2d.noddraw=true");
                ps.println("-Dsun.java2d.d3d=false");
                ps.println("-Dsun.java2d.opengl=false");
                ps.println("-Dsun.java2d.metal=false");
                ps.println(""); 
            } else {
                Util.logInfo(this, "configuring default settings for Java 17+");
                ps.println("-Dsun.java2d.noddraw=true");
                ps.println("-Dsun.java2d.d3d=false");
                ps.println("-Dsun.java2d.opengl=false");
                ps.println("-Dsun.java2d.metal=false");
                ps.println(""); 
                ps.println("-Djava.locale.providers=SPI,CLDR");
            }
            // This is printed without a line break, so the directive and the path below end up on
            // the same line.
            ps.print("-include-options ");
            String dataPath=Constants.getInstallationDataPath(context);
            // dir is reused here and now names the custom.settings file under the data path's lib
            // directory.
            dir=new File(dataPath,"lib");
            dir=new File(dir,"custom.settings");
            String tmp=dir.getAbsolutePath();
            // The canonical form resolves . and .. segments; if that fails, the absolute path is
            // written instead.
            try{
                tmp=dir.getCanonicalPath();
            }catch(Throwable t){
                Util.logInfo(this, "Error getting canonical path of the "+settingsFileName+" file");
                Util.log(t);
            }
            ps.println(tmp);
            context.registerUninstallFile(defaultSettingsFile);
            return true;
        }catch(Throwable e){
            Util.logError(this, e.toString());
            return false;
        }
    }

    /**
     * A runtime before 9 reports its specification version as 1.x. For example, 1.8 splits into
     * two parts and returns true, while 17 gives one part and returns false.
     */
    private boolean isJava8() {
        String javaSpec = System.getProperty("java.specification.version");
        String[] parts = javaSpec.split("\\.");
        return parts.length == 2;
    }
}
