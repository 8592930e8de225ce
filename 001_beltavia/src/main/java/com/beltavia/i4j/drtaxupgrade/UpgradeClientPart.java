/*
 * Installs the client part of an upgrade by extracting the apps/ entries of a configured zip into
 * a target folder and then deleting the zip. Standalone and NotSupported upgrades skip the work. A
 * Server upgrade removes the old jre folder of the network client folder and extracts there. A
 * ClientPart upgrade extracts into the installation folder and leaves out apps/jre/. init must run
 * before install so overriddenTargetDir is known when the zip path is resolved, and install stores
 * upgradeType before extraction because the entry filter reads it.
 */
package com.beltavia.i4j.drtaxupgrade;

import com.exe4j.runtime.util.FileUtil;
import com.install4j.runtime.util.DirectoryUtil;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.beans.actions.files.ArchiveFileOperationRoot;
import com.install4j.runtime.installer.frontend.ProgressAdapter;
import com.beltavia.i4j.drtax.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpgradeClientPart extends AbstractInstallAction {

	private File zipFile;

	/**
	 * With this default root, relative zip paths resolve through the installer context, because
	 * resolveRelativeFile uses overriddenTargetDir only for a null or ARCHIVE root.
	 */
	private ArchiveFileOperationRoot zipRoot = ArchiveFileOperationRoot.INSTALLATION_DIRECTORY;

	private File overriddenTargetDir;

	
	/**
	 * Stays NotSupported until install reaches a ClientPart or Server upgrade.
	 */
	private FolderContent upgradeType = FolderContent.NotSupported;
	/**
	 * @return zip file
	 */
	public File getZipFile() {
		// Installer variables in the configured path are replaced first, then a text override
		// named zipFile may replace the result.
		return replaceWithTextOverride("zipFile", replaceVariables(zipFile), File.class);
	}

	/**
	 * Sets zip file
	 * 
	 * @param zipFile
	 */
	public void setZipFile(File zipFile) {
		this.zipFile = zipFile;
	}

	/**
	 * @return root for relative files
	 */
	public ArchiveFileOperationRoot getZipRoot() {
		return replaceWithTextOverride("zipRoot", zipRoot, ArchiveFileOperationRoot.class);
	}

	/**
	 * Sets root for relative files
	 * 
	 * @param zipRoot
	 */
	public void setZipRoot(ArchiveFileOperationRoot zipRoot) {
		this.zipRoot = zipRoot;
	}

	@Override
	public void init(Context context) {
		Util.logInfo(this, "UpgradeClientPart init called");
		super.init(context);
		// Null when the installer sets no such variable, and resolveRelativeFile then always
		// defers to the context.
		overriddenTargetDir = (File) context.getVariable("sys.overriddenTargetDir");
		Util.logInfo(this, "UpgradeClientPart init ended, overriddenTargetDir=" + overriddenTargetDir);
	}

	
	public boolean install(InstallerContext ctx) throws UserCanceledException {
		Util.logInfo(this, "UpgradeClientPart install called");
		FolderContent upgrade = Constants.getUpgradeType(ctx);
		switch (upgrade) {
		case NotSupported:
		case Standalone:
			Util.logInfo(this, "Skip upgrading of the Dr.Tax Client");
			return true;
		default:
			Util.logInfo(this, "Upgrading Dr.Tax Client");
		}
		upgradeType=upgrade;
		File usedSourceFile = resolveRelativeFile(getZipFile(), getZipRoot(), ctx);
		
		// A missing zip fails the action before the target folder is touched.
		if (!usedSourceFile.exists()) {
			Util.logError(this, usedSourceFile.getAbsolutePath() + " does not exist");
			return false;
		} else {
			Util.logInfo(this, "Installing client from " + usedSourceFile.getAbsolutePath());
		}

		File targetDir;
		if (upgradeType == FolderContent.Server) {
			targetDir = Constants.getNetClientDir(ctx);
		} else {
			targetDir = Constants.getInstallationDir(ctx);
		}

		Util.logInfo(this, "Installing client onto folder " + targetDir.getAbsolutePath());

		// Only server upgrades drop the old jre folder; the filter keeps apps/jre/ entries for
		// them, so the runtime is replaced as a whole.
		if (upgradeType == FolderContent.Server) {
			File jreFolder = new File(targetDir, "jre");
			DirectoryUtil.deleteDirectory(jreFolder);
		}

		try {
			extractZip(ctx, usedSourceFile, targetDir);
			Util.logInfo(this, "Dr.Tax Client upgrade is finished.");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			Util.logError(this, "exception " + e);
			return false;
		} finally {
			// The finally block deletes the zip on success, on IOException and on cancellation, so
			// a second run needs a fresh copy of it.
			try {
				Files.delete(usedSourceFile.toPath());
			} catch (IOException e) {
				Util.logError(this, "Failed to delete file " + usedSourceFile.getAbsolutePath() + " : " + e);
			}
		}

	}

	private File resolveRelativeFile(File file, ArchiveFileOperationRoot filesRoot, InstallerContext context) {
		// Example: with root ARCHIVE, overriddenTargetDir T and zip file client.zip, the result is
		// T/client.zip; an absolute path or any other root goes through getDestinationFile.
		if ((filesRoot == null || filesRoot == ArchiveFileOperationRoot.ARCHIVE) && overriddenTargetDir != null
				&& file != null && !file.isAbsolute()) {
			return new File(overriddenTargetDir, file.getPath());
		} else {
			return context.getDestinationFile(file);
		}
	}

	private static ZipFile openZipFile(File file, String encoding) throws IOException {
		// A null or blank encoding, or one the JVM does not know, opens the zip with the ZipFile
		// default charset, and an unknown charset is logged first.
		if (encoding != null && !encoding.isEmpty()) {
			try {
				return new ZipFile(file, Charset.forName(encoding));
			} catch (UnsupportedCharsetException unsupportedCharsetException) {
				Util.log(unsupportedCharsetException);
				return new ZipFile(file);
			}
		} else {
			return new ZipFile(file);
		}
	}

	private void extractZip(Context context, File sourceFile, File destDir) throws IOException, UserCanceledException {
		ArrayList<Long> fileSizes = new ArrayList<Long>();
		try (ZipFile zf = openZipFile(sourceFile, "utf-8")) {

			long currentProgress = 0;
			int index = 0;
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry zipEntry = entries.nextElement();
				// Cancellation is checked before and after each entry, so at most one entry is
				// written after a cancel request.
				if (context.isCancelling()) {
					throw new UserCanceledException();
				}
				String entryName = getEntryName(zipEntry);
				if (!passesFileFilter(entryName)) {
					continue;
				}
				// strip the leading "apps/"
				entryName=entryName.substring(5);
				long nextProgress;
				long size;
				nextProgress = currentProgress + 100 * 1024 * 3 / 2;
				size = fileSizes.isEmpty() ? 0 : fileSizes.get(index++);
				// A name like apps/../x reduces to ../x and normalizes outside destDir, so the
				// whole extraction aborts with an IOException and earlier entries stay written.
				if (!isWithinDirectory(destDir, entryName)) {
					throw new IOException("Zip entry " + zipEntry.getName() + " lies outside of " + destDir.getAbsolutePath());
				}
				File destFile = getDestinationFile(destDir, entryName);
				if (zipEntry.isDirectory()) {
					createDirectory(destFile);
					// Only directory entries get their zip time set here.
					destFile.setLastModified(zipEntry.getTime());
				} else {
					nextProgress += size;
					createFile(destFile, zf.getInputStream(zipEntry), size, null);
				}
				if (context.isCancelling()) {
					throw new UserCanceledException();
				}
				currentProgress = nextProgress;
			}
		}
	}
	
	private static String getEntryName(ZipEntry zipEntry) {
        String zipName = zipEntry.getName();
        // Backslashes are turned into slashes so the apps/ prefix check also matches entries
        // stored with Windows separators.
        zipName = zipName.replace('\\', '/');
        return zipName;
    }
	 
   
    protected int getExtractionPercent() {
        return 100;
    }
    
    private boolean passesFileFilter(String entryName) {
		if (entryName.startsWith("apps/")) {
			// Example: apps/jre/bin/java is dropped for ClientPart but kept for Server, and lib/x
			// outside apps/ is always dropped.
			if(upgradeType==FolderContent.ClientPart && entryName.startsWith("apps/jre/")) {
				return false;
			}else {
				return true;
			}
		}
		return false;
	}

	private static boolean isWithinDirectory(File destDir, String entryName) {
		Path base = destDir.toPath().toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements after normalization, so a sibling folder
		// such as destDir2 does not count as inside destDir.
		Path target = new File(destDir, entryName).toPath().toAbsolutePath().normalize();
		return target.startsWith(base);
	}

	private File getDestinationFile(File destDir, String entryName) {
		File destFile = new File(destDir, entryName);
		try {
			// The canonical form resolves links and dot segments; if that lookup fails, the plain
			// path is used.
			return destFile.getCanonicalFile();
		} catch (IOException ex) {
			return destFile;
		}
	}

	private void createDirectory(File destFile) {
		// An existing folder is left as it is.
		if (!destFile.exists()) {
			destFile.mkdirs();
		}
	}
	
	
	 protected void createFile(File destFile, InputStream zipIn, long currentSize, ProgressAdapter progressAdapter) throws IOException {
	        // Parent folders are created first because a file entry can appear without its
	        // directory entries in the zip.
	        createDirectory(destFile.getParentFile());
	        FileUtil.extractFile(zipIn, destFile, currentSize, progressAdapter, false);
	        Util.logInfo(this, "Installed file "+destFile.getAbsolutePath());
	 }

}
