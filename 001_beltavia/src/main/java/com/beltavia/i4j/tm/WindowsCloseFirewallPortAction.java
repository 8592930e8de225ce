/*
 * Closes a TCP firewall port on uninstall. This happens only on Windows other than Windows 2000,
 * where the configured port string is resolved through installer variables and passed to
 * WindowsFirewallManager, whose result is returned. On other systems, or for a port outside
 * 1..65535, uninstall returns false.
 */
package com.beltavia.i4j.tm;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractUninstallAction;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.beltavia.i4j.utils.WindowsFirewallManager;

public class WindowsCloseFirewallPortAction extends AbstractUninstallAction {

	private final boolean m_isProperSystem;
	private String m_portString;

	/**
	 * Default constructor
	 */
	public WindowsCloseFirewallPortAction() {
		boolean isWin = Util.isWindows();
		boolean tooOld = Util.isWindows2000();
		m_isProperSystem = isWin && !tooOld;
	}

	@Override
	public boolean uninstall(UninstallerContext context)
			throws UserCanceledException {
		if (m_isProperSystem) {
			WindowsFirewallManager fwmgr = new WindowsFirewallManager();
			int portNumber = getPortNumber();
			// A non-numeric port arrives here as 0 from getPortNumber, so it is logged a second
			// time as out of range.
			if (portNumber > 0 && portNumber <= 65535) {
				return fwmgr.closeFirewallPort(portNumber,
						WindowsFirewallManager.Protocol.TCP);
			} else {
				Util.logError(this, "Port number is out of range - "
						+ portNumber);
			}
		}
		return false;
	}

	private int getPortNumber() {
		// Variables are resolved on each call, so the port reflects their values at uninstall
		// time; a parse failure is logged and reported, and 0 is returned.
		String finalPort = replaceVariables(m_portString);
		try {
			return Integer.parseInt(finalPort);
		} catch (NumberFormatException e) {
			Util.logError(this, "Firewall port is not numeric");
			InstallerUtil.reportException(e);
		}
		return 0;
	}
	
	public String getPort() {
		return this.m_portString;
	}

	public void setPort(String portNumber) {
		this.m_portString = portNumber;
	}
}
