/*
 * Picks a folder from the upgrade type and makes every extra Dr*.exe there a byte copy of
 * DrTax.exe, then deletes .app bundles and the DrTaxOffice file. Standalone work depends on the
 * running OS: Windows only copies executables, macOS only deletes bundles other than DrTax.app,
 * and Linux only deletes DrTaxOffice. Client and server folders get all three steps whatever the
 * OS, and the server variant works in the apps folder under the clients path. Each step stops at
 * the first I/O failure and returns false, leaving the files already handled changed.
 */
package com.beltavia.i4j.drtaxupgrade;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.beltavia.i4j.drtax.Constants;
import com.beltavia.i4j.IOTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies DrTax.exe over the other Dr*.exe executables of the installation
 * folder, removes old macOS application bundles and the old Linux executable.
 */
public class MirrorDrTaxExecutable extends AbstractInstallAction {

	@Override
	public boolean install(InstallerContext ctx) throws UserCanceledException {
		// This check guards the standalone and client branches, which read the installation
		// folder; mirrorServer builds its folder from the clients path instead.
		if (Constants.getInstallationDir(ctx) == null) {
			Util.logError(this.getClass(), "The installation folder is not defined");
			return false;
		}
		switch (Constants.getUpgradeType(ctx)) {
		case Standalone:
			return mirrorStandalone(ctx);
		case Server:
			return mirrorServer(ctx);
		case ClientPart:
			return mirrorClient(ctx);
		// NotSupported lands here, so the action fails for it.
		default:
			Util.logError(this.getClass(),
					"Unsupported upgrade type: " + Constants.getUpgradeType(ctx));
		}

		return false;
	}

	private boolean mirrorStandalone(InstallerContext ctx) {
		if (Util.isWindows()) {
			File installDir = Constants.getInstallationDir(ctx);
			File[] files = installDir.listFiles(
					(File dir, String name) -> {
						String lcname = name.toLowerCase();
						// Names are lower-cased first, so DRTAX.EXE is excluded as the source in
						// any casing, while a file named Dr2.exe matches.
						return lcname.startsWith("dr") && lcname.endsWith(".exe") && !lcname.equals("drtax.exe");
					});
			File sourceFile =new File(installDir, "DrTax.exe");
			for (File fl : files) {
				try {
					// REPLACE_EXISTING is needed because every target already exists; without it
					// Files.copy throws FileAlreadyExistsException.
					Files.copy(sourceFile.toPath(), fl.toPath(), StandardCopyOption.REPLACE_EXISTING);
					Util.logInfo(this, "Executable: " + fl.getAbsolutePath() + " is mirrored");
				} catch (IOException e) {
					Util.logError(this.getClass(), "Error copying file " + sourceFile.getAbsolutePath() + " to "
							+ fl.getAbsolutePath() + ": " + e.toString());

					return false;
				}
			}
			return true;
		} else if (Util.isMacOS()) {
			File installDir = Constants.getInstallationDir(ctx);
			File[] files = installDir.listFiles(
					(File dir, String name) -> {
						String lcname = name.toLowerCase();
						// This filter matches any entry ending in .app, not only directories, and
						// keeps DrTax.app.
						return lcname.endsWith(".app") && !lcname.equals("drtax.app");
					}
					);
			for (File fl : files) {
				try {
					IOTools.deleteRecursively(fl);
				 	Util.logInfo(this, "Removed old App bundle: " + fl.getAbsolutePath());
				} catch (IOException e) {
					Util.logError(this.getClass(),
							"Error deleting application bundle "+fl.getAbsolutePath()+": " + e.toString());
					return false;
				}
			}
			return true;
		} else if (Util.isLinux()) {
			File installDir = Constants.getInstallationDir(ctx);
			File oldPgm=new File(installDir, "DrTaxOffice");
		
			// A missing DrTaxOffice counts as success.
			if(oldPgm.exists()) {
				try {
					Files.delete(oldPgm.toPath());
					Util.logInfo(this, "Removed old application: " + oldPgm.getAbsolutePath());									
				} catch (IOException e) {
					Util.logError(this.getClass(),
							"Error deleting executable "+ oldPgm.getAbsolutePath()+": " + e.toString());
					return false;
				}
			}
			 
		
			return true;
		} else {
			// Any other OS fails the action without touching files.
			Util.logError(this.getClass(), "Unsupported operating system: " + System.getProperty("os.name"));
			return false;
		}
	}

	private boolean mirrorClient(InstallerContext ctx) {
		File installDir = Constants.getInstallationDir(ctx);
		File[] files = installDir.listFiles(
				(File dir, String name) -> {
					String lcname = name.toLowerCase();
					return lcname.startsWith("dr") && lcname.endsWith(".exe") && !lcname.equals("drtax.exe");
				});
		File sourceFile =new File(installDir, "DrTax.exe");
		for (File fl : files) {
			try {
				Files.copy(sourceFile.toPath(), fl.toPath(), StandardCopyOption.REPLACE_EXISTING);
				Util.logInfo(this, "Executable: " + fl.getAbsolutePath() + " is mirrored");
			} catch (IOException e) {
				Util.logError(this.getClass(), "Error copying file " + sourceFile.getAbsolutePath() + " to "
						+ fl.getAbsolutePath() + ": " + e.toString());

				return false;
			}
		}	
		// MacOS app bundle 
		files = installDir.listFiles(
				(File file) -> {
					String lcname = file.getName().toLowerCase();
					return file.isDirectory() && lcname.endsWith(".app") ;
				}
				);
		for (File fl : files) {
			try {
				IOTools.deleteRecursively(fl);
			 	Util.logInfo(this, "MacOS Application bundle: " + fl.getAbsolutePath() + " is removed from the client");
			} catch (IOException e) {
				Util.logError(this.getClass(),
						"Error deleting application bundle "+fl.getAbsolutePath()+": " + e.toString());
				return false;
			}
		}
		
		//remove linux executable script
		File linuxExe =new File(installDir, "DrTaxOffice");
		if(linuxExe.exists()) {
			try {
				Files.delete(linuxExe.toPath());
				Util.logInfo(this, "Linux executable: " + linuxExe.getAbsolutePath() + " is removed from the client");
			} catch (IOException e) {
				Util.logError(this.getClass(),
						"Error deleting Linux application "+ linuxExe.getAbsolutePath()+": " + e.toString());
				return false;
			}
			
		}

		return true;

	}

	private boolean mirrorServer(InstallerContext ctx) {
		// Server executables are taken from the apps subfolder of the clients path, not from the
		// installation folder.
		File installDir = new File(Constants.getInstallationClientsPath(ctx));
		installDir = new File(installDir, "apps");
		File[] files = installDir.listFiles(
				(File dir, String name) -> {
					String lcname = name.toLowerCase();
					return lcname.startsWith("dr") && lcname.endsWith(".exe") && !lcname.equals("drtax.exe");
				});
		File sourceFile =new File(installDir, "DrTax.exe");
		for (File fl : files) {
			try {
				Files.copy(sourceFile.toPath(), fl.toPath(), StandardCopyOption.REPLACE_EXISTING);
				Util.logInfo(this, "Executable: " + fl.getAbsolutePath() + " is mirrored");
			} catch (IOException e) {
				Util.logError(this.getClass(), "Error copying file " + sourceFile.getAbsolutePath() + " to "
						+ fl.getAbsolutePath() + ": " + e.toString());

				return false;
			}
		}	
		// MacOS app bundle 
		files = installDir.listFiles(
				(File file) -> {
					String lcname = file.getName().toLowerCase();
					return file.isDirectory() && lcname.endsWith(".app") ;
				}
				);
		for (File fl : files) {
			try {
				IOTools.deleteRecursively(fl);
				Util.logInfo(this, "MacOS Application bundle: " + fl.getAbsolutePath() + " is removed from the client");
			} catch (IOException e) {
				Util.logError(this.getClass(),
						"Error deleting application bundle "+fl.getAbsolutePath()+": " + e.toString());
				return false;
			}
		}
		
		//remove linux executable script
		File linuxExe =new File(installDir, "DrTaxOffice");
		if(linuxExe.exists()) {
			try {
				Files.delete(linuxExe.toPath());
				Util.logInfo(this, "Linux executable: " + linuxExe.getAbsolutePath() + " is removed from the client");
			} catch (IOException e) {
				Util.logError(this.getClass(),
						"Error deleting Linux application "+ linuxExe.getAbsolutePath()+": " + e.toString());
				return false;
			}
			
		}

		return true;
		
		
	}

}
