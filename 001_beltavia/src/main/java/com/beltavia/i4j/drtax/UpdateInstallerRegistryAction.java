/*
 * Stores the installation directory, installation type, data path and the clients path in the
 * persistence manager. The directory is the canonical path, or the absolute path if canonicalizing
 * fails; the clients path is stored only for server installs, and null otherwise. The action
 * always reports success.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.beltavia.i4j.persistence.PersistenseManager;

import java.io.File;
import java.io.IOException;

public class UpdateInstallerRegistryAction extends AbstractInstallAction {

	@Override
	public boolean install(final InstallerContext ctx) {
		PersistenseManager mgr = PersistenseManager.getPersistenseManager(ctx);
		File instDir = ctx.getInstallationDirectory();
		String dirPath;
		try {
			dirPath = instDir.getCanonicalPath();
		}catch (IOException e) {
			dirPath = instDir.getAbsolutePath();
		}
		mgr.setInstallationDir(dirPath);
		int instType = Constants.getInstallationType(ctx);
		// Server is a bit flag within the type value, so a type that combines server with other
		// flags still counts as a server install.
		boolean isServer = (instType & Constants.INSTALLATION_TYPE_SERVER)!=0;
		mgr.setInstallationType(instType);
		mgr.setDataDir(Constants.getInstallationDataPath(ctx));
		if(isServer) {
			mgr.setClientsDir(Constants.getInstallationClientsPath(ctx));
		}else {
			mgr.setClientsDir(null);
		}
		return true;
	}
}
