/*
 * Collects SQL Server connection settings in an installer screen (host, either a named instance or
 * a port, database, user and password), validates them and opens a test JDBC connection before the
 * installer may move forward. Stored values are read from installer context variables through
 * Constants when the screen activates, edited in Swing fields, and written back on next or
 * previous. The screen is skipped unless the database type is "MSSQL". Editing any field hides the
 * last test result, and the test button runs the same checks that next uses. The instance and port
 * fields share one grid cell, and the selected radio button decides which one is shown and which
 * one goes into the URL.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Serves as the document listener for all six text fields, and as the action listener for the test
 * button only.
 */
public class MsSqlConfigurationScreen extends RiagInstallerScreen implements
		DocumentListener, ActionListener {
	/**
	 * Used both as the text key of a radio button and as the label text of the shared
	 * instance/port row.
	 */
	private static final String MSSQL_CONFIG_INSTANCE = "mssql_config_instance";
	private static final String MSSQL_CONFIG_PORT = "mssql_config_port";

	private JPanel m_panel;

	private JLabel m_instruction;

	private JLabel m_lblHostName;

	private JTextField m_txtHostName;

	private JRadioButton m_rbName;

	private JRadioButton m_rbPort;

	private JLabel m_lblInstancePort;

	private JTextField m_txtInstance;

	private JTextField m_txtPort;

	private JLabel m_lblDatabase;

	private JTextField m_txtDatabase;

	private JLabel m_lblUserName;

	private JTextField m_txtUserName;

	private JLabel m_lblPassword;

	private JPasswordField m_txtPassword;

	private JButton m_btnTest;

	private JLabel m_lblInfo;

	/**
	 * Builds the widgets and the form grid; the texts set here are keys that createComponent
	 * replaces with translated strings. Columns 1, 3 and 5 hold content and 2 and 4 are 4dlu gaps.
	 * The row spec expands to rows 1-4 (pref/gap pairs), row 5 (default, the radio buttons), rows
	 * 6-13 (four pref/gap pairs) and row 14 (test button and result), so the radios sit directly
	 * above row 6 with no gap.
	 */
	private void initComponents() {
		m_panel = new JPanel();
		m_instruction = new JLabel();
		m_lblHostName = new JLabel();
		m_txtHostName = new JTextField();
		m_rbName = new JRadioButton();
		m_rbPort = new JRadioButton();
		m_lblInstancePort = new JLabel();
		m_txtInstance = new JTextField();
		m_txtPort = new JTextField();
		m_lblDatabase = new JLabel();
		m_txtDatabase = new JTextField();
		m_lblUserName = new JLabel();
		m_txtUserName = new JTextField();
		m_lblPassword = new JLabel();
		m_txtPassword = new JPasswordField();
		m_btnTest = new JButton();
		m_lblInfo = new JLabel();

		CellConstraints cc = new CellConstraints();

		m_panel.setBorder(Borders.DLU4_BORDER);
		m_panel.setOpaque(false);
		m_panel
				.setLayout(new FormLayout("2*(pref, 4dlu), pref:grow",
						"2*(pref, 4dlu), default, 4*(pref, 4dlu), pref"));

		m_instruction.setText("mssql_config_instruction");
		m_panel.add(m_instruction, cc.xywh(1, 1, 5, 1, CellConstraints.FILL,
				CellConstraints.FILL));

		m_lblHostName.setText("mssql_config_hostname");
		m_panel.add(m_lblHostName, cc.xy(1, 3));

		m_txtHostName.setColumns(15);
		m_panel.add(m_txtHostName, cc.xywh(3, 3, 3, 1));

		m_rbName.setText("mssql_config_instance");
		m_rbName.setSelected(true);
		m_panel.add(m_rbName, cc.xy(3, 5));

		m_rbPort.setText("mssql_config_port");
		m_panel.add(m_rbPort, cc.xy(5, 5));

		m_lblInstancePort.setText("mssql_config_instance");
		m_panel.add(m_lblInstancePort, cc.xy(1, 6));

		m_txtInstance.setColumns(15);
		m_panel.add(m_txtInstance, cc.xywh(3, 6, 3, 1));

		// Occupies the same cell (3,6) as m_txtInstance; updateInstancePort keeps exactly one of
		// the two visible.
		m_txtPort.setVisible(false);
		m_panel.add(m_txtPort, cc.xywh(3, 6, 3, 1));

		m_lblDatabase.setText("mssql_config_dbname");
		m_panel.add(m_lblDatabase, cc.xy(1, 8));

		m_txtDatabase.setColumns(15);
		m_panel.add(m_txtDatabase, cc.xywh(3, 8, 3, 1));

		m_lblUserName.setText("mssql_config_username");
		m_panel.add(m_lblUserName, cc.xy(1, 10));

		m_txtUserName.setColumns(15);
		m_panel.add(m_txtUserName, cc.xywh(3, 10, 3, 1));

		m_lblPassword.setText("mssql_config_password");
		m_panel.add(m_lblPassword, cc.xy(1, 12));

		m_txtPassword.setColumns(15);
		m_panel.add(m_txtPassword, cc.xywh(3, 12, 3, 1));

		m_btnTest.setText("mssql_config_test");
		m_panel.add(m_btnTest, cc.xy(3, 14));

		m_lblInfo.setText("Test result");
		m_panel.add(m_lblInfo, cc.xy(5, 14));

		// Grouping makes the radios mutually exclusive, and because m_rbName starts selected, one
		// of them is always selected.
		ButtonGroup buttonGroup1 = new ButtonGroup();
		buttonGroup1.add(m_rbName);
		buttonGroup1.add(m_rbPort);
	}

	public JComponent createComponent() {
		// Must run first, because every field used below is null until initComponents creates it.
		initComponents();

		m_instruction.setText(getI18nString("mssql_config_instruction"));
		m_lblHostName.setText(getI18nString("mssql_config_hostname"));
		m_lblDatabase.setText(getI18nString("mssql_config_dbname"));
		m_lblUserName.setText(getI18nString("mssql_config_username"));
		m_lblPassword.setText(getI18nString("mssql_config_password"));
		m_rbName.setText(getI18nString(MSSQL_CONFIG_INSTANCE));
		m_rbPort.setText(getI18nString(MSSQL_CONFIG_PORT));
		m_lblInfo.setText("");

		m_txtHostName.getDocument().addDocumentListener(this);
		m_txtInstance.getDocument().addDocumentListener(this);
		m_txtPort.getDocument().addDocumentListener(this);
		m_txtDatabase.getDocument().addDocumentListener(this);
		m_txtUserName.getDocument().addDocumentListener(this);
		m_txtPassword.getDocument().addDocumentListener(this);
		// Lambdas rather than this, because this as a listener would run the full validation and
		// connection test on every mode switch.
		m_rbName.addActionListener(e -> updateInstancePort());
		m_rbPort.addActionListener(e -> updateInstancePort());

		m_txtInstance.setText("");
		// Placeholder only; willActivate calls updateView, which overwrites it with the stored
		// port.
		m_txtPort.setText("1433");

		m_btnTest.setText(getI18nString("mssql_config_test"));
		m_btnTest.addActionListener(this);

		updateInstancePort();

		return m_panel;
	}

	/**
	 * Swaps the row label and the visible field to match the selected radio button. It must be
	 * called explicitly after a programmatic setSelected, because setSelected fires no
	 * ActionEvent.
	 */
	private void updateInstancePort() {
		// Update the labels.
		if (m_rbName.isSelected()) {
			m_lblInstancePort.setText(getI18nString(MSSQL_CONFIG_INSTANCE));
			m_txtInstance.setVisible(true);
			m_txtPort.setVisible(false);
		} else {
			m_lblInstancePort.setText(getI18nString(MSSQL_CONFIG_PORT));
			m_txtInstance.setVisible(false);
			m_txtPort.setVisible(true);
		}
	}

	public String getSubTitle() {
		return getI18nString("mssql_config_subtitle");
	}

	public String getTitle() {
		return getI18nString("mssql_config_title");
	}

	@Override
	public boolean isHidden() {
		// The comparison is case-sensitive, so a null or differently spelled type hides the
		// screen.
		return !"MSSQL".equals(Constants.getDBType(getInstallerContext()));
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		resetTestResults();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		resetTestResults();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		resetTestResults();
	}

	/**
	 * Any edit makes the shown test result stale, so it is hidden until the next validation sets
	 * it visible again.
	 */
	private void resetTestResults() {
		m_lblInfo.setVisible(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The boolean result is ignored; the outcome appears in m_lblInfo or in an error dialog.
		isValidConfiguration();
	}

	@Override
	public void willActivate() {
		// initValues runs before updateView so that each of the five text variables already holds
		// a String, empty if unset, when the fields are filled.
		initValues();
		updateView();
		super.willActivate();
	}

	@Override
	public boolean handleConsole(Console console)
			throws UserCanceledException {
		// Console and unattended modes only seed defaults; they do not validate or test a
		// connection.
		initValues();
		return super.handleConsole(console);
	}

	@Override
	public boolean handleUnattended() {
		initValues();
		return super.handleUnattended();
	}

	/**
	 * Replaces any missing or non-String variable with an empty string, and keeps existing String
	 * values. Port and port-mode settings are not touched here.
	 */
	private void initValues() {
		Object obj = getInstallerContext().getVariable("SqlServerHostName");
		if (!(obj instanceof String)) {
			Constants.setSqlServerHostName(getInstallerContext(), "");
		}

		obj = getInstallerContext().getVariable("SqlServerInstanceName");
		if (!(obj instanceof String)) {
			Constants.setSqlServerInstance(getInstallerContext(), "");
		}

		obj = getInstallerContext().getVariable("SqlServerDatabaseName");
		if (!(obj instanceof String)) {
			Constants.setSqlServerDatabase(getInstallerContext(), "");
		}

		obj = getInstallerContext().getVariable("SqlServerUserName");
		if (!(obj instanceof String)) {
			Constants.setSqlServerUserName(getInstallerContext(), "");
		}

		obj = getInstallerContext().getVariable("SqlServerPassword");
		if (!(obj instanceof String)) {
			Constants.setSqlServerPassword(getInstallerContext(), "");
		}
	}

	/**
	 * Copies the stored settings into the fields; each setText fires the document listeners and so
	 * hides the result label.
	 */
	private void updateView() {
		String v = Constants.getSqlServerHostName(getInstallerContext());
		m_txtHostName.setText(v);

		v = Constants.getSqlServerInstance(getInstallerContext());
		m_txtInstance.setText(v);

		int port = Constants.getSqlServerPort(getInstallerContext());
		m_txtPort.setText(Integer.toString(port));

		if (Constants.isSqlServerUsingPort(getInstallerContext())) {
			m_rbPort.setSelected(true);
		} else {
			m_rbName.setSelected(true);
		}

		v = Constants.getSqlServerDatabase(getInstallerContext());
		m_txtDatabase.setText(v);

		v = Constants.getSqlServerUserName(getInstallerContext());
		m_txtUserName.setText(v);

		v = Constants.getSqlServerPassword(getInstallerContext());
		m_txtPassword.setText(v);

		// Needed because the setSelected calls above do not trigger the radio listeners.
		updateInstancePort();
	}

	@Override
	public boolean previous() {
		// Saves without validating, so edits survive going back even when they are incomplete.
		updateVariables();
		return super.previous();
	}

	@Override
	public boolean next() {
		// Validation includes a live connection attempt; returning false keeps the user on this
		// screen.
		if (!isValidConfiguration()) {
			return false;
		}
		updateVariables();
		return super.next();
	}

	/**
	 * Checks run in order and the first failure shows its message and returns false. Emptiness is
	 * tested on the raw host text, while the localhost comparison trims it, so " LocalHost " is
	 * rejected. The port is checked only in port mode, for example "70000" parses but exceeds
	 * 65535, and "abc" throws NumberFormatException, and both give the same message. Only if every
	 * check passes is the connection tested.
	 */
	private boolean isValidConfiguration() {
		String srvname = m_txtHostName.getText();
		String database = m_txtDatabase.getText();
		String username = m_txtUserName.getText();
		String portNumber = m_txtPort.getText();

		if (srvname == null || srvname.length() < 1) {
			showError("mssql_config_title_invalid_srvname");
			return false;
		}
		if ("localhost".equalsIgnoreCase(srvname.trim())) {
			showError("mssql_config_title_localhost_forbidden");
			return false;
		}
		if ("127.0.0.1".equalsIgnoreCase(srvname.trim())) {
			showError("mssql_config_title_localhost_forbidden");
			return false;
		}
		if (database == null || database.length() < 1) {
			showError("mssql_config_title_invalid_dbname");
			return false;
		}
		if (username == null || username.length() < 1) {
			showError("mssql_config_title_invalid_username");
			return false;
		}
		if (m_rbPort.isSelected()) {
			try {
				int pnum = Integer.parseInt(portNumber);
				if (pnum < 1 || pnum > 65535) {
					showError("mssql_config_title_invalid_sql_port");
					return false;
				}
			} catch (final NumberFormatException e) {
				showError("mssql_config_title_invalid_sql_port");
				return false;
			}
		}

		return performConnectionTest();
	}

	/**
	 * Shows the message inline in the result label with an error icon.
	 */
	private void showError(final String key) {
		m_lblInfo.setIcon(getImageIcon("error_16x16.png"));
		m_lblInfo.setText(getI18nString(key));
		m_lblInfo.setVisible(true);
	}

	/**
	 * Shows the formatted message in a dialog and leaves m_lblInfo unchanged.
	 */
	private void showError(final String key, Object[] params) {
		Util.showErrorMessage(getI18nString(key, params));
	}

	void showTestPassed(final String key) {
		m_lblInfo.setIcon(getImageIcon("check_16x16.png"));
		m_lblInfo.setText(getI18nString(key));
		m_lblInfo.setVisible(true);
	}

	/**
	 * Stores every field whatever the mode, so a port typed earlier is kept while instance mode is
	 * active.
	 */
	private void updateVariables() {
		Constants.setSqlServerHostName(getInstallerContext(), m_txtHostName
				.getText());
		Constants.setSqlServerDatabase(getInstallerContext(), m_txtDatabase
				.getText());
		Constants.setSqlServerUserName(getInstallerContext(), m_txtUserName
				.getText());
		Constants.setSqlServerPassword(getInstallerContext(), new String(
				m_txtPassword.getPassword()));
		Constants.setSqlServerInstance(getInstallerContext(), m_txtInstance
				.getText());
		try {
			// Port text is validated only in port mode; text that is not a number leaves the
			// stored port as it was.
			Constants.setSqlServerPort(getInstallerContext(), Integer
					.parseInt(m_txtPort.getText()));
		} catch (final NumberFormatException e) {
			// Checked in port mode only: text that is no number keeps the stored port.
		}
		Constants.setSqlServerUsingPort(getInstallerContext(), m_rbPort
				.isSelected());
	}

	/**
	 * Opens a connection and closes it at once, so only reachability and credentials are tested.
	 * Catching Throwable turns any failure, including an exception from close, into a logged error
	 * and a dialog showing the exception message.
	 */
	private boolean performConnectionTest() {
		String url = generateJdbcUrl();
		String uname = m_txtUserName.getText();
		String password = new String(m_txtPassword.getPassword());

		try {
			final Connection conn = DriverManager.getConnection(url, uname,
					password);
			conn.close();
			showTestPassed("mssql_config_title_test_passed");
			return true;
		} catch (final Throwable e) {
			Util.logError("Error connecting to the SQL Server", e.getMessage());
			showError("mssql_config_title_test_failed", new Object[] { e
					.getMessage() });
		}

		return false;
	}

	private String generateJdbcUrl() {
		final StringBuilder buf = new StringBuilder();

		buf.append("jdbc:sqlserver://");
		buf.append(m_txtHostName.getText());

		if (m_rbPort.isSelected()) {
			// Only the port is trimmed; the host and database are appended exactly as typed.
			final String port = m_txtPort.getText().trim();
			buf.append(":").append(port);
		}
		if (m_rbName.isSelected()) {
			final String instance = m_txtInstance.getText();
			// With an empty instance, no instance suffix is added and the URL names the host
			// alone.
			if (instance != null && instance.length() > 0) {
				buf.append("\\");
				buf.append(instance);
			}
		}

		buf.append(";selectMethod=cursor");
		buf.append(";databaseName=");
		buf.append(m_txtDatabase.getText());

		return buf.toString();
	}
}
