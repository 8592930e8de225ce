/*
 * Extracts the server-side client module during a server installation. install acts only when the
 * installation-type bits include the server flag. It looks in the download directory's "modules"
 * folder for a zip that matches the ServerInstallerModule compiler variable, then extracts it into
 * the clients installation path. Missing configuration ends the install with
 * UserCanceledException, while an extraction IOException is logged, flags the context error and
 * returns false. rollback deletes the folders that install recorded, and the list it reads is
 * created in init.
 */
package com.beltavia.i4j.tm;

import com.install4j.runtime.util.DirectoryUtil;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.beltavia.i4j.drtax.Constants;
import com.beltavia.updater.ZipExtractorHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ServerInstallerModuleAction extends AbstractInstallAction {

	private static final String SRV_INST_MODULE_YEAR = "1";
	private static final String SRV_INST_MODULE_TYPE = "S";
	/**
	 * Folders for rollback to delete: created empty in init and filled only by install.
	 */
	private ArrayList<File> m_foldersList;

	@Override
	public void init(Context context) {
		super.init(context);
		m_foldersList = new ArrayList<>();
	}

	@Override
	public void rollback(InstallerContext context) {
		// Deletes every recorded folder: the clients installation path when this action made it,
		// whether or not extraction ever started.
		if (!m_foldersList.isEmpty()) {
			for (int i = 0; i < m_foldersList.size(); i++) {
				File dir = m_foldersList.get(i);
				DirectoryUtil.deleteDirectory(dir);
			}
		}
		super.rollback(context);
	}

	/**
	 * @see com.install4j.api.actions.InstallAction#install(com.install4j.api.context.InstallerContext)
	 */
	@Override
	public boolean install(InstallerContext context)
			throws UserCanceledException {
		// A bit test, so a type that combines the server flag with other flags still installs
		// here; every other type returns true and changes nothing.
		boolean isServer = (Constants.getInstallationType(context) & Constants.INSTALLATION_TYPE_SERVER) != 0;
		if (!isServer)
			return true;
		Util.logInfo(this, "Installing Client part on the server");

		String serverModule = Constants.getServerModuleName(context);
		if (serverModule == null) {
			throw new UserCanceledException(
					"Compiler Variable SERVER_MODULE_NAME is not defined");
		}
		File modulesDir = Constants.getDownloadDirectory(context);
		if (modulesDir == null) {
			throw new UserCanceledException("Modules directory is not defined");
		}
		modulesDir = new File(modulesDir, "modules");

		File clientInstPath = new File(
				Constants.getInstallationClientsPath(context));
		// Recorded before the checks below only when it does not exist yet, so a rollback
		// deletes what this action made and never a folder that was there before.
		if (!clientInstPath.exists())
			m_foldersList.add(clientInstPath);
		String moduleName = context.getCompilerVariable("ServerInstallerModule");
		if (moduleName == null) {
			throw new UserCanceledException(
					"Compiler Variable ServerInstallerModule is not defined");
		}
		File moduleZip = getServerInstallerZipFile(modulesDir, moduleName);
		if (moduleZip == null) {
			throw new UserCanceledException("Server Installer module '"
					+ moduleName + "' is not found");
		}
		try {
			ZipExtractorHelper.extractZipFileToDirectory(context, moduleZip,
					clientInstPath);
			return true;
		} catch (IOException e) {
			Util.logError(this, "Error extracting module - " + e.toString());
		}
		context.setErrorOccurred(true);

		return false;
	}

	/**
	 * Returns the first file, in listing order, named "<moduleName>_1_S_<rest>.zip". For
	 * moduleName "srv", "srv_1_S_4.zip" splits to ["srv","1","S","4.zip"] and matches, while
	 * "srv_2_S_4.zip" fails the second part. The ".zip" test ignores case but the name parts do
	 * not. Returns null when the folder can't be listed or nothing matches.
	 */
	private File getServerInstallerZipFile(File modulesDir, String moduleName) {
		File[] files = modulesDir.listFiles();
		if(files == null) {
			Util.logError(this, "Failed to list modules directory \""+modulesDir.getAbsolutePath()+"\"");
			return null;
		}
		for (File file : files) {
			String fname = file.getName();
			if (!fname.toLowerCase().endsWith(".zip"))
				continue;
			// A quick prefix filter before splitting; the exact comparison of parts[0] still
			// rejects names such as "srvX_1_S_4.zip".
			if (!fname.startsWith(moduleName))
				continue;
			String[] parts = fname.split("_");
			// Name, year and type need at least three parts; "srv_1_S.zip" has three, but its
			// third part "S.zip" fails the type check.
			if (parts.length < 3)
				continue;
			boolean matched = moduleName.equals(parts[0]);
			matched = matched && SRV_INST_MODULE_YEAR.equals(parts[1]);
			matched = matched && SRV_INST_MODULE_TYPE.equals(parts[2]);
			if (matched)
				return file;
		}
		return null;
	}
}
