/*
 * Installs the module zips from the "modules" folder of the download directory (or of the media
 * directory when no download directory is set) into "<data path>/lib", each zip in its own
 * subfolder. install chooses a path by installation type. A server install copies every zip
 * admitted by ZipFileFilter into its folder, and it extracts and marks as unpacked only those zips
 * whose name starts with the server module name. A client install extracts every admitted zip, and
 * a thin client installs nothing. Each module folder is recorded in m_foldersList for rollback to
 * delete, and that list is created in init.
 */
package com.beltavia.i4j.tm;

import com.exe4j.runtime.util.FileUtil;
import com.install4j.runtime.util.DirectoryUtil;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UserCanceledException;
import com.beltavia.i4j.drtax.Constants;
import com.beltavia.names.ModuleNamesMap;
import com.beltavia.tm.config.AllModuleDefinitions;
import com.beltavia.updater.Module2;
import com.beltavia.updater.ZipExtractorHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class TaxModulesInstallAction extends AbstractInstallAction {

	private static final String FAILED_TO_CREATE_MODULE_INSTALLATION_DIRECTORY = "Failed to Create Module installation Directory '";
	private static final String VARIABLE_INSTALLATION_DATA_PATH_IS_NOT_DEFINED = "Variable InstallationDataPath is not defined";

	private ArrayList<File> m_foldersList;
	/**
	 * When true, serverInstall reads the compiler variable SERVER_MODULE_NAME instead of
	 * MODULE_NAME.
	 */
	private boolean m_useInstallationTypePrefix = false;

	public TaxModulesInstallAction() {
		super();
	}

	public boolean isUseInstallationTypePrefix() {
		return m_useInstallationTypePrefix;
	}

	public void setUseInstallationTypePrefix(boolean useInstallationTypePrefix) {
		this.m_useInstallationTypePrefix = useInstallationTypePrefix;
	}

	@Override
	public void init(Context context) {
		super.init(context);
		m_foldersList = new ArrayList<>();
	}

	@Override
	public void rollback(InstallerContext context) {
		if (!m_foldersList.isEmpty()) {
			for (int i = 0; i < m_foldersList.size(); i++) {
				File dir = m_foldersList.get(i);
				DirectoryUtil.deleteDirectory(dir);
			}
		}
		super.rollback(context);
	}

	@Override
	public boolean install(InstallerContext context)
			throws UserCanceledException {

		// The server bit wins even when other bits are set; only an exact thin-client value skips;
		// every other value goes to clientInstall.
		int instType = Constants.getInstallationType(context);
		boolean isServer = (instType & Constants.INSTALLATION_TYPE_SERVER) != 0;
		if (isServer) {
			return serverInstall(context);
		} else if (instType == Constants.INSTALLATION_TYPE_THIN_CLIENT) {
			return true;
		} else {
			return clientInstall(context);
		}
	}

	private boolean serverInstall(InstallerContext context)
			throws UserCanceledException {
		Util.logInfo(this, "Installing modules on the server");

		String varModuleName = "MODULE_NAME";
		if (isUseInstallationTypePrefix())
			varModuleName = "SERVER_" + varModuleName;
		String serverModule = context.getCompilerVariable(varModuleName);
		if (serverModule == null) {
			throw new UserCanceledException("Compiler Variable "
					+ varModuleName + " is not defined");
		}
		String dataPath = Constants.getInstallationDataPath(context);
		if (dataPath == null) {
			Util.logError(this, VARIABLE_INSTALLATION_DATA_PATH_IS_NOT_DEFINED);
			throw new UserCanceledException(
					VARIABLE_INSTALLATION_DATA_PATH_IS_NOT_DEFINED);
		}
		File libPath = new File(dataPath, "lib");
		if (!libPath.exists()) {
			libPath.mkdirs();
		}
		// The download directory comes first, with the media directory as the fallback.
		File tmp = Constants.getDownloadDirectory(context);
		if (tmp == null)
			tmp = Constants.getMediaDirectory(context);
		File modulesDir = new File(tmp, "modules");
		// listFiles yields null when the folder is missing or unreadable, which cancels the
		// install; an empty folder yields an empty array, and the loop then returns true.
		File[] zipFiles = modulesDir.listFiles(new ZipFileFilter(Constants
				.getComponentList(context)));
		if (zipFiles == null) {
			context.setErrorOccurred(true);
			throw new UserCanceledException(
					"No Module files found in the installation Directory '"
							+ modulesDir.getAbsolutePath() + "'");
		}
		ProgressInterface pg = context.getProgressInterface();
		int fileCount = zipFiles.length;
		pg.setStatusMessage(getI18nString("module.install.action"));
		pg.setDetailMessage("");
		pg.setPercentCompleted(0);
		// copy modules form Media to server's lib directory
		for (int i = 0; i < zipFiles.length; i++) {
			File srcZipFile = zipFiles[i];
			// Note - even server module hsd to be copied to server's lib
			// directory
			File trgZipFile = new File(libPath, srcZipFile.getName());
			// set progress bar
			int percent = (i + 1) * 100 / fileCount;
			pg.setDetailMessage(getModuleName(srcZipFile.getName()));
			pg.setPercentCompleted(percent);
			// Derived from the would-be target under libPath, so "abc_1_S_2.zip" gets
			// lib/1S/abc/2.
			File zipFileDir = getExtractionDir(trgZipFile);
			zipFileDir.mkdirs();
			// mkdirs also returns false for a folder that already exists, so the result is judged
			// by exists() instead.
			if (!zipFileDir.exists()) {
				Util.logError(
						this,
						FAILED_TO_CREATE_MODULE_INSTALLATION_DIRECTORY
								+ zipFileDir.getAbsolutePath() + "'");
				throw new UserCanceledException(
						FAILED_TO_CREATE_MODULE_INSTALLATION_DIRECTORY
								+ zipFileDir.getAbsolutePath() + "'");
			}
			// Recorded whether or not the folder existed before this run, so rollback deletes it
			// either way.
			m_foldersList.add(zipFileDir);
			try {
				// Copy file to server's lib directory
				copyFiletoDir(srcZipFile, zipFileDir);
				// if it is a server module
				if (trgZipFile.getName().startsWith(serverModule)) {
					ZipExtractorHelper.extractZipFileToDirectory(context,
							srcZipFile, zipFileDir);
					// create "unpacked" marker file
					markUnpacked(srcZipFile, zipFileDir);
				}
			} catch (IOException e) {
				Util.logError(this, e.toString());
				context.setErrorOccurred(true);
				// The first IOException stops the loop: later zips are not processed, and the
				// folders recorded so far stay listed for rollback.
				return false;
			}
		}
		return true;
	}

	/**
	 * Turns "abc_1_S_2.zip" into the display name that ModuleNamesMap gives for
	 * Module2("abc","1","S"); names with fewer than three parts are shown unchanged.
	 */
	private String getModuleName(String name) {
		String[] parts = name.split("_");
		if (parts.length < 3)
			return name;
		Module2 mod = new Module2(parts[0], parts[1], parts[2]);
		return ModuleNamesMap.getModuleName(mod.getModuleFullName());
	}

	private void markUnpacked(File zipFile, File zipFileDir) throws IOException {
		// Named "<zip name>.unpacked". A marker left by an earlier installation is kept.
		File marker = new File(zipFileDir, zipFile.getName() + ".unpacked");
		if (!marker.isFile())
			Files.createFile(marker.toPath());
	}

	/**
	 * The target keeps the source name; a false result from FileUtil.copyFile becomes an
	 * IOException, so the caller's catch handles it.
	 */
	private void copyFiletoDir(File file, File dir) throws IOException {
		File targetFile = new File(dir, file.getName());
		if (!FileUtil.copyFile(file, targetFile)) {
			throw new IOException("Failed to copy file ["
					+ file.getAbsolutePath() + "] to ["
					+ targetFile.getAbsolutePath() + "]");
		}
	}

	/**
	 * Same folder and progress steps as serverInstall, but without a module-name variable or a
	 * copy step; every admitted zip is extracted.
	 */
	private boolean clientInstall(InstallerContext context)
			throws UserCanceledException {
		Util.logInfo(this, "Installing modules on the client");
		String dataPath = Constants.getInstallationDataPath(context);
		if (dataPath == null) {
			Util.logError(this, VARIABLE_INSTALLATION_DATA_PATH_IS_NOT_DEFINED);
			throw new UserCanceledException(
					VARIABLE_INSTALLATION_DATA_PATH_IS_NOT_DEFINED);
		}
		File libPath = new File(dataPath, "lib");
		Util.logInfo(this, "Lib directory is "+libPath.getAbsolutePath());
		if (!libPath.exists()) {
			libPath.mkdirs();
		}
		File tmp = Constants.getDownloadDirectory(context);
		if (tmp == null)
			tmp = Constants.getMediaDirectory(context);
		File modulesDir = new File(tmp, "modules");
		Util.logInfo(this, "modules directory is "+modulesDir.getAbsolutePath());
		File[] zipFiles = modulesDir.listFiles(new ZipFileFilter(Constants
				.getComponentList(context)));
		if (zipFiles == null) {
			Util.logError(this, "No modules found in the Module installation Directory '"
					+ modulesDir.getAbsolutePath() + "'");
			throw new UserCanceledException(
					"No modules found in the Module installation Directory '"
							+ modulesDir.getAbsolutePath() + "'");
		}
		ProgressInterface pg = context.getProgressInterface();
		int fileCount = zipFiles.length;
		Util.logInfo(this, "modules directory contains "+fileCount+" files");
		pg.setStatusMessage(getI18nString("module.install.action"));
		pg.setDetailMessage("");
		pg.setPercentCompleted(0);

		for (int i = 0; i < zipFiles.length; i++) {
			File srcZipFile = zipFiles[i];
			File trgZipFile = new File(libPath, srcZipFile.getName());
			// set progress bar
			int percent = (i + 1) * 100 / fileCount;
			pg.setDetailMessage(getModuleName(srcZipFile.getName()));
			pg.setPercentCompleted(percent);
			File zipFileDir = getExtractionDir(trgZipFile);
			zipFileDir.mkdirs();
			if (!zipFileDir.exists()) {
				Util.logError(
						this,
						FAILED_TO_CREATE_MODULE_INSTALLATION_DIRECTORY
								+ zipFileDir.getAbsolutePath() + "'");
				throw new UserCanceledException(
						FAILED_TO_CREATE_MODULE_INSTALLATION_DIRECTORY
								+ zipFileDir.getAbsolutePath() + "'");
			}
			m_foldersList.add(zipFileDir);
			try {
				Util.logInfo(this, "extracting file "+srcZipFile.getAbsolutePath());
				ZipExtractorHelper.extractZipFileToDirectory(context,
						srcZipFile, zipFileDir);
			} catch (IOException e) {
				Util.logError(this, e.toString());
				context.setErrorOccurred(true);
				return false;
			}
		}

		return true;
	}

	/**
	 * Expects "<id>_<year>_<type>_<version>.zip" and returns
	 * "<parent>/<year><type>/<id>/<version>". For example, "abc_1_S_2.zip" in lib gives
	 * lib/1S/abc/2. The last four characters are cut whatever their case, parts after the fourth
	 * are ignored, and the zips passed in come through ZipFileFilter, which admits only names of
	 * four or more parts.
	 */
	private File getExtractionDir(File zipFile) {
		File libRoot = zipFile.getParentFile();
		String zipName = zipFile.getName();
		zipName = zipName.substring(0, zipName.length() - 4); // cut ".zip"
		String[] parts = zipName.split("_");
		String modulId = parts[0];
		String year = parts[1];
		String moduleType = parts[2];
		String version = parts[3];
		String subdir = year + moduleType + File.separator + modulId
				+ File.separator + version;
		return new File(libRoot, subdir);
	}

	/**
	 * Wraps the key in the i18n variable syntax, e.g. "${i18n:module.install.action}", and lets
	 * variable replacement resolve it.
	 */
	public String getI18nString(String key) {
		String varKey = "${i18n:" + key + "}";
		return replaceVariables(varKey);
	}

	/**
	 * Admits regular files ending in ".zip" (any case) whose names have at least four
	 * underscore-separated parts and that the component list selects.
	 */
	static final class ZipFileFilter implements FileFilter {
		private final List<Object> m_cmpList;

		public ZipFileFilter(List<Object> list) {
			this.m_cmpList = list;
		}

		@Override
		public boolean accept(File pathname) {
			if (pathname.isDirectory())
				return false;
			String name = pathname.getName();
			if (!name.toLowerCase().endsWith(".zip")) {
				return false;
			}
			String[] parts = name.split("_");
			// Rejects "a_b_c.zip", because getExtractionDir needs a fourth, version part.
			if (parts.length <= 3) {
				return false;
			}

			return isInList(parts);
		}

		private boolean isInList(String[] parts) {
			// Without a component list, every well-formed zip is admitted.
			if (m_cmpList == null)
				return true;
			// Only the first three parts identify the module, so the version never affects the
			// match.
			Module2 zipModule = new Module2(parts[0], parts[1], parts[2]);
			for (Object obj : m_cmpList) {
				// Note - List contains objects of both types Module and Module2
				// We need only Module2
				if (obj instanceof Module2) {
					Module2 mod = (Module2) obj;
					// The first equal Module2 decides the result: the definition's toInstall flag
					// is returned, or true when no definition exists for the id.
					if (zipModule.equals(mod)) {
						AllModuleDefinitions.ModuleDefinition def = AllModuleDefinitions.modules()
								.get(zipModule.getId());
						if (def == null) {// This should not happen
							Util.logError(this, "Module " + parts[0]
									+ " is not defined in AllModuleDefinitions");
							return true;
						}
						return def.toInstall;
					}
				}
			}
			// A zip whose module is not in the list is skipped.
			return false;
		}

	}
}
