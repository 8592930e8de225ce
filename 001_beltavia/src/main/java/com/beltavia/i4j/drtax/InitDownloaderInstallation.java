/*
 * Sets the installer variables for a downloader installation, then delegates location setup to the
 * inherited initLocations and returns its result.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.platform.UserInfo;
import com.beltavia.i4j.AbstractInitAction;

/**
 * Initialize the installation as Downloader.
 *
 */
public class InitDownloaderInstallation extends AbstractInitAction {


    /**
     * initialize the Installation as downloader
     */
    @Override
    public boolean install(final InstallerContext context) {
	context.setVariable("InstallationType", 0);
	// The program group is enabled only for users with full admin rights; otherwise it is
	// disabled.
	if (UserInfo.hasFullAdminRights()){
	    context.setVariable("sys.programGroupDisabled", Boolean.FALSE);
	}else{
	    context.setVariable("sys.programGroupDisabled", Boolean.TRUE);
	}
	context.setVariable("installRuntime", Boolean.TRUE);

	return initLocations(context);
    }

    @Override
    protected boolean isServerInstallation() {
	return false;
    }
}
