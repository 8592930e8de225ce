/*
 * Installer screen with two mutually exclusive toggle buttons, standalone client or
 * network-connected client, that reads and writes the InstallationType variable in the installer
 * context. It is skipped whenever that type has the server bit set.
 */
package com.beltavia.i4j.drtax;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;
import com.beltavia.i4j.components.ExtendedToggleButton;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;

public class ClientInstallationTypeScreen extends RiagInstallerScreen
{
	private ExtendedToggleButton m_standalone;
	private ExtendedToggleButton m_networked;

	private void initComponents()
	{
		m_standalone = new ExtendedToggleButton(
		  getImageIcon("standalone.png"), 
		  getI18nString("inst_type_standalone"), 
		  getI18nString("inst_type_standalone_descr"));
		m_networked = new ExtendedToggleButton(
		  getImageIcon("client.png"), 
		  getI18nString("inst_type_network_client"), 
		  getI18nString("inst_type_network_client_descr"));

		// The button group keeps at most one choice active, so selecting one deselects the other.
		ButtonGroup grp = new ButtonGroup();
		grp.add(m_standalone);
		grp.add(m_networked);
	}
	
	public JComponent createComponent()
	{
		initComponents();
		
		FormLayout layout = new FormLayout("fill:pref:grow", "fill:pref, 4dlu, fill:pref");
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setBorder(Borders.DLU7_BORDER);
		builder.setOpaque(false);
		
		CellConstraints cc = new CellConstraints();
		builder.add(m_standalone, cc.xy(1, 1));
		
		builder.add(m_networked, cc.xy(1, 3));
		
		return builder.getPanel();
	}

	public String getSubTitle()
	{ return getI18nString("client_inst_type_subtitle"); }

	public String getTitle()
	{ return getI18nString("client_inst_type_title"); }
	
	@Override
	public void	willActivate()
	{
		// Standalone is selected first as the default; a connected-client type then moves the
		// selection over, and the group deselects standalone.
		int type = Constants.getInstallationType(getInstallerContext());
		m_standalone.setSelected(true);
		if ( type == Constants.INSTALLATION_TYPE_CONNECTED_CLIENT )
		  m_networked.setSelected(true);
	}
	
	@Override
	public boolean next()
	{
		updateInstallationType();
		return super.next();
	}
	
	/**
	 * Going back runs next(), so the chosen type is stored in either direction; the result is that
	 * of the base next().
	 */
	@Override
	public boolean previous()
	{ return next(); }

	private void updateInstallationType ()
	{
		// If neither button is selected, the variable is left as it was.
		if ( m_standalone.isSelected() )
			setInstallationType(Constants.INSTALLATION_TYPE_STANDALONE_CLIENT);
		else if ( m_networked.isSelected() )
			setInstallationType(Constants.INSTALLATION_TYPE_CONNECTED_CLIENT);
	}
	
	private void setInstallationType(int type)
	{
		getInstallerContext().setVariable("InstallationType", type);
	}

	@Override
	public boolean isHidden()
	{
		// Tested as a bit mask: any type with the INSTALLATION_TYPE_SERVER bit set hides this
		// screen.
		int type = Constants.getInstallationType(getInstallerContext());
		return (type & Constants.INSTALLATION_TYPE_SERVER) != 0;
	}
}
