/*
 * Lets the user choose between a client (standalone) and a server installation, and turns that
 * choice into the "InstallationType" installer variable and the selection of the "Standalone",
 * "Server" and "wintools" installation components. On activation, initInstallationType normalises
 * the variable and updateView mirrors it onto two mutually exclusive toggle buttons. When the user
 * leaves the screen with next() or previous(), updateInstallationType writes the result back. In
 * console and unattended mode the buttons are not read, and the variable alone drives the
 * component selection. Express installers and macOS skip the choice and force the client type.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.install4j.api.context.InstallationComponentSetup;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;
import com.beltavia.i4j.components.ExtendedToggleButton;
import com.beltavia.i4j.WinTools;

import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class InstallationTypeScreen extends RiagInstallerScreen
{
	private static final String	WINTOOLS	= "wintools";
	private static final String SERVER = "Server";
	private static final String STANDALONE = "Standalone";
	/**
	 * Read only by isHidden when skip selection is set; there it is written to the installer
	 * context as the installation type.
	 */
	private int m_predefinedInstallationType = 0;
	private boolean m_skipSelection = false;
	/**
	 * Chooses the source used by updateInstallationType: true reads the context variable, false
	 * reads which toggle button is selected. willActivate, handleConsole and handleUnattended each
	 * set it before anything else.
	 */
	private boolean m_isUnattended = false;
	private JPanel				m_panel;
	private ExtendedToggleButton m_client;
	private ExtendedToggleButton m_server;

	/**
	 * Builds a one-column form with the client button in row 1 and the server button in row 3,
	 * separated by a 4dlu gap. The ButtonGroup keeps at most one of the two selected.
	 */
	private void initComponents()
	{
		m_panel = new JPanel();
		
				m_client = new ExtendedToggleButton();
				m_server = new ExtendedToggleButton();
		CellConstraints cc = new CellConstraints();
		
				m_panel.setBorder(Borders.DLU7_BORDER);
				m_panel.setOpaque(false);
				m_panel.setName("panel");
				m_panel.setLayout(new FormLayout(
					"pref:grow",  // columns
					"fill:pref, 4dlu, fill:pref")); // rows
		
						//---- m_client ----
						m_client.setText("text");
						m_client.setName("client");
						this.m_panel.add(m_client, cc.xy(1, 1));
		
						//---- m_server ----
						m_server.setText("text");
						m_server.setName("server");
						this.m_panel.add(m_server, cc.xy(1, 3));
				
				ButtonGroup grp = new ButtonGroup();
				grp.add(m_client);
				grp.add(m_server);
	}
	
	/**
	 * initComponents must run first because it creates the buttons configured here. The client
	 * button is disabled on Windows Server, which matches isValidInstallationType accepting only
	 * the server type there.
	 */
	@Override
	public JComponent createComponent()
	{
		initComponents();
		m_client.setIcon(getImageIcon("client.png"));
		m_client.setText(getI18nString("inst_type_client"));
		m_client.setDescription(getI18nString("inst_type_client_descr"));
		m_client.setEnabled(!WinTools.isWindowsServer());
		
		m_server.setIcon(getImageIcon("server.png"));
		m_server.setText(getI18nString("inst_type_server"));
		m_server.setDescription(getI18nString("inst_type_server_descr"));
		return m_panel;
	}

	@Override
	public String getSubTitle()
	{
		return getI18nString("inst_type_subtitle");
	}

	@Override
	public String getTitle()
	{
		return getI18nString("inst_type_title");
	}
	
	private void setInstallationType(int type)
	{
		getInstallerContext().setVariable("InstallationType", type);
	}
	
	/**
	 * Only the server bit of the type is tested, so any type whose server bit is clear selects the
	 * client button.
	 */
	private void updateView()
	{
		int type = Constants.getInstallationType(getInstallerContext());
		m_client.setSelected((type & Constants.INSTALLATION_TYPE_SERVER) == 0);
		m_server.setSelected((type & Constants.INSTALLATION_TYPE_SERVER) != 0);
	}
	
	/**
	 * For express installers and on macOS the client type is forced. next() is called directly so
	 * the component selection and response-file registration run, and goForward then moves one
	 * screen on, so the user never sees the choice.
	 */
	@Override
	public void willActivate()
	{
		m_isUnattended = false;
		initInstallationType();
		if(Constants.isExpressInstaller(getInstallerContext()))
		{
			setInstallationType(Constants.INSTALLATION_TYPE_CLIENT);
			updateView();
			next();
			getInstallerContext().goForward(1, true, true);
		}
		else if(Util.isMacOS())
		{
			setInstallationType(Constants.INSTALLATION_TYPE_CLIENT);
			updateView();
			next();
			getInstallerContext().goForward(1, true, true);
		}
		else
		{
			updateView();
		}
	}

	/**
	 * Marks the run as non-interactive so updateInstallationType takes the type from the context
	 * variable, then applies the components before the base console handling.
	 */
	@Override
	public boolean handleConsole(Console console)
			throws UserCanceledException
	{
		m_isUnattended = true;
		initInstallationType();
		updateInstallationType();
		return super.handleConsole(console);
	}

	@Override
	public boolean handleUnattended()
	{
		m_isUnattended = true;
		initInstallationType();
		updateInstallationType();
		return super.handleUnattended();
	}
	
	/**
	 * The default is client, or server on Windows Server. The default is written to
	 * "InstallationType" when the variable is missing or not an Integer. An invalid value is
	 * logged and replaced: on Windows Server, for example, a stored client type fails
	 * isValidInstallationType and becomes the server type.
	 */
	private void initInstallationType()
	{
		int defaultInstallationType = Constants.INSTALLATION_TYPE_CLIENT;
		if(Util.isWindows() && WinTools.isWindowsServer())
		{
			defaultInstallationType = Constants.INSTALLATION_TYPE_SERVER;
		}
		Object instType = getInstallerContext().getVariable("InstallationType");
		if(!(instType instanceof Integer))
		{
			instType = defaultInstallationType;
			getInstallerContext().setVariable("InstallationType", instType);
		}
		else
		{
			int type = (Integer) instType;
			if(!isValidInstallationType(type, defaultInstallationType))
			{
				Util.logError(instType, "Installation type is not supported, reset to Default");
				instType = defaultInstallationType;
				getInstallerContext().setVariable("InstallationType", instType);
			}
		}
	}

	/**
	 * Accepts only the client, server and connected-client constants. When the default is server,
	 * every other value is rejected before the switch is reached.
	 */
	private boolean isValidInstallationType(int type, int defaultInstallationType)
	{
		//on windows server only single type - server is allowed
		if(defaultInstallationType == Constants.INSTALLATION_TYPE_SERVER && type != defaultInstallationType)
		{
			return false;
		}
		switch(type)
		{
			case Constants.INSTALLATION_TYPE_CLIENT:
			case Constants.INSTALLATION_TYPE_SERVER:
			case Constants.INSTALLATION_TYPE_CONNECTED_CLIENT:
				return true;
			default:
				return false;
		}
	}
	

	/**
	 * Both next and previous store the current choice, so the variable and the components reflect
	 * the buttons whichever way the user leaves the screen.
	 */
	@Override
	public boolean next()
	{
		Util.logInfo(this, "Moving to the next screen");
		updateInstallationType();
		return super.next();
	}

	@Override
	public boolean previous()
	{
		updateInstallationType();
		return super.previous();
	}
	
	/**
	 * Without the server bit: database type "H2", "Standalone" on, "Server" off, and "wintools" on
	 * only for 64-bit Windows. With the server bit: "Server" on and the other two off. In
	 * interactive mode the type is also written from the selected button; if neither button is
	 * selected, only the response-file registration happens.
	 */
	private void updateInstallationType()
	{
		Util.logInfo(this, "Setting installation type");
		if(m_isUnattended)
		{
			int instType = Constants.getInstallationType(getInstallerContext());
			if((instType & Constants.INSTALLATION_TYPE_SERVER) == 0)
			{
				Constants.setDBType(getInstallerContext(), "H2");
				setComponentSelection(STANDALONE, true);
				setComponentSelection(SERVER, false);
				Util.logInfo(this, "Standalone component selected for installation");
				if(Util.is64BitWindows())
				{
					setComponentSelection(WINTOOLS, true);
					Util.logInfo(this, "Install VC++ Redistributable packages");
				}
				else
				{
					setComponentSelection(WINTOOLS, false);
				}
			}
			else
			{
				setComponentSelection(STANDALONE, false);
				setComponentSelection(SERVER, true);
				setComponentSelection(WINTOOLS, false);
				Util.logInfo(this, "Server component selected for installation");
			}
		}
		else
		{
			if(m_client.isSelected())
			{
				setInstallationType(Constants.INSTALLATION_TYPE_CLIENT);
				Constants.setDBType(getInstallerContext(), "H2");
				setComponentSelection(STANDALONE, true);
				setComponentSelection(SERVER, false);
				Util.logInfo(this, "Standalone component selected for installation");
				if(Util.is64BitWindows())
				{
					setComponentSelection(WINTOOLS, true);
					Util.logInfo(this, "Install VC++ Redistributable packages");
				}
				else
				{
					setComponentSelection(WINTOOLS, false);
				}
			}
			else if(m_server.isSelected())
			{
				setInstallationType(Constants.INSTALLATION_TYPE_SERVER);
				setComponentSelection(STANDALONE, false);
				setComponentSelection(SERVER, true);
				setComponentSelection(WINTOOLS, false);
				Util.logInfo(this, "Server component selected for installation");
			}
		}
		// Registering the variable lets install4j save it in a response file for later unattended
		// runs.
		getInstallerContext().registerResponseFileVariable("InstallationType");
	}

	/**
	 * When no component has this name, getComponentByName returns null, and that is turned into an
	 * IllegalStateException here.
	 */
	private void setComponentSelection(String componentName, boolean selected)
	{
		InstallationComponentSetup cmp = getComponentByName(componentName);
		if(cmp != null)
		{
			cmp.setSelected(selected);
		}
		else
		{
			throw new IllegalStateException("Installation component: " + componentName + " is not defined");
		}
	}

	/**
	 * A linear scan with an exact, case-sensitive name match. On a miss it reports through
	 * Util.fatalError before returning null.
	 */
	private InstallationComponentSetup getComponentByName(String componentName)
	{
			Collection<InstallationComponentSetup> col = getInstallerContext().getInstallationComponents();
			for(InstallationComponentSetup instComponent : col)
			{
				if(componentName.equals(instComponent.getName()))
				{
					return instComponent;
				}
			}
			Util.fatalError(new Exception("Installation component: " + componentName + " is not defined."));
			return null;
	}

	public boolean isSkipSelection()
	{
		return m_skipSelection;
	}

	public void setSkipSelection(boolean skipSelection)
	{
		m_skipSelection = skipSelection;
	}

	public int getPredefinedInstallationType()
	{
		return m_predefinedInstallationType;
	}

	public void setPredefinedInstallationType(int predefinedInstallationType)
	{
		m_predefinedInstallationType = predefinedInstallationType;
	}
	
	/**
	 * When skipping is configured, the predefined type is written into the context each time the
	 * screen is asked whether it is hidden, so the variable is set even though no page is shown.
	 */
	@Override
	public boolean isHidden()
	{
		if(isSkipSelection())
		{
			setInstallationType(getPredefinedInstallationType());
			return true;
		}
		return false;
	}
	
	/**
	 * Mirrors willActivate: on macOS and for express installers the screen was skipped going
	 * forward, so it is skipped going back too.
	 */
	@Override
	public boolean isHiddenForPrevious()
	{
		if(Util.isMacOS())
		{
			return true;//default is client anyway
		}
		return Constants.isExpressInstaller(getInstallerContext());
	}
}
