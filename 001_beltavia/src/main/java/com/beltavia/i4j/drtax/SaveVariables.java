/*
 * Install action that writes the installation data path, plus the clients path for server
 * installations, as properties to .install4j/variables.conf under the installation directory.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

public class SaveVariables extends AbstractInstallAction {
	@Override
	public boolean install(InstallerContext context) {
		int instType = Constants.getInstallationType(context);
		// Thin-client installations write no file.
		if (instType == Constants.INSTALLATION_TYPE_THIN_CLIENT) {
			return true;
		}
		
		File varStorage = new File(context.getInstallationDirectory(), ".install4j/variables.conf");
		Properties vars = new Properties();
		vars.setProperty("InstallationDataPath", Constants.getInstallationDataPath(context));
		// The installation type is a bit mask, so any type with the server bit set also gets the
		// clients path.
		if ((instType & Constants.INSTALLATION_TYPE_SERVER) != 0) {
			vars.setProperty("InstallationClientsPath", Constants.getInstallationClientsPath(context));
		}
		
		try (FileOutputStream ps = new FileOutputStream(varStorage)) {
			vars.store(ps, "Installation parameters. Do not change");
			// Registered for uninstall only after storing succeeds; any failure is logged and the
			// action still returns true.
			context.registerUninstallFile(varStorage);
		} catch (Exception e) {
			Util.logError(e, "Error saving installation variables");
		}
		return true;
	}
}
