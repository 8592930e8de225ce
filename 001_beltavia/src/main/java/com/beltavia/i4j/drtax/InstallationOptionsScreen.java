/*
 * Shows the installation options screen: a group for choosing a standard or an advanced
 * installation, and a checkbox asking whether the proxy screen should follow. updateVariables
 * turns the choices into context settings and runs on next, previous, console, unattended and
 * CD-hidden paths; next, console and unattended also clear the context's ApplicationTypes. The
 * m_isUnattended flag decides whether the Swing controls or the configured properties supply the
 * values: it starts true, and only willActivate sets it to false. Express installers skip the
 * screen in both directions.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;
import com.beltavia.tm.config.ApplicationTypes;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

public class InstallationOptionsScreen extends RiagInstallerScreen {

	private JLabel m_proxyInstruction;

	private JCheckBox m_useProxy;

	private JLabel m_selectionInstruction;

	private JRadioButton m_optionStandard;

	private JRadioButton m_optionAdvanced;

	/**
	 * This panel holds the mode controls, and willActivate shows or hides it as a whole.
	 */
	private Component m_instModePanel;
	
	/**
	 * Configured property: it hides the mode group and makes m_useAdvancedMode the source of the
	 * advanced choice.
	 */
	private boolean m_hideInstallationMode = false;

	/**
	 * This advanced choice is used whenever the radio buttons are not read: unattended, console,
	 * hidden mode group, or a CD install before the screen has been shown.
	 */
	private boolean m_useAdvancedMode = false;

	/**
	 * Stays true until willActivate runs, so paths that never show the screen read only properties
	 * and never touch controls that may not exist yet.
	 */
	private boolean m_isUnattended = true;
	
	public boolean isHideInstallationMode() {
		return m_hideInstallationMode;
	}

	public void setHideInstallationMode(boolean hideInstallationMode) {
		this.m_hideInstallationMode = hideInstallationMode;
	}

	public boolean isUseAdvancedMode() {
		return m_useAdvancedMode;
	}

	public void setUseAdvancedMode(boolean useAdvancedMode) {
		this.m_useAdvancedMode = useAdvancedMode;
	}

	public InstallationOptionsScreen()
	{
		super();
	}
	
	public String getTitle() {
		return getI18nString("inst_options_title");
	}

	public String getSubTitle() {
		return getI18nString("inst_options_subtitle");
	}

	private void initComponents()
	{
		m_proxyInstruction = new JLabel(getI18nString("proxy_instruction"));
		m_useProxy = new JCheckBox(getI18nString("use_proxy"), false);
		
		m_selectionInstruction = new JLabel(getI18nString("selection_instruction"));
		
	    ButtonGroup selectionGroup = new ButtonGroup();
		// Standard starts selected, and the button group keeps the two choices exclusive.
		m_optionStandard = new JRadioButton(getI18nString("standard_installation"), true);
		
		m_optionAdvanced = new JRadioButton(getI18nString("advanced_installation"), false);
		
		selectionGroup.add(m_optionStandard);
		selectionGroup.add(m_optionAdvanced);
		
		m_instModePanel = createInstallationModeGroup();
	}
	
	private boolean isInstallationModeVisible()
	{
		// The group is hidden either by the property or when the context is in update mode.
		return ! isHideInstallationMode() && ! Constants.isInstallationUpdateMode(getInstallerContext());
	}
	
	public JComponent createComponent() {
		initComponents();
		
		String rowSpec = "fill:pref, 4dlu, fill:pref";
		
		FormLayout layout = new FormLayout("fill:1dlu:grow", rowSpec);
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setBorder(Borders.DLU4_BORDER);
		builder.setOpaque(false);
		CellConstraints cc = new CellConstraints();
		
		builder.add(m_instModePanel, cc.xy(1, 1));
		
		// proxy panel
		builder.add(createProxyGroup(), cc.xy(1, 3));

		return builder.getPanel();
	}
	
	private Component createProxyGroup()
	{
		FormLayout layout = new FormLayout("fill:1dlu:grow", "fill:pref, 4dlu, fill:pref");
		PanelBuilder builder = new PanelBuilder(layout);
		
		Border brd = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(cutColon(getI18nString("proxy_group_title"))),
        		Borders.DLU4_BORDER);
		builder.setBorder(brd);
		builder.setOpaque(false);
		
		CellConstraints cc = new CellConstraints();
		builder.add(m_proxyInstruction, cc.xy(1, 1));
		builder.add(m_useProxy, cc.xy(1, 3));
		
		return builder.getPanel();
	}
	
	private Component createInstallationModeGroup()
	{
		FormLayout layout = new FormLayout("fill:1dlu:grow", "fill:pref, 4dlu, fill:pref, 4dlu, fill:pref");
		PanelBuilder builder = new PanelBuilder(layout);
		
		Border brd = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(cutColon(getI18nString("inst_mode_group_title"))),
        		Borders.DLU4_BORDER);
		builder.setBorder(brd);
		builder.setOpaque(false);
		
		CellConstraints cc = new CellConstraints();
		builder.add(m_selectionInstruction, cc.xy(1, 1));
		builder.add(m_optionStandard, cc.xy(1, 3));
		builder.add(m_optionAdvanced, cc.xy(1, 5));
		
		return builder.getPanel();
	}

	@Override
	public boolean next() {
		// Once the values are stored, the context's ApplicationTypes instance is cleared for the
		// steps that follow; previous leaves it as it is.
		updateVariables();
		
		ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
		types.clear();
		
		return true;
	}

	@Override
	public boolean previous() {
		updateVariables();
	
		return true;
	}
	
	private void updateVariables()
	{
		if ( m_isUnattended )
		{
			// Without the controls, the proxy screen is always off and the advanced choice comes
			// from the property.
			Constants.setShowProxyScreen(getInstallerContext(), false);
			Constants.setAdvancedSelectionMode(getInstallerContext(), isUseAdvancedMode());
		}
		else
		{
			Constants.setShowProxyScreen(getInstallerContext(), m_useProxy.isSelected());
			
			if ( isHideInstallationMode() )
			{
				Constants.setAdvancedSelectionMode(getInstallerContext(), isUseAdvancedMode());
			}
			else
			{
				// If the group is hidden only because of update mode, the radio selection still
				// decides here, and that is Standard unless it was changed.
				Constants.setAdvancedSelectionMode(getInstallerContext(), m_optionAdvanced.isSelected());
			}
		}
	}
	
	@Override
    public boolean isHidden() {
		// When hidden, next never runs, so the variables are stored here instead. A hidden mode
		// group hides only that group: the proxy choice is still shown.
		if ( Constants.isCDInstalltion(getInstallerContext()) )
		{
			updateVariables();
			return true;
		}
		
        return super.isHidden();
    }

	public boolean handleConsole(Console console) throws UserCanceledException {
		// Console runs take the unattended branch, so the proxy screen is off and the mode comes
		// from the property, all before the default console handling.
		m_isUnattended = true;
		
		updateVariables();
		
		ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
		types.clear();
		
        return super.handleConsole(console);
    }
	
	@Override
	@SuppressWarnings("unchecked")
	public boolean handleUnattended()
	{
		m_isUnattended = true;
		updateVariables();
		
		ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
		types.clear();

		return super.handleUnattended();
	}

	@Override
	public void willActivate() {
		super.willActivate();
		
		// From here on the controls supply the values, since the screen is really shown.
		m_isUnattended = false;
		
		if ( Constants.isExpressInstaller(getInstallerContext()) )
		{
			// Express installers store the defaults through next, which also clears
			// ApplicationTypes, and move one screen on without waiting for input.
			next();
			getInstallerContext().goForward(1, true, true);
		}
		else
		{
			m_instModePanel.setVisible(isInstallationModeVisible());
		}
	}

	@Override
	public boolean isHiddenForPrevious() {
		// Express installers also skip this screen when going back, matching the automatic forward
		// move in willActivate.
		return super.isHiddenForPrevious() || Constants.isExpressInstaller(getInstallerContext());
	}
	
}
