/*
 * Prepares a server installation. When the check flag is set, it goes on only if the context's
 * installation type has the server bit; otherwise it forces the type to server. In both cases it
 * then lets the base class initLocations set the directories.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.beltavia.i4j.AbstractInitAction;

public class InitServerInstallation extends AbstractInitAction {
	
	private boolean m_checkInstallationType = false;

	public InitServerInstallation()
	{
		super();
	}
	
	public boolean isCheckInstallationType() {
		return m_checkInstallationType;
	}

	public void setCheckInstallationType(boolean checkInstallationType) {
		m_checkInstallationType = checkInstallationType;
	}

	public boolean install(InstallerContext context) {
		if ( isCheckInstallationType() )
		{
			int installationType = Constants.getInstallationType(context); 
			// This is a bit test, so a type that combines the server bit with others still counts.
			// Returning true lets the installer continue without doing the server setup.
			if ( (installationType & Constants.INSTALLATION_TYPE_SERVER) == 0 )
			{
				// not installing server. Skip.
				Util.logInfo(this, "Not installing server, skip server initialization");
				return true;
			}
		}
		else
		{
			context.setVariable("InstallationType", Constants.INSTALLATION_TYPE_SERVER);
		}
		
		return initLocations(context);
	}
	
	@Override
	protected boolean isServerInstallation() {
		return true;
	}
}
