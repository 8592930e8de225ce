/*
 * Installer wizard screen that collects an optional proxy host, port and credentials and stores
 * them in the installer context through Constants. createComponent builds the widgets and layout,
 * willActivate fills them from stored values, and next validates before storing, while previous
 * stores without validating. Listeners connect the widgets: typed-key filtering on the port field,
 * document listeners that hide a field's error label once it is edited, and radio-button actions
 * that enable or disable the credential fields. All widgets are created in createComponent, so
 * every other method depends on it having run first.
 */
package com.beltavia.i4j.drtax;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class ProxyServerScreen extends RiagInstallerScreen implements KeyListener, DocumentListener, ActionListener {
	private JLabel m_instruction;
	private JLabel m_lblHost;
	private JLabel m_lblPort;
	private JLabel m_lblUser;
	private JLabel m_lblPassword;
	private JLabel m_lblPortError;
	private JLabel m_lblUserError;
	private JTextField m_txtHost;
	private JTextField m_txtPort;
	private JTextField m_txtUser;
	private JPasswordField m_txtPassword;
	private JRadioButton m_notAuthenticate;
	private JRadioButton m_authenticate;
	/**
	 * Kept so changedUpdate can tell which field an event came from by comparing the event's
	 * document.
	 */
	private Document    m_portDocument;
	private Document    m_userDocument;
	
	/**
	 * Creates all widgets; the shared ButtonGroup makes the two radio buttons mutually exclusive.
	 */
	private void initComponents() {
		m_instruction = new JLabel(getI18nString("proxy_server_instruction"));
		m_lblHost = new JLabel(getI18nString("proxy_server_host"));
		m_lblPort = new JLabel(getI18nString("proxy_server_port"));
		m_lblUser = new JLabel(getI18nString("proxy_server_user"));
		m_lblPassword = new JLabel(getI18nString("proxy_server_password"));
		m_lblPortError = new JLabel("");
		m_lblUserError = new JLabel("");
		m_txtHost = new JTextField(5);
		m_txtPort = new JTextField(5);
		m_txtUser = new JTextField(5);
		m_txtPassword = new JPasswordField(5);
		m_notAuthenticate = new JRadioButton(getI18nString("proxy_server_not_authenticate"));
		m_authenticate = new JRadioButton(getI18nString("proxy_server_authenticate"));
		ButtonGroup grp = new ButtonGroup();
		grp.add(m_notAuthenticate);
		grp.add(m_authenticate);
		
		m_txtPort.addKeyListener(this);
		m_portDocument = m_txtPort.getDocument();
		m_portDocument.addDocumentListener(this);

		m_userDocument = m_txtUser.getDocument();
		m_userDocument.addDocumentListener(this);
		
		// The authenticate button's state drives which credential fields are enabled.
		m_notAuthenticate.addActionListener(this);
		m_authenticate.addActionListener(this);
		
		// A null source hides both error labels, so the screen starts with no errors shown.
		resetTestResults(null);
	}
	
	public JComponent createComponent() {
		initComponents();
		// Five columns: label, gap, growing field, gap, error label; odd rows hold content and
		// even rows are spacing. For example, port row 5 puts its label in column 1, the field in
		// column 3 and the error in column 5, while the radio buttons span columns 1 to 3.
		FormLayout layout = new FormLayout(
				"pref, 4dlu, fill:1dlu:grow, 4dlu, pref",
				"fill:pref, 4dlu, pref, 4dlu, pref, 5dlu, pref, 2dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu");
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setBorder(Borders.DLU7_BORDER);
		builder.setOpaque(false);
		CellConstraints cc = new CellConstraints();

		builder.add(m_instruction, cc.xyw(1, 1, 5));
		builder.add(m_lblHost, cc.xy(1, 3));
		builder.add(m_txtHost, cc.xy(3, 3));
		builder.add(m_lblPort, cc.xy(1, 5));
		builder.add(m_txtPort, cc.xy(3, 5));
		builder.add(m_lblPortError, cc.xy(5, 5));
		builder.add(m_notAuthenticate, cc.xyw(1, 7, 3));
		builder.add(m_authenticate, cc.xyw(1, 9, 3));
		builder.add(m_lblUser, cc.xy(1, 11));
		builder.add(m_txtUser, cc.xy(3, 11));
		builder.add(m_lblUserError, cc.xy(5, 11));
		builder.add(m_lblPassword, cc.xy(1, 13));
		builder.add(m_txtPassword, cc.xy(3, 13));

		return builder.getPanel();
	}

	public String getSubTitle() {
		return getI18nString("proxy_server_subtitle");
	}

	public String getTitle() {
		return getI18nString("proxy_server_title");
	}

	/**
	 * next clears the same flag this reads, so the screen is shown until a configuration passes
	 * validation.
	 */
	public boolean isHidden() {
		return !Constants.getShowProxyScreen(getInstallerContext());
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
		
	}

	/**
	 * Lets digits, backspace and key code 13 through and consumes every other typed character, so
	 * typing into the port field adds only digits; the range is still checked in
	 * isValidConfiguration.
	 */
	public void keyTyped(KeyEvent e) {
		char key = e.getKeyChar();

        if (Character.isDigit(key))
            return;

		if (key == KeyEvent.VK_BACK_SPACE) {
			return;
		}

		if (key == 13) {
			return;
		}
		e.consume();
	}

	/**
	 * Editing the port or user field hides only that field's error label; edits to other documents
	 * are ignored.
	 */
	public void changedUpdate(DocumentEvent e) {
		Document doc = e.getDocument();
		if (doc.equals(m_portDocument)) {
			resetTestResults(m_txtPort);
		} else if (doc.equals(m_userDocument)) {
			resetTestResults(m_txtUser);
		}
	}

	public void insertUpdate(DocumentEvent e) {
		this.changedUpdate(e);
	}

	public void removeUpdate(DocumentEvent e) {
		this.changedUpdate(e);
	}

	private void resetTestResults(Object src) {
		if (src == null) {
			m_lblPortError.setVisible(false);
			m_lblUserError.setVisible(false);
		} else if (src.equals(m_txtPort)) {
			m_lblPortError.setVisible(false);
		} else if (src.equals(m_txtUser)) {
			m_lblUserError.setVisible(false);
		}
	}

	public boolean previous() {
		updateVariables();
		return super.previous();
	}

	/**
	 * Stays on the screen when validation fails; otherwise it stores the values and clears the
	 * show-proxy flag before moving on.
	 */
	public boolean next() {
		if (!isValidConfiguration()) {
			return false;
		}
		updateVariables();
		Constants.setShowProxyScreen(getInstallerContext(), false);
		return super.next();
	}

	/**
	 * An empty host means no proxy and is valid whatever the port holds. For example, an empty
	 * host with port "abc" passes, while host "proxy" with port "70000" parses but fails the 1 to
	 * 65535 range and shows the port error.
	 */
	private boolean isValidConfiguration() {
		String host = m_txtHost.getText();
		int port;
		try {
			port = Integer.parseInt(m_txtPort.getText());
		} catch (NumberFormatException ex) {
			// empty or out-of-range text is reported as an invalid port
			port = 0;
		}
		if (host.length() == 0) {
			return true;
		}
		if (port < 1 || port > 65535) {
			showPortError("proxy_server_invalid_port_value");
			return false;
		}
		// A user name is required only when authentication is selected; the password may be empty.
		if (m_authenticate.isSelected()) {
			String user = m_txtUser.getText();
			if (user == null || user.length() < 1) {
				showUsernameError("proxy_server_empty_username");
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows the localized message for key with an error icon beside the port field; the next edit
	 * of that field hides it again.
	 */
	void showPortError(String key) {
		m_lblPortError.setIcon(getImageIcon("error_16x16.png"));
		m_lblPortError.setText(getI18nString(key));
		m_lblPortError.setVisible(true);
	}

	void showUsernameError(String key) {
		m_lblUserError.setIcon(getImageIcon("error_16x16.png"));
		m_lblUserError.setText(getI18nString(key));
		m_lblUserError.setVisible(true);
	}

	/**
	 * An empty host stores port 0 and blank credentials, so no partial proxy settings remain.
	 * Otherwise credentials are stored only when authentication is selected and are blanked when
	 * it is not.
	 */
	private void updateVariables() {
		Constants.setProxyHost(getInstallerContext(), m_txtHost.getText());
		if (m_txtHost.getText().length() < 1) {
			Constants.setProxyPort(getInstallerContext(), 0);
			Constants.setProxyUser(getInstallerContext(), "");
			Constants.setProxyPassword(getInstallerContext(), "");
		} else {
			try {
				Constants.setProxyPort(getInstallerContext(), Integer.parseInt(m_txtPort.getText()));
			} catch (NumberFormatException ex) {
				// Previous stores without validation: text that is no number keeps the stored port.
			}
			if (m_authenticate.isSelected()) {
				Constants.setProxyUser(getInstallerContext(), m_txtUser.getText());
				Constants.setProxyPassword(getInstallerContext(), new String(m_txtPassword.getPassword()));
			} else {
				Constants.setProxyUser(getInstallerContext(), "");
				Constants.setProxyPassword(getInstallerContext(), "");
			}
		}
	}
	
	/**
	 * A null stored host means nothing has been stored yet, so defaults are shown: empty fields,
	 * port 8080 and no authentication.
	 */
	public void willActivate() {
		String tmp = Constants.getProxyHost(getInstallerContext());
		if (tmp == null) {
			m_txtHost.setText("");
			m_txtPort.setText("8080");
			m_txtUser.setText("");
			m_txtPassword.setText("");
			m_notAuthenticate.setSelected(true);
			m_authenticate.setSelected(false);
			enableFields();
			return;
		}
		m_txtHost.setText(tmp);
		m_txtPort.setText(Integer.toString(Constants.getProxyPort(getInstallerContext())));
		tmp = Constants.getProxyUser(getInstallerContext());
		// A null or empty stored user selects no authentication (updateVariables stores an empty
		// user for it); any other user selects authentication.
		if (tmp == null || tmp.length() == 0) {
			m_txtUser.setText("");
			m_txtPassword.setText("");
			m_notAuthenticate.setSelected(true);
			m_authenticate.setSelected(false);
		} else {
			m_txtUser.setText(tmp);
			m_txtPassword.setText(Constants.getProxyPassword(getInstallerContext()));
			m_notAuthenticate.setSelected(false);
			m_authenticate.setSelected(true);			
		}
		// Needed because setSelected does not fire the radio buttons' action listener, so the
		// fields would not follow the selection otherwise.
		enableFields();
	}

	private void enableFields() {
		boolean enabled = m_authenticate.isSelected();
		m_lblUser.setEnabled(enabled);
		m_txtUser.setEnabled(enabled);
		m_lblPassword.setEnabled(enabled);
		m_txtPassword.setEnabled(enabled);
	}
	
	/**
	 * Either radio button's action re-reads the authenticate selection.
	 */
	public void actionPerformed(ActionEvent e) {
		enableFields();
	}
}
