/*
 * Installer screen where the user picks a target folder for client installations, shown only when
 * the installation type has the server bit set. The field is filled from InstallationClientsPath
 * on activation. next() lets the user move on only for a folder that does not exist yet or is an
 * empty directory, and only then stores the field. previous() stores it without checking; both
 * store the value in that variable and register it for response files.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.UiUtil;
import com.install4j.api.Util;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class ClientInstallerLocationScreen extends RiagInstallerScreen implements ActionListener
{
	private JLabel m_instruction;
	private JTextField m_instLocation;
	private JButton m_instBrowse;

	private void initComponents()
	{
		m_instruction = new JLabel(getI18nString("client_inst_location_instruction"));
		
		m_instLocation = new JTextField(25);
		m_instBrowse = new JButton(getI18nString("ButtonBrowse"));
		m_instBrowse.addActionListener(this);
	}

	public JComponent createComponent()
	{
		initComponents();
		
		FormLayout layout = new FormLayout("fill:1dlu:grow", "fill:pref, 4dlu, fill:pref");
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setBorder(Borders.DLU4_BORDER);
		builder.setOpaque(false);
		
		CellConstraints cc = new CellConstraints();
		builder.add(m_instruction, cc.xy(1, 1));
		
		FormLayout l2 = new FormLayout("fill:1dlu:grow, 4dlu, pref", "pref");
		PanelBuilder bld2 = new PanelBuilder(l2);
		Border brd2 = BorderFactory.createCompoundBorder(
		  BorderFactory.createTitledBorder(cutColon(getI18nString("client_inst_location_target"))), 
		  Borders.DLU4_BORDER);
		bld2.setBorder(brd2);
		bld2.setOpaque(false);
		
		bld2.add(m_instLocation, cc.xy(1, 1));
		bld2.add(m_instBrowse,   cc.xy(3, 1));
		
		builder.add(bld2.getPanel(), cc.xy(1, 3));
		
		return builder.getPanel();
	}

	public String getSubTitle()
	{ return getI18nString("client_inst_location_subtitle"); }

	public String getTitle()
	{ return getI18nString("client_inst_location_title"); }

	/**
	 * Browse button handler: opens a folder-only chooser preset to the current text and writes
	 * back the absolute path if the user approves; cancelling leaves the field unchanged.
	 */
	public void	actionPerformed(ActionEvent e)
	{
		JTextField txt = m_instLocation;
		
		File currentDefault = new File(txt.getText());
		JFileChooser chooser = new JFileChooser();
		chooser.setSelectedFile(currentDefault);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		int returnValue = chooser.showOpenDialog(UiUtil.getParentWindow());
		if (returnValue == JFileChooser.APPROVE_OPTION)
		{
			File folder = chooser.getSelectedFile();
			txt.setText(folder.getAbsolutePath());
		}
	}
	
	@Override
	public void	willActivate()
	{
		String dataPath = Constants.getInstallationClientsPath(getInstallerContext());
		m_instLocation.setText(dataPath);
	}
	
	@Override
	public boolean next()
	{
		if ( isValidClientsPath() )
		{
			updateVariable ();
			return true;
		}
		
		return false;
	}

	@Override
	public boolean previous()
	{
		// Stored unchecked, so a path that next() would reject is still kept when going back.
		updateVariable ();
		return super.previous();
	}
	
	/**
	 * Resolves the text to a canonical file. A path that does not exist, or an empty directory,
	 * passes. An existing regular file or a non-empty directory shows directory_not_empty and
	 * fails, and an IOException while resolving fails with no message.
	 */
	private boolean isValidClientsPath ()
	{
		String path = m_instLocation.getText();
		try
		{
			File f;
			f = new File(path);
			
			f = f.getCanonicalFile();
			if ( f==null )
				return false;
			else if ( !f.exists() || isEmptyDirectory(f) )
				return true;
			
			Util.showErrorMessage(getI18nString("directory_not_empty", path));
			return false;
		}
		catch (IOException e)
		{ return false; }
	}
	
	/**
	 * Returns true only for a directory with no entries; anything that is not a directory,
	 * including a regular file, gives false.
	 */
	private boolean isEmptyDirectory (File dir)
	{
		if ( dir.isDirectory() )
		{
			File[] children;
			
			if ( !dir.exists() )
				return true;
			
			// Files always count; of the rest only entries named . or .. are left out, so any
			// subdirectory makes the directory non-empty.
			children = dir.listFiles(new FileFilter ()
			  {
				public boolean accept(File pathname)
				{
					if ( pathname.isFile() )
						return true;
					
					String name = pathname.getName();
					
					if ( ".".equals(name) || "..".equals(name) )
						return false;
					else
						return true;
				}
			});
			
			return (children.length==0);
		}
		
		
		return false;
	}
	
	private void updateVariable ()
	{
		Constants.setInstallationClientsPath(getInstallerContext(), m_instLocation.getText());
		getInstallerContext().registerResponseFileVariable("InstallationClientsPath");
	}

	@Override
	public boolean isHidden()
	{
		// Shown only when the type has the server bit, the opposite of the test in
		// ClientInstallationTypeScreen.
		int type = Constants.getInstallationType(getInstallerContext());
		return (type & Constants.INSTALLATION_TYPE_SERVER) == 0;
	}
}
