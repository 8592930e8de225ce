/*
 * Shows a screen where the user picks the program directory and the data directory, each in a text
 * field with a Browse button that opens a folder chooser. willActivate fills both fields from the
 * context. next stores them only after both pass validation, while previous stores them without
 * validation. Storing sets the installation directory and the InstallationDataPath variable, and
 * registers that variable for response files. Validation asks PathUtil about the program path,
 * requires each path to be on a fixed local drive for Windows server installs, and rejects an
 * existing path that is a file or a non-empty directory.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.UiUtil;
import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.platform.win32.FolderInfo;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;
import com.beltavia.i4j.tm.PathUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class InstallationDataLocationScreen extends RiagInstallerScreen implements ActionListener {

	private JLabel m_instruction;

	private JTextField m_progLocation;

	private JButton m_progBrowse;

	private JTextField m_dataLocation;

	private JButton m_dataBrowse;

	public InstallationDataLocationScreen()
	{
		super();
	}
	
	/**
	 * This must run before the layout is built, since createComponent places these fields. Both
	 * Browse buttons share this screen as their listener, and actionPerformed tells them apart.
	 */
	private void initComponents()
	{
		m_instruction = new JLabel(getI18nString("inst_data_location_instruction"));
		
		m_progLocation = new JTextField(25);
		m_progBrowse = new JButton(getI18nString("ButtonBrowse"));
		m_progBrowse.addActionListener(this);
		
		m_dataLocation = new JTextField(25);
		m_dataBrowse = new JButton(getI18nString("ButtonBrowse"));
		m_dataBrowse.addActionListener(this);
	}
	
	public JComponent createComponent() {
		initComponents();
		
		// One growing column; the rows are instruction, gap, program panel, gap and data panel,
		// which match the y values 1, 3 and 5 used below.
		FormLayout layout = new FormLayout("fill:1dlu:grow", 
				"fill:pref, 4dlu, fill:pref, 4dlu, fill:pref");
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setBorder(Borders.DLU4_BORDER);
		builder.setOpaque(false);
		// One CellConstraints object serves every builder, because each xy call resets the cell
		// for the next add.
		CellConstraints cc = new CellConstraints();
		
		// instruction
		builder.add(m_instruction, cc.xy(1, 1));
		
		// program target
		FormLayout l2 = new FormLayout("fill:1dlu:grow, 4dlu, pref", "pref");
		PanelBuilder bld2 = new PanelBuilder(l2);
		Border brd2 = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(cutColon(getI18nString("inst_data_location_prog_target"))),
        		Borders.DLU4_BORDER);
		bld2.setBorder(brd2);
		bld2.setOpaque(false);
		bld2.add(m_progLocation, cc.xy(1, 1));
		bld2.add(m_progBrowse, cc.xy(3, 1));
		
		builder.add(bld2.getPanel(), cc.xy(1,3));
		
		// installation (data) target
		String rowLayout = "pref";
		// The layout and the warning label below use the same Windows test, so row 3 exists
		// exactly when the label is added to it.
		if ( Util.isWindows() )
		{
			rowLayout = "pref, 4dlu, pref";
		}
		l2 = new FormLayout("fill:1dlu:grow, 4dlu, pref", rowLayout);
		bld2 = new PanelBuilder(l2);
		brd2 = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(cutColon(getI18nString("inst_data_location_data_target"))),
        		Borders.DLU4_BORDER);
		bld2.setBorder(brd2);
		bld2.setOpaque(false);
		bld2.add(m_dataLocation, cc.xy(1, 1));
		bld2.add(m_dataBrowse, cc.xy(3, 1));
		
		if ( Util.isWindows() )
		{
			JLabel extraWarning = new JLabel(getI18nString("inst_data_location_warning"));
			
			// xyw spans columns 1 to 3, so the warning runs under both the field and the button.
			bld2.add(extraWarning, cc.xyw(1, 3, 3));
		}
		
		builder.add(bld2.getPanel(), cc.xy(1, 5));
		
		return builder.getPanel();
	}

	public String getSubTitle() {
		return getI18nString("inst_data_location_subtitle");
	}

	public String getTitle() {
		return getI18nString("inst_data_location_title");
	}

	public boolean isFillVertical() {
		return false;
	}
	
	/**
	 * The fields are reloaded from the context each time the screen is shown, so any text typed
	 * but not stored is replaced by the stored values.
	 */
	public void willActivate() {
		String progPath = getInstallerContext().getInstallationDirectory().getAbsolutePath();
		m_progLocation.setText(progPath);
		
		String dataPath = Constants.getInstallationDataPath(getInstallerContext());
		m_dataLocation.setText(dataPath);
	}

	@Override
    public boolean handleConsole(Console console) throws UserCanceledException {
        // Registering InstallationDataPath puts the variable into the response file for console
        // runs, before the default console handling runs.
        getInstallerContext().registerResponseFileVariable("InstallationDataPath");
        
        return super.handleConsole(console);
    }

	@Override
	@SuppressWarnings("unchecked")
	public boolean handleUnattended()
	{
		getInstallerContext().registerResponseFileVariable("InstallationDataPath");

		return super.handleUnattended();
	}
	
	/**
	 * Any source other than the data Browse button is treated as the program Browse button. The
	 * chooser starts from the value held in the context, not from the text field. Only an approved
	 * choice changes the field; cancelling leaves the text as it was.
	 */
	public void actionPerformed(ActionEvent e) {
		JButton src = (JButton) e.getSource();
        JTextField txt = null;
        File currentDefault = null;

        if (src.equals(m_dataBrowse)) {
        	txt = m_dataLocation;
        	currentDefault = new File(Constants.getInstallationDataPath(getInstallerContext()));
        } else {
        	txt = m_progLocation;
        	currentDefault = getInstallerContext().getInstallationDirectory();
        }
        
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(currentDefault);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        int returnValue = chooser.showOpenDialog(UiUtil.getParentWindow());
        
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            File folder = chooser.getSelectedFile();
            txt.setText(folder.getAbsolutePath());
        }
	}

	@Override
	public boolean next() {
		// The program path is checked first and && short-circuits, so each click shows at most one
		// error dialog and nothing is stored unless both paths pass.
		if ( isValidProgramPath() && isValidDataPath() )
		{
			updateVariables();
			
			return true;
		}
		
		return false;
	}

	@Override
	public boolean previous() {
		// The typed paths are stored without validation, so they survive going back and
		// willActivate shows them again later.
		updateVariables();
		
		return super.previous();
	}

	private void updateVariables()
	{
		getInstallerContext().setInstallationDirectory(new File(m_progLocation.getText()));
		getInstallerContext().setVariable("InstallationDataPath", m_dataLocation.getText());
		// Registering the variable here as well covers GUI runs, so a response file written
		// afterwards includes the chosen data path.
		getInstallerContext().registerResponseFileVariable("InstallationDataPath");
	}

	private boolean isValidProgramPath()
	{
		File f = new File(m_progLocation.getText());
		
		// PathUtil receives the error text to show, and a false result ends the validation at
		// once.
		if (!PathUtil.isProgramsPathValid(f.getAbsolutePath(), getI18nString("wronginstallationpath")))
        {
            return false;
        }
		
		if ( Util.isWindows() )
		{
			// Server bit test: the drive rule below applies only to Windows installations that
			// include the server.
			boolean isServer = (Constants.getInstallationType(getInstallerContext()) & Constants.INSTALLATION_TYPE_SERVER) != 0;
			
			if ( isServer )
			{
				String path = null;
				try
				{
				    // The canonical form resolves relative parts, so the parent walk below reaches
				    // the real drive root.
				    path = f.getCanonicalPath();
				}
				catch (IOException e)
				{
				    Util.logError(e, "Invalid installation path");
				    Util.showErrorMessage(getI18nString("wronginstallationpath"));
				    return false;
				}
				
				// find the root of the drive here
				File root = new File(path);
				
				// Climbs to the topmost parent. For example, C:\Apps\Tax becomes C:\Apps, then
				// C:\, whose parent is null, so the root is C:\.
				while ( root.getParentFile() != null )
				{
				    root = root.getParentFile();
				}
				
				int driveType = FolderInfo.getDriveType(root.getAbsolutePath());
				
				// only local fixed drives are accepted
				if ( driveType != FolderInfo.DRIVE_FIXED )
				{
				    Util.showErrorMessage(getI18nString("installdirnotlocal"));
				    return false;
				}				
			}
		}
		
        // A path that does not exist yet is accepted; an existing path must be a directory with no
        // entries.
        if ( f.exists() )
		{
        	if ( f.isFile() )
        	{
        		Util.showErrorMessage(getI18nString("inst_data_location_not_a_directory", m_progLocation.getText()));
				return false;
        	}
        	else if ( ! isEmptyDirectory(f) )
        	{
        		Util.showErrorMessage(getI18nString("directory_not_empty", m_progLocation.getText()));
				return false;
        	}
		}

		return true;
	}
	
	private boolean isEmptyDirectory( File dir )
	{
		// Anything that is not a directory counts as not empty; the callers only reach this for
		// paths that exist.
		if ( dir.isDirectory() )
		{
			if ( ! dir.exists() )
				return true;
			
			// The filter accepts files and every directory except ones named . or .., so any child
			// at all makes the array non-empty.
			File[] children = dir.listFiles(pathname -> {
				if ( pathname.isFile() )
					return true;
				
				{
					String name = pathname.getName();
					
					if ( ".".equals(name) || "..".equals(name) )
						return false;
				}
				
				return true;
			});
			
			return children.length == 0;
		}
		
		return false;
	}

	private boolean isValidDataPath()
	{
		// The data path follows the same rules as the program path, but without the PathUtil check
		// and with messages for the data path.
		File f = new File(m_dataLocation.getText());
		
		if ( Util.isWindows() )
		{
			boolean isServer = (Constants.getInstallationType(getInstallerContext()) & Constants.INSTALLATION_TYPE_SERVER) != 0;
			
			if ( isServer )
			{
				String path = null;
				try
				{
				    path = f.getCanonicalPath();
				}
				catch (IOException e)
				{
				    Util.logError(e, "Invalid data path");
				    Util.showErrorMessage(getI18nString("wrongdatapath"));
				    return false;
				}
				
				// find the root of the drive here
				File root = new File(path);
				
				while ( root.getParentFile() != null )
				{
				    root = root.getParentFile();
				}
				
				int driveType = FolderInfo.getDriveType(root.getAbsolutePath());
				
				// only local fixed drives are accepted
				if ( driveType != FolderInfo.DRIVE_FIXED )
				{
				    Util.showErrorMessage(getI18nString("datadirnotlocal"));
				    return false;
				}				
			}
		}
		
        if ( f.exists() )
		{
        	if ( f.isFile() )
        	{
        		Util.showErrorMessage(getI18nString("inst_data_location_not_a_directory", m_dataLocation.getText()));
				return false;
        	}
        	else if ( ! isEmptyDirectory(f) )
        	{
        		Util.showErrorMessage(getI18nString("directory_not_empty", m_dataLocation.getText()));
				return false;
        	}
		}

		return true;
	}
}
