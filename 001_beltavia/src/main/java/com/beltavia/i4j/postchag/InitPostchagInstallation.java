/*
 * Initialisation action for a non-server installation: it sets InstallationType to 0, disables the
 * program group unless the user has full admin rights, then hands over to the inherited
 * initLocations and returns its result.
 */
package com.beltavia.i4j.postchag;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.platform.UserInfo;
import com.beltavia.i4j.AbstractInitAction;

public class InitPostchagInstallation extends AbstractInitAction {
	
	@Override
	public boolean install(InstallerContext installercontext) { 
        installercontext.setVariable("InstallationType", 0);
        
        if (UserInfo.hasFullAdminRights()) {
        	installercontext.setVariable("sys.programGroupDisabled", Boolean.FALSE);
        } else {
        	installercontext.setVariable("sys.programGroupDisabled", Boolean.TRUE);
        }
        
        return initLocations(installercontext);
    }
		    
	@Override
	protected boolean isServerInstallation() {
		return false;
	}
}
