package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.beltavia.i4j.persistence.PersistenseManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Action initialize the installation mode. Update or fresh installation
 *
 */
public class InitInstallationType extends AbstractInstallAction {

    private static String[] m_directoryList = null;

    /**
     * Set the installation type from the persisted data and check for a CD installation.
     */
    @Override
    public boolean install(final InstallerContext context) {

	// Makes RMI use dynamic proxies rather than generated stub classes.
	System.setProperty("java.rmi.server.ignoreStubClasses", "true");

	configureLogging();

	final PersistenseManager pm = PersistenseManager.getPersistenseManager(context);
	// With no persisted type, InstallationType falls back to 0.
	final Integer instType = pm.getInstallationType();
	if (instType != null) {
	    context.setVariable("InstallationType", instType);
	} else {
	    context.setVariable("InstallationType", 0);
	}

	// Runs after InstallationType has been set in the context.
	checkCDMedia(context);
	return true;
    }

    /**
     * Check if the Installation is done via CD
     *
     * @param context Installercontext
     */
    private void checkCDMedia(final InstallerContext context) {
	boolean isCD = false;
	// check if there is a local Modulte directory on the install media
	File mediaDir = Constants.getMediaDirectory(context);

	// CD mode needs <media>/Data/modules and every mandatory module in it. Otherwise isCD stays
	// false and the installer downloads.
	File tmp = new File(mediaDir, "Data");
	if (tmp.exists() && tmp.isDirectory()) {
	    tmp = new File(tmp, "modules");
	    if (tmp.exists() && tmp.isDirectory()) {

		// Bit 1 of the installation type selects the server module list and adds
		// ServerInstallerModule.
		final boolean isServer = (Constants.getInstallationType(context) & Constants.INSTALLATION_TYPE_SERVER) != 0;

		final String varPrefix = isServer ? "Server" : "Standalone";
		final String varName = varPrefix + "MandatoryModules";

		final String mandatory = context.getCompilerVariable(varName);
		final ArrayList<String> modList = new ArrayList<>();

		if (mandatory == null) {
		    Util.fatalError(new Exception("Variable compiler:" + varName + " is not defined"));
		} else {
		    // Split on commas without trimming: "a, b" yields "a" and " b".
		    final String[] mandatoryList = mandatory.split(",");
		    modList.addAll(Arrays.asList(mandatoryList));
		}

		if (isServer){
		    final String srvInstaller = context.getCompilerVariable("ServerInstallerModule");
		    if (srvInstaller == null){
			Util.fatalError(new Exception("Variable compiler:ServerInstallerModule is not defined"));
		    } else{
			modList.add(srvInstaller);
		    }
		}

		// read the directory
		boolean found = true;

		// The first missing module ends the search and keeps download mode.
		for (final String module : modList) {
		    if (!moduleFileExists(tmp, module)) {
			Util.logInfo(this, "Mandatory module '" + module + "' is not found on the CD, switching to download mode.");
			found = false;
			break;
		    }
		}

		if (found) {
		    isCD = true;
		}
	    }
	}
	Constants.setCDInstallation(context, isCD);
    }

    /**
     * Find a module in the supplied list fo modules
     *
     * @param dir The Directiory to search
     * @param module The module to search for (just the name, no extension or versions
     * @return is the module inside the list of files.
     */
    private static boolean moduleFileExists(final File dir, final String module) {
	// The listing is read once and cached statically, so later calls reuse it whatever directory
	// is passed.
	if (m_directoryList == null) {
	    m_directoryList = dir.list();
	}

	// Matches "<module>_*.zip". The prefix is case-sensitive, the extension is not: "core" matches
	// "core_1.2.ZIP" but not "corelib.zip".
	final String prefix = module + "_";

	for (final String entry : m_directoryList) {
	    if (entry.startsWith(prefix) && entry.toLowerCase().endsWith(".zip")) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Logging will be redirected to LoggerFactory
     */
    protected void configureLogging() {
	final Logger LOGGER = LoggerFactory.getLogger(getClass());


	try {
	    Class<?> cls;
	    // Looked up by reflection so this still runs without the bridge on the classpath. Root
	    // handlers are removed first so records are not also printed by the default handler.
	    cls = Class.forName("org.slf4j.bridge.SLF4JBridgeHandler");
	    Method m = cls.getMethod("removeHandlersForRootLogger");
	    m.invoke(null);
	    m = cls.getMethod("install");
	    m.invoke(null);
	    LOGGER.debug("Legacy Logging bridge is installed successfully");
	} catch (final ClassNotFoundException e) {
	    LOGGER.error("Logger bridge is not found, legacy logging cannot be redirected", e);
	} catch (final NoSuchMethodException e) {
	    LOGGER.error("Method install not found in the SLF4JBridgeHandler", e);
	} catch (final Throwable e) {
	    LOGGER.error("Legacy logging cannot be redirected", e);
	}

        java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
        // Records below INFO are dropped at the root before reaching the bridge.
        rootLogger.setLevel(Level.INFO);

        // An existing default handler is kept. Otherwise uncaught exceptions are logged as
        // warnings.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> LOGGER.warn("uncaught exception", e));
        }
    }

}
