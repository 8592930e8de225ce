/*
 * Prepares a standalone client installation. It either checks that the context's type is exactly
 * the standalone type or sets that type, then disables the program group for users without full
 * admin rights. Finally it lets the base class initLocations choose the directories.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.platform.UserInfo;
import com.beltavia.i4j.AbstractInitAction;

public class InitStandaloneInstallation extends AbstractInitAction {
	
	private boolean m_checkInstallationType = false;

	public boolean install(InstallerContext context) {
		if ( isCheckInstallationType() )
		{
			int installationType = Constants.getInstallationType(context); 
			// Unlike the server check, which tests one bit, this needs the value to equal the
			// standalone type exactly. Returning true keeps the installer going without standalone
			// setup.
			if ( installationType != Constants.INSTALLATION_TYPE_STANDALONE_CLIENT )
			{
				// not installing STANDALONE application. Skip.
				Util.logInfo(this, "Not installing standalone application, skip standalone initialization");
				return true;
			}
		}
		else
		{
			context.setVariable("InstallationType", Constants.INSTALLATION_TYPE_STANDALONE_CLIENT);
		}
		
		if ( ! UserInfo.hasFullAdminRights() )
		{
			context.setVariable("sys.programGroupDisabled", Boolean.TRUE);
		}
		
		return initLocations(context);
	}

	public boolean isCheckInstallationType() {
		return m_checkInstallationType;
	}

	public void setCheckInstallationType(boolean checkInstallationType) {
		m_checkInstallationType = checkInstallationType;
	}
	
	@Override
	protected boolean isServerInstallation() {
		return false;
	}
}
