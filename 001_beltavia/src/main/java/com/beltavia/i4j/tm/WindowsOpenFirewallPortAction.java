/*
 * Opens a named TCP firewall port during install and closes it again on rollback, but only on
 * Windows other than Windows 2000. The port and its name are configured strings, resolved through
 * installer variables each time they are read. m_portOpened carries the install result over to
 * rollback, so rollback acts only on a port this action opened.
 */
package com.beltavia.i4j.tm;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.beltavia.i4j.utils.WindowsFirewallManager;

public class WindowsOpenFirewallPortAction extends AbstractInstallAction {

	/**
	 * Set from openFirewallPort's result and returned by install; stays false on an unsupported
	 * system or an invalid port.
	 */
	private boolean m_portOpened;
	private final boolean m_isProperSystem;
	private String m_portString;
	private String m_portName;

	/**
	 * Default constructor
	 */
	public WindowsOpenFirewallPortAction() {
		boolean isWin = Util.isWindows();
		boolean tooOld = Util.isWindows2000();
		m_isProperSystem = isWin && !tooOld;
		m_portOpened = false;
	}

	@Override
	public boolean install(InstallerContext context)
			throws UserCanceledException {
		if (m_isProperSystem) {
			WindowsFirewallManager fwmgr = new WindowsFirewallManager();
			int portNumber = getPortNumber();
			if (portNumber > 0 && portNumber <= 65535) {
				m_portOpened = fwmgr.openFirewallPort(portNumber,
						WindowsFirewallManager.Protocol.TCP, getPortName());
			} else {
				Util.logError(this, "Port number is out of range - "
						+ portNumber);
			}
		}
		return m_portOpened;
	}

	@Override
	public void rollback(InstallerContext context) {
		if (m_isProperSystem && m_portOpened) {
			WindowsFirewallManager fwmgr = new WindowsFirewallManager();
			int portNumber = getPortNumber();
			if (portNumber > 0 && portNumber <= 65535) {
				// The close result is negated, so a failed close leaves the flag true.
				m_portOpened = !fwmgr.closeFirewallPort(portNumber,
						WindowsFirewallManager.Protocol.TCP);
			}
		}
	}

	/**
	 * Rollback calls this again, so it closes whatever port the variables name at that moment; a
	 * non-numeric value gives 0, which both callers reject by the range check.
	 */
	private int getPortNumber() {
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

	public String getPortName() {
		// A null result from variable replacement becomes "", so the firewall manager never
		// receives a null name.
		return notNull(replaceVariables(m_portName));
	}

	private String notNull(String str) {
		return (str != null) ? str : "";
	}

	public void setPortName(String portName) {
		this.m_portName = portName;
	}

}
