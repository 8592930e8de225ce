/*
 * Detects which kind of existing installation is being upgraded, shows the result on a read-only
 * summary panel, and passes it to the installer. parseInstallationType finds the installation
 * folder from the context or from the persisted installation dir. scanInstallationFolder then
 * classifies that folder from the files under .install4j and the stored response variables, and
 * testWritePermissons decides validity by checking write access. The GUI, console and unattended
 * paths all run this scan first. On a valid result, setInstallationComponents selects the matching
 * components and updateVariables writes and registers the response-file variables. The scan writes
 * to labels and text fields, so the Swing components must exist before it runs.
 */
package com.beltavia.i4j.drtaxupgrade;

import com.install4j.api.Util;
import com.install4j.api.context.ControlButtonType;
import com.install4j.api.context.InstallationComponentSetup;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.installer.helper.apiimpl.VariablesImpl;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;
import com.beltavia.i4j.drtax.Constants;
import com.beltavia.i4j.persistence.PersistenseManager;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Scan results are kept in fields between the scan and the later apply step, so the getters return
 * the values from the most recent parseInstallationType call.
 */
public class UpgradeSummaryScreen extends RiagInstallerScreen {
	private static final Logger LOGGER = Logger.getLogger(UpgradeSummaryScreen.class
			.getName());
	
	/**
	 * Names of installation components. Each must match a component defined in the installer, or
	 * setComponentSelection throws.
	 */
	private static final String WINTOOLS = "wintools";
	private static final String SERVER = "Server";
	private static final String STANDALONE = "Standalone";
	private static final String CLIENT = "ClientComponent";

	/**
	 * Written as UpgradeVersion into the response variables. A later scan that reads a value above
	 * zero takes the stored UpgradeType.
	 */
	private static final int UPGRADE_VERSION = 1;

	/**
	 * Set only by parseInstallationType. It stays false until a scan finds a folder of a known
	 * type whose required folders are writable.
	 */
	private boolean valid = false;
	private File instFolder = null;
	private FolderContent installationType = FolderContent.NotSupported;
	private File clientFolder = null;
	private File dataFolder = null;
	/**
	 * Read from response.varfile during the scan, then set to UPGRADE_VERSION by next() after a
	 * valid GUI run.
	 */
	private int upgradeVersion = 0;

	public boolean isValid() {
		return valid;
	}

	public FolderContent getInstallationType() {
		return installationType;
	}

	public File getInstallationFolder() {
		return instFolder;
	}

	public File getClientInstallationFolder() {
		return clientFolder;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public int getUpgradeVersion() {
		return upgradeVersion;
	}

	public void setUpgradeVersion(int upgradeVersion) {
		this.upgradeVersion = upgradeVersion;
	}

    private javax.swing.JPanel m_panel;
    private javax.swing.JLabel m_lblType;
    private javax.swing.JTextField m_txtType;
    private javax.swing.JLabel m_lblPath;
    private javax.swing.JTextField m_txtPath;
    private javax.swing.JLabel m_lblClientPath;
    private javax.swing.JTextField m_txtClientPath;
    private javax.swing.JTextArea m_msgArea;	
	private void initComponents() {
		m_panel = new javax.swing.JPanel();
        m_lblType = new javax.swing.JLabel();
        m_txtType = new javax.swing.JTextField();
        m_lblPath = new javax.swing.JLabel();
        m_txtPath = new javax.swing.JTextField();
        m_lblClientPath = new javax.swing.JLabel();
        m_txtClientPath = new javax.swing.JTextField();
        m_msgArea = new javax.swing.JTextArea();

        CellConstraints cc = new CellConstraints();

        m_panel.setName("panel");
        // Columns are label, gap and growing field. The rows expand to seven: the fields sit on
        // rows 1, 3 and 5 with gaps between them, and row 7 grows to hold the message area.
        m_panel.setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "2*(default, $nlgap), default, $ugap, fill:default:grow"));

        m_lblType.setText("Installation type");
        m_lblType.setName("lblType");
        m_panel.add(m_lblType, cc.xy(1, 1));

        m_txtType.setEditable(false);
        m_txtType.setEnabled(false);
        m_txtType.setFocusable(false);
        m_txtType.setName("txtType");
        m_panel.add(m_txtType, cc.xy(3, 1));

        m_lblPath.setText("Installation path");
        m_lblPath.setName("lblPath");
        m_panel.add(m_lblPath, cc.xy(1, 3));

        m_txtPath.setEditable(false);
        m_txtPath.setEnabled(false);
        m_txtPath.setFocusable(false);
        m_txtPath.setName("txtPath");
        m_panel.add(m_txtPath, cc.xy(3, 3));

        m_lblClientPath.setText("Client Path");
        m_lblClientPath.setName("lblClientPath");
        m_panel.add(m_lblClientPath, cc.xy(1, 5));

        m_txtClientPath.setEnabled(false);
        m_txtClientPath.setFocusable(false);
        m_txtClientPath.setName("txtClientPath");
        m_panel.add(m_txtClientPath, cc.xy(3, 5));

        m_msgArea.setEditable(false);
        m_msgArea.setEnabled(false);
        m_msgArea.setFocusable(false);
        m_msgArea.setForeground(java.awt.Color.red);
        m_msgArea.setLineWrap(true);
        m_msgArea.setName("msgArea");
        // The message area spans all three columns, so long error texts wrap across the full panel
        // width.
        m_panel.add(m_msgArea, cc.xywh(1, 7, 3, 1));

	}

	/**
	 * Replaces the default label texts with localized ones and hides the client path until a scan
	 * detects a Server installation.
	 */
	public JComponent createComponent() {
		initComponents();
		m_lblType.setText(getI18nString("inst_type"));
		m_lblPath.setText(getI18nString("inst_path"));
		m_lblClientPath.setText(getI18nString("client_path"));
		showClientInstallationPath(false);
		return m_panel;
	}

	public String getSubTitle() {
		return getI18nString("upgrade_summary_subtitle");
	}

	public String getTitle() {
		return getI18nString("upgrade_summary_title");
	}

	/**
	 * Rescans on every activation so the summary reflects the current folder. Next stays disabled
	 * while the scan finds no valid upgrade.
	 */
	@Override
	public void willActivate() {
		parseInstallationType();
		Util.logInfo(
				this,
				"Installation folder recognized as "
						+ getInstallationType()
						+ ", Upgrade is "
						+ (isValid() ? "" : "not ") +  "possible.");
		getInstallerContext().getWizardContext().setControlButtonEnabled(
				ControlButtonType.NEXT, isValid());
	}

	/**
	 * Returns the scan result and applies components and variables only when it is valid. Unlike
	 * next(), this path never calls setUpgradeVersion, though updateVariables still writes
	 * UPGRADE_VERSION to the context.
	 */
	@Override
	public boolean handleConsole(Console console) throws UserCanceledException {
		parseInstallationType();
		if (valid) {
			setInstallationComponents();
			updateVariables();
		}
		return valid;
	}

	@Override
	public boolean handleUnattended() {
		parseInstallationType();
		if (valid) {
			setInstallationComponents();
			updateVariables();
		}
		return valid;
	}

	@Override
	public boolean next() {
		Util.logInfo(this, "next() called, valid = " + valid);
		// Any failure while applying the result, such as the IllegalStateException from
		// setComponentSelection, is logged and turned into a false return.
		try {
			if (valid) {
				setInstallationComponents();
				setUpgradeVersion(UPGRADE_VERSION);
				updateVariables();
			}
		} catch (Throwable t) {
			Util.logError(this, "Got exception");
			Util.log(t);
			return false;
		}		
		Util.logInfo(this, "Continue with upgrade = " + valid);
		return valid;
	}

	private void showClientInstallationPath(boolean show) {
		m_lblClientPath.setVisible(show);
		m_txtClientPath.setVisible(show);
	}

	private void parseInstallationType() {		
		// Unattended and console runs create no component, yet the scan writes to its fields.
		if (m_panel == null) initComponents();
		InstallerContext ctx = getInstallerContext();
		instFolder = Constants.getInstallationDir(ctx);
		// When the context has no installation dir, the path persisted by PersistenseManager is
		// used, but only if it still names an existing directory.
		if (instFolder == null) {
			PersistenseManager pm = PersistenseManager.getPersistenseManager(ctx);
			String instDir = pm.getInstallationDir();
			if (instDir != null) {
				File tmp = new File(instDir);
				if (tmp.exists() && tmp.isDirectory()) {
					instFolder = tmp;
				}
			}
		}
		// Without a folder there is nothing to scan, so the upgrade is marked invalid with a
		// not-found message.
		if (instFolder == null) {
			m_msgArea.setText(getI18nString("installation_folder_not_found"));
			valid = false;
		} else {
			installationType = scanInstallationFolder();
			if (installationType == FolderContent.NotSupported) {
				m_msgArea.setText(getI18nString("installation_folder_is_invalid"));
			} else {
				m_msgArea.setText("");
			}
			// Validity here depends only on write access. A NotSupported type reaches the fallback
			// of testWritePermissons and is rejected there.
			valid = testWritePermissons();
		}
	}

	/**
	 * Returns whether the folders this type will write to are writable, and sets the matching
	 * message on failure. A Server upgrade needs both the installation and the client folder
	 * writable, while Standalone and ClientPart check only the installation folder.
	 */
	private boolean testWritePermissons() {
		switch (installationType) {
		case Standalone:
			if (isWritable(getInstallationFolder())) {
				return true;
			}
			m_msgArea.setText(getI18nString("installation_folder_is_not_writable"));
			return false;
		case Server:
			if (isWritable(getInstallationFolder())) {
				if (isWritable(getClientInstallationFolder())) {
					m_msgArea.setText("");
					return true;
				}
				m_msgArea.setText(getI18nString("client_installation_folder_is_not_writable"));
				return false;
			}
			m_msgArea.setText(getI18nString("installation_folder_is_not_writable"));
			return false;	
		case ClientPart:
			Util.logInfo(this, "Test if Client Installation folder is writable");
			if (isWritable(getInstallationFolder())) {
				Util.logInfo(this, "Client Installation folder is writable, upgrade is possible");
				return true;
			}
			m_msgArea.setText(getI18nString("client_installation_folder_is_not_writable"));
			Util.logInfo(this, "Client Installation folder is write protected, upgrade is not possible");
			return false;	
		}		
		// Reached by NotSupported and by any other type without a case above.
		m_msgArea.setText(getI18nString("installation_folder_is_invalid"));
		return false;
	}

	private boolean isWritable(File folder) {		
		return InstallerUtil.checkWritableInstallationDirectory(folder, false);
	}

	/**
	 * No .install4j folder or no i4jruntime.jar gives NotSupported, and a runtime without
	 * response.varfile gives ClientPart. With a varfile, a stored ClientPart upgrade type wins;
	 * otherwise the InstallationType mask decides between Server and Standalone. If the varfile
	 * has no Integer InstallationType and no stored ClientPart, the result is the stored upgrade
	 * type, or NotSupported when there is none.
	 */
	private FolderContent scanInstallationFolder() {
		FolderContent retval = FolderContent.NotSupported;
		m_txtPath.setText(getInstallationFolder().getAbsolutePath());
		Util.logInfo(this, "Scanning installation folder " + getInstallationFolder().getAbsolutePath());
		// test if only install4j folder
		File install4jFolder = new File(getInstallationFolder(),
				".install4j");
		if (install4jFolder.exists() && install4jFolder.isDirectory()) {
			Util.logInfo(this, "Scanning .install4j folder " + install4jFolder.getAbsolutePath());
			File i4jRuntime = new File(install4jFolder,
					"i4jruntime.jar");
			if (i4jRuntime.exists() && i4jRuntime.isFile()) {
				Util.logInfo(this, "Found install4j runtime, continue scanning...");
				File responseVarfile = new File(install4jFolder,
						"response.varfile");
				boolean respVarFileExists = responseVarfile.exists()
						&& responseVarfile.isFile();
				// The data path and upgrade version are taken from the varfile only when they are
				// present with the expected types. Otherwise the fields keep their earlier values.
				if (respVarFileExists) {
					Util.logInfo(this, "Found respons.varfile, loading it...");
					Map<String, Object> vars = VariablesImpl
							.readInstallerVariables(responseVarfile);
					Object tmp = vars
							.get("InstallationDataPath");
					if (tmp instanceof String) {
						dataFolder = new File((String) tmp);
					}
					tmp = vars.get("UpgradeVersion");
					if (tmp instanceof Integer) {
						upgradeVersion = ((Integer) tmp).intValue();
					} else {
						Util.logInfo(this, "Upgrade version not found, trying to detect installation type");						
					}
					// A stored UpgradeVersion above zero means an earlier run of this screen wrote
					// UpgradeType. A stored ClientPart is taken as it is; the other kinds are
					// derived from InstallationType again, which also reads the clients path.
					if (getUpgradeVersion() > 0) {
						tmp = vars.get("UpgradeType");
						if (tmp instanceof Integer) {
							retval = FolderContent.fromInt(((Integer) tmp).intValue());
						}
						Util.logInfo(this, "This installation was already upgraded as " +retval);
					}
					if (retval != FolderContent.ClientPart) {
						tmp = vars.get("InstallationType");
						if (tmp instanceof Integer) {
							int instType = (Integer) tmp;
							// Copies the stored type into the running context, so that registering
							// InstallationType in updateVariables writes the same value back.
							getInstallerContext().setVariable("InstallationType", instType);
							// Server is chosen whenever the INSTALLATION_TYPE_SERVER bit is set,
							// whatever other bits are present. Any mask without that bit counts as
							// Standalone.
							if ((instType & Constants.INSTALLATION_TYPE_SERVER) != 0) {
								retval = FolderContent.Server;
								Util.logInfo(this, "Detected Server installation type");
								tmp = vars.get("InstallationClientsPath");
								// The client path is shown even when no String path was stored, in
								// which case its field keeps its previous text.
								if (tmp instanceof String) {
									clientFolder = new File((String)tmp);
									m_txtClientPath.setText(clientFolder.getAbsolutePath());
								}
								showClientInstallationPath(true);
							} else {
								retval = FolderContent.Standalone;
								showClientInstallationPath(false);
								Util.logInfo(this, "Detected Standalone installation type");								
							}
						}
					} else {
						// Client part
						retval = FolderContent.ClientPart;
						Util.logInfo(this, "Detected Network Client installation type");
						showClientInstallationPath(false);
					}
				} else {
					// no response.varfile, client part
					retval = FolderContent.ClientPart;
					Util.logInfo(this, "Detected Network Client installation type");
					showClientInstallationPath(false);
				}
			}
		} 
		// The label key is built from the enum name in lower case. For example, Server gives
		// "upgrade_type_server" and NotSupported gives "upgrade_type_notsupported".
		m_txtType.setText(getI18nString("upgrade_type_" + retval.toString().toLowerCase()));
		return retval;
	}
	
	/**
	 * Writes the scan results into installer variables and registers each one for the response
	 * file. A later scan of this installation then reads them back as UpgradeVersion, UpgradeType,
	 * InstallationDataPath and InstallationClientsPath.
	 */
	private void updateVariables() {
		Util.logInfo(this, "Setting variables");
		InstallerContext ctx = getInstallerContext();
		Constants.setInstallationDir(ctx, instFolder);
		ctx.registerResponseFileVariable("sys.installationDir");
		// dataFolder is null when no varfile held a String InstallationDataPath. In that case the
		// variable is neither set nor registered here.
		if (dataFolder != null) {
			Constants.setInstallationDataPath(ctx, dataFolder);
			ctx.registerResponseFileVariable("InstallationDataPath");
		}
		ctx.registerResponseFileVariable("InstallationType");
		ctx.setVariable("UpgradeVersion", UPGRADE_VERSION);
		Constants.setUpgradeType(ctx, installationType);
		ctx.registerResponseFileVariable("UpgradeVersion");
		ctx.registerResponseFileVariable("UpgradeType");
		// Only Server upgrades store a clients path, and scanInstallationFolder reads it back only
		// for that type.
		if (installationType == FolderContent.Server) {
			Constants.setInstallationClientsPath(ctx, clientFolder.getAbsolutePath());
			ctx.registerResponseFileVariable("InstallationClientsPath");				
		}
	}

	/**
	 * Selects exactly the components the detected type needs and points the installer at the
	 * existing folder. Standalone keeps wintools, Server swaps it for the client component, and
	 * ClientPart keeps only the client component and leaves the data path untouched.
	 */
	private void setInstallationComponents() {
		if (isValid()) {
			switch (getInstallationType()) {
			case Standalone:
				setComponentSelection(STANDALONE, true);
				setComponentSelection(SERVER, false);
				setComponentSelection(WINTOOLS, true);
				setComponentSelection(CLIENT, false);
				Constants.setInstallationDataPath(getInstallerContext(), getDataFolder());
				break;
			case Server:
				setComponentSelection(STANDALONE, false);
				setComponentSelection(SERVER, true);
				setComponentSelection(WINTOOLS, false);
				setComponentSelection(CLIENT, true);
				Constants.setInstallationDataPath(getInstallerContext(), getDataFolder());
				break;
			case ClientPart:
				setComponentSelection(STANDALONE, false);
				setComponentSelection(SERVER, false);
				setComponentSelection(WINTOOLS, false);
				setComponentSelection(CLIENT, true);
				break;
			default:
				break;
			}
			// Uses the scanned folder as the installation directory, so files go into the existing
			// installation.
			getInstallerContext().setInstallationDirectory(getInstallationFolder());
			Constants.setUpgradeType(getInstallerContext(), getInstallationType());
			if (getInstallationType() == FolderContent.Server) {
				Constants.setInstallationClientsPath(getInstallerContext(), getClientInstallationFolder().getAbsolutePath());
			}
		}
	}

	/**
	 * A component missing from the installer raises IllegalStateException, which next() catches
	 * and reports by returning false.
	 */
	private void setComponentSelection(String componentName, boolean selected) {
		InstallationComponentSetup cmp = getComponentByName(componentName);
		if (cmp != null) {
			cmp.setSelected(selected);
		} else {
			throw new IllegalStateException("Installation component: "
					+ componentName + " is not defined");
		}
	}

	/**
	 * Searches the context's components by exact, case-sensitive name. If nothing matches, it
	 * reports a fatal error through install4j before returning null.
	 */
	private InstallationComponentSetup getComponentByName(String componentName) {
		Collection<InstallationComponentSetup> col = getInstallerContext()
				.getInstallationComponents();
		for (InstallationComponentSetup instComponent : col) {
			if (componentName.equals(instComponent.getName())) {
				return instComponent;
			}
		}
		Util.fatalError(new Exception("Installation component: "
				+ componentName + " is not defined."));
		return null;
	}


}
