/*
 * Saves the installation directory (its canonical path, or the absolute path if that fails) and
 * the installation data path to the install registry through PersistenseManager. A null data path
 * is stored as empty and reads back as null.
 */
package com.beltavia.i4j.postchag;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.beltavia.i4j.drtax.Constants;
import com.beltavia.i4j.persistence.PersistenseManager;

import java.io.File;
import java.io.IOException;

public class UpdateInstallerRegistryAction extends AbstractInstallAction {
		
	public boolean install(InstallerContext ctx) {
		PersistenseManager mgr = PersistenseManager.getPersistenseManager(ctx);
		
	    File instDir = ctx.getInstallationDirectory();
	    
        String dirPath;
	        
	    try {
		     dirPath = instDir.getCanonicalPath();
	    } catch(IOException ex) {
	    	dirPath = instDir.getAbsolutePath();
	    }
        
        mgr.setInstallationDir(dirPath);
        
        mgr.setDataDir(Constants.getInstallationDataPath(ctx));
        	       
		return true;
	}
}
