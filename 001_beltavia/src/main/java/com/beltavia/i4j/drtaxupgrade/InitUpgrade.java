/*
 * Prepares the upgrade as an install action: it sets an RMI system property, routes
 * java.util.logging through SLF4J when the bridge class is present, and copies the installation
 * type stored by PersistenseManager into the installer variable InstallationType. When no type is
 * stored, it writes 0 instead. A missing installation folder is logged but does not stop the
 * action, and the only return is true.
 */
package com.beltavia.i4j.drtaxupgrade;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.beltavia.i4j.drtax.Constants;
import com.beltavia.i4j.persistence.PersistenseManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.logging.Level;

public class InitUpgrade extends  AbstractInstallAction{

	public boolean install(InstallerContext context) {
		System.setProperty("java.rmi.server.ignoreStubClasses", "true");
		configureLogging();
		final File installationDir = Constants.getInstallationDir(context);
		if (installationDir == null) {
			Util.logError(this, "The installation Folder is not defined, Parameter -Vsys.installationDir=<installDir> was not specified");
		}

		PersistenseManager pm = PersistenseManager.getPersistenseManager(context);
		Integer instType = pm.getInstallationType();
		if (instType != null) {
			context.setVariable("InstallationType", instType);
		}else {
			// 0 is the code that FolderContent.fromInt maps to NotSupported.
			context.setVariable("InstallationType", 0);
		}
		
		

		return true;
	}
	
	
	
	protected void configureLogging() {
		org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(this.getClass());
		try {
			// the bridge is looked up by reflection, it may be missing from the classpath
			Class csl = Class.forName("org.slf4j.bridge.SLF4JBridgeHandler");
			Method m = csl.getMethod("removeHandlersForRootLogger");
			m.invoke(null);
			m = csl.getMethod("install");
			m.invoke(null);
			LOGGER.debug("Legacy Logging bridge is installed successfully");
		} catch (ClassNotFoundException e) {
			LOGGER.error("Logger bridge is not found, legacy logging cannot be redirected", e);

		} catch (NoSuchMethodException e) {
			LOGGER.error("Method install not found in the SLF4JBridgeHandler", e);

		} catch (Throwable e) {

			LOGGER.error("Legacy logging cannot be redirected", e);
		}

		// This level is set after the bridge is installed, so loggers that inherit the root level
		// drop records below INFO before they reach SLF4J.
		java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
		rootLogger.setLevel(Level.INFO);
		// An existing default handler is kept, and uncaught exceptions are logged as warnings only
		// when none was set.
		if (Thread.getDefaultUncaughtExceptionHandler() == null) {
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> LOGGER.warn("uncaught exception", e));
		}

	}


}
