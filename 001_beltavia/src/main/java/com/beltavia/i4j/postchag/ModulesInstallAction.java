/*
 * Installer action that unpacks module zip archives into a lib folder under the installation data
 * path. install reads the list of archives from user/modules.list via getModulesList. For each
 * archive it creates a versioned extraction directory derived from the file name, reports progress
 * and delegates unpacking to ZipExtractorHelper. Every directory it creates is remembered in
 * m_foldersList so rollback can delete them; init must run before install or rollback, since it
 * allocates that list.
 */
package com.beltavia.i4j.postchag;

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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ModulesInstallAction extends AbstractInstallAction {
	
	private ArrayList<File> m_foldersList;
	
	public void init(Context context) {
		super.init(context);
		m_foldersList = new ArrayList<>();
	}
	
	public void rollback(InstallerContext context) {
		// Deletes each remembered extraction directory, including one whose extraction failed,
		// since a directory is added before its zip is unpacked.
		if (!m_foldersList.isEmpty()) {
			for (int i=0; i<m_foldersList.size(); i++) {
				File dir = m_foldersList.get(i);
				DirectoryUtil.deleteDirectory(dir);
			}
		}
		super.rollback(context);
	}
	
	@Override
	public boolean install(InstallerContext context) throws UserCanceledException {
		Util.logInfo(this, "Installing modules");	
        String dataPath = Constants.getInstallationDataPath(context);        
        if (dataPath == null) {
        	Util.logError(this, "Variable InstallationDataPath is not defined");
        	throw new UserCanceledException("Variable InstallationDataPath is not defined");
        }
        
        File libPath = new File(dataPath, "lib");
        // If this fails, the per-module mkdirs below also fails and its exists check cancels the
        // installation.
        if (!libPath.exists()) {
        	libPath.mkdirs();
        }
        
        File[] zipFiles = null;
        
        try {
			zipFiles = getModulesList();
		} catch (IOException e) {
			Util.logError(this, "failed to get modules list - "+e.getMessage());
        	throw new UserCanceledException("failed to get modules list - "+e.getMessage());
		}
        
        if (zipFiles == null) {
        	Util.logError(this, "No modules found in the installer");
        	throw new UserCanceledException("No modules found in the installer");
        }
 
        ProgressInterface pg = context.getProgressInterface();
        
        int fileCount = zipFiles.length;
        
        pg.setStatusMessage(getI18nString("module.install.action"));
        pg.setDetailMessage("");
        pg.setPercentCompleted(0);        
        
        for (int i=0; i<zipFiles.length; i++) {
        	File srcZipFile = zipFiles[i];
        	File trgZipFile = new File(libPath, srcZipFile.getName());
   
        	// Percent is set before extracting: with four archives the first shows 25 and the last
        	// 100, and integer division rounds down, so three archives give 33, 66, 100.
        	int percent = (i+1) * 100 / fileCount;

        	pg.setDetailMessage(getModuleName(srcZipFile.getName()));
        	pg.setPercentCompleted(percent);
            
            File zipFileDir = getExtractionDir(trgZipFile);
            zipFileDir.mkdirs();
            if (!zipFileDir.exists()) {
            	Util.logError(this, "Failed to Create Module installation Directory '"+zipFileDir.getAbsolutePath()+"'");
            	throw new UserCanceledException("Failed to Create Module installation Directory '"+zipFileDir.getAbsolutePath()+"'");
            }
            
            m_foldersList.add(zipFileDir);
            
            try {
				ZipExtractorHelper.extractZipFileToDirectory(context, srcZipFile, zipFileDir);
			} catch (IOException e) {
				Util.logError(this, e.toString());
				// An extraction error marks the installation as failed and stops at this archive;
				// directories already created stay in m_foldersList for rollback.
				context.setErrorOccurred(true);
				return false;
			}
        }
        
        return true;
	}
	
	/**
	 * Resolves user/modules.list relative to the process working directory, and a missing list
	 * cancels the installation. Non-blank lines are used untrimmed as paths relative to the user
	 * folder and are not checked for existence.
	 */
	private File[] getModulesList() throws UserCanceledException, IOException {
		ArrayList<File> retval = new ArrayList<>();
		
		File baseDir = new File("user");
		File listFile = new File(baseDir, "modules.list");
		if (!listFile.exists()) {
			Util.logError(this, "modules list not found in the installer");
			throw new UserCanceledException("modules list not found in the installer");
		}
				
		try(FileInputStream fis = new FileInputStream(listFile); 
				InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
				BufferedReader br = new BufferedReader(isr);){
			
			String line;
			// Every line but a blank one becomes an entry.
			while((line=br.readLine())!=null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				File moduleFile = new File(baseDir, line);
				retval.add(moduleFile);
			}
		}

		return retval.toArray(new File[retval.size()]);
	}
	
	/**
	 * Display name for the progress detail. Names with fewer than three underscore parts are shown
	 * as they are; otherwise the first three parts form a Module2 whose full name is looked up in
	 * ModuleNamesMap.
	 */
	private String getModuleName(String name) {
		String[] parts = name.split("_");
		if (parts.length < 3) {
			return name;
		}
		
		Module2 mod = new Module2(parts[0], parts[1], parts[2]);
		return ModuleNamesMap.getModuleName(mod.getModuleFullName());	
				
	}
		
	/**
	 * Expects a name with at least four underscore-separated parts and drops its last four
	 * characters as the extension. For example, abc_2023_x_1.0.zip gives lib/2023x/abc/1.0: year
	 * and type are joined, then id, then version. Any parts after the fourth are ignored.
	 */
	private File getExtractionDir(File zipFile) {		
		File libRoot = zipFile.getParentFile();
		String zipName = zipFile.getName();
		zipName = zipName.substring(0, zipName.length() - 4);
		String[] parts = zipName.split("_");
		
		String moduleId = parts[0];
		String year = parts[1];
		String moduleType = parts[2];
		String version = parts[3];
		String subdir = year + moduleType + File.separator +
				moduleId + File.separator + 
				version;
		
		return new File(libRoot, subdir);
	}
	
	public String getI18nString(String key)
    {
        String varKey = "${i18n:" + key + "}";
        return replaceVariables(varKey);
    }
	
	/**
	 * Accepts regular .zip files (any case) with more than three underscore-separated parts. A
	 * null list accepts all of them. Otherwise the Module2 built from the first three parts must
	 * equal a Module2 in the list, with other entries ignored. The match's AllModuleDefinitions
	 * entry then decides via toInstall, and the file is accepted when the id is undefined.
	 */
	static final class ZipFileFilter implements FileFilter {
		private final List<Object> m_cmpList;
		
		public ZipFileFilter(List<Object> list) {
			m_cmpList = list;
		}
		
		public boolean accept(File pathname) {
			if (pathname.isDirectory()) {
				return false;
			}
			String name = pathname.getName();
			if (!name.toLowerCase().endsWith(".zip")) {
				return false;
			}
			String[] parts = name.split("_");
			
			if (parts.length<=3) {
				return false;
			}
			
			return isInList(parts);
		}
		
		private boolean isInList(String[] parts) {
			if (m_cmpList == null) {
				return true;
			}
			Module2 zipModule = new Module2(parts[0], parts[1], parts[2]);
			for (Object obj : m_cmpList) {
				if (obj instanceof Module2) {
					Module2 mod = (Module2) obj;
					if (zipModule.equals(mod)) {
						AllModuleDefinitions.ModuleDefinition def = AllModuleDefinitions.modules().get(zipModule.getId());
						if (def == null) {
							Util.logError(this, "Module "+parts[0]+" is not defined in AllModuleDefinitions");
							return true;
						}
						return def.toInstall;
					}
				}
			}
			return false;
		}
	}
}
