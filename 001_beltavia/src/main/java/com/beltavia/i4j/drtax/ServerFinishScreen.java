/*
 * Final screen of a server installation that shows platform-specific closing instructions and a
 * start-service checkbox, with the server module name filled into their messages. initComponents
 * creates the widgets and willActivate rewrites their texts for Windows, macOS or other systems on
 * each activation. On next the checkbox state is stored in the installer variable
 * startServiceAction.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ServerFinishScreen extends RiagInstallerScreen {
	private JLabel m_instruction;
	private	JLabel m_instruction2;
	private JCheckBox m_startService;

	private void initComponents() {
		if (Util.isWindows()) {
			m_instruction = new JLabel(getI18nString("server_finish_instruction_windows", getMsgParameters()));
		} else if (Util.isMacOS()) {
			m_instruction = new JLabel(getI18nString("server_finish_instruction_mac", getMsgParameters()));
		} else {
			m_instruction = new JLabel(getI18nString("server_finish_instruction_unix", getMsgParameters()));
		}

		m_instruction2 = new JLabel(getI18nString("ClickFinish"));
		// The checkbox starts checked with a generic label that willActivate replaces with the
		// platform-specific one.
		m_startService = new JCheckBox(getI18nString("StartServiceExec", getMsgParameters()), true);
	}

	public JComponent createComponent() {
		initComponents();
		// One growing column with three content rows separated by 4dlu gaps.
		FormLayout layout = new FormLayout("fill:1dlu:grow", "pref, 4dlu, pref, 4dlu, pref");
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setBorder(Borders.DLU4_BORDER);
		builder.setOpaque(false);
		CellConstraints cc = new CellConstraints();

		builder.add(m_instruction, cc.xy(1, 1));
		builder.add(m_instruction2, cc.xy(1, 3));
		builder.add(m_startService, cc.xy(1,5));
		return builder.getPanel();
	}

	public String getSubTitle() {
		return("");
	}

	public String getTitle() {
		return getI18nString("FinishedHeadingLabel", getMsgParameters());
	}

	/**
	 * Rebuilds both texts on every activation, so they use the module name held in the context at
	 * that moment.
	 */
	public void willActivate() {
		if (Util.isWindows()) {
			m_instruction.setText(getI18nString("server_finish_instruction_windows", getMsgParameters()));
			m_startService.setText(getI18nString("StartServiceExec_windows", getMsgParameters()));
		} else if (Util.isMacOS()) {
			m_instruction.setText(getI18nString("server_finish_instruction_mac", getMsgParameters()));
			m_startService.setText(getI18nString("StartServiceExec_mac", getMsgParameters()));
		} else {
			m_instruction.setText(getI18nString("server_finish_instruction_unix", getMsgParameters()));
			m_startService.setText(getI18nString("StartServiceExec_unix", getMsgParameters()));
		}
	}

    public boolean next() {
	    getInstallerContext().setVariable("startServiceAction", m_startService.isSelected());
	    return super.next();
    }

    /**
     * A single-element array, so each message template receives the module name as its only
     * parameter.
     */
    private Object[] getMsgParameters() {
		String appFullName = Constants.getServerModuleName(getInstallerContext());
		return new Object[] {appFullName};
	}
}
