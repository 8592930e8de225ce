/*
 * Lets the user choose a database type, enter the server HTTPS port, check whether that port is
 * already in use on localhost, and enter an https client URL. willActivate repairs out-of-range
 * stored ports and then fills the fields from the installer variables. Document listeners check
 * the port and URL on every edit. next writes the values back only after isValidConfiguration
 * passes, while previous writes them back without checks. The port check runs on a daemon
 * PortTester thread that posts its results to the Swing event thread, and the screen keeps at most
 * one tester reference, replaced or cleared whenever a test starts or the screen is left.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;
import com.beltavia.i4j.components.StringDescriptionPair;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Screen for the configuration of the HTTPS port of the DR Tax web server
 *
 */
public class ServerPortConfigurationScreen extends RiagInstallerScreen implements KeyListener, ActionListener, DocumentListener
{

	// properties
	private static final String SRV_PORT_CONFIG_INVALID_CLIENT_URL = "srv_port_config_invalid_clientUrl";
	private static final String SRV_PORT_CONFIG_INVALID_PORT_VALUE = "srv_port_config_invalid_port_value";
	/**
	 * Fixed two-entry list built in createComponent; the value of an entry is what gets stored in
	 * the DBType variable, and entry 0 is the fallback in findDbType.
	 */
	private StringDescriptionPair[] m_dbTypes;

	/** Test thread for the port value */
	private PortTester m_testThread = null;
	// UI components
	private JPanel m_panel;
	private JLabel m_instruction;
	private JLabel m_lblDbType;
	private JComboBox<StringDescriptionPair> m_dbType;
	private JLabel m_lblSrvPort;
	private JTextField m_txtSrvPort;
	private JLabel m_lblSrvPortTest;
	/**
	 * Starts a PortTester when clicked; the tester thread disables it for the duration of a test
	 * through invokeAndWait.
	 */
	private JButton m_test;
	private JLabel m_lblClientUrl;
	private JTextField m_txtClientUrl;
	/**
	 * Shared by the live check in validateUrl and the final check in isClientUrlValid, so either
	 * one can show or clear the error.
	 */
	private JLabel m_lblUrlFormatError;

	/** Create the UI components */
	private void initComponents()
	{
		// The texts set below are placeholders; createComponent replaces them with localized
		// strings, so this method must run before those setText calls.
		m_panel = new JPanel();
		m_instruction = new JLabel();
		m_lblDbType = new JLabel();
		m_dbType = new JComboBox<>();
		m_lblSrvPort = new JLabel();
		m_txtSrvPort = new JTextField();
		m_lblSrvPortTest = new JLabel();
		m_test = new JButton();
		m_lblClientUrl = new JLabel();
		m_txtClientUrl = new JTextField();
		m_lblUrlFormatError = new JLabel();
		CellConstraints cc = new CellConstraints();

		// ======== m_panel ========
		{
			m_panel.setBorder(Borders.DLU4_BORDER);
			m_panel.setOpaque(false);
			// Six columns (label, gap, field, gap, test result, growing filler) and eleven rows,
			// with content on rows 1, 3, 5, 7, 9 and 11; the 4dlu and gap rows in between are
			// spacing.
			m_panel.setLayout(new FormLayout("2*(pref, 4dlu), pref, default:grow", "pref, 20dlu, pref, $ugap, 3*(pref, 4dlu), pref"));

			// ---- m_instruction ----
			m_instruction.setText("srv_port_config_instruction");
			m_panel.add(m_instruction, cc.xywh(1, 1, 6, 1, CellConstraints.FILL, CellConstraints.FILL));

			// ---- m_lblDbType ----
			m_lblDbType.setText("srv_port_config_dbtype");
			m_panel.add(m_lblDbType, cc.xy(1, 3));
			m_panel.add(m_dbType, cc.xy(3, 3));

			// ---- m_lblSrvPort ----
			m_lblSrvPort.setText("srv_port_config_portcfg");
			m_panel.add(m_lblSrvPort, cc.xy(1, 5));

			// ---- m_txtSrvPort ----
			m_txtSrvPort.setColumns(5);
			m_panel.add(m_txtSrvPort, cc.xy(3, 5));

			// ---- m_lblSrvPortTest ----
			m_lblSrvPortTest.setText("port test");
			m_panel.add(m_lblSrvPortTest, cc.xy(5, 5));

			// ---- m_test ----
			m_test.setText("srv_port_config_test");
			m_panel.add(m_test, cc.xy(3, 7));

			// ---- m_lblClientUrl ----
			m_lblClientUrl.setText("srv_port_config_clientUrl");
			m_panel.add(m_lblClientUrl, cc.xy(1, 9));

			// ---- m_txtClientUrl ----
			m_txtClientUrl.setColumns(50);
			m_panel.add(m_txtClientUrl, cc.xywh(3, 9, 4, 1, CellConstraints.FILL, CellConstraints.FILL));

			// ---- m_lblUrlFormatError ----
			m_lblUrlFormatError.setText("URL Format error text");
			m_panel.add(m_lblUrlFormatError, cc.xywh(3, 11, 4, 1, CellConstraints.FILL, CellConstraints.FILL));
		}
	}

	/**
	 * Hides both status labels; called after the UI is built, when the database type changes, and
	 * on the event thread each time a port test starts.
	 */
	void resetTestResults()
	{
		m_lblSrvPortTest.setVisible(false);
		m_lblUrlFormatError.setVisible(false);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.install4j.api.screens.Screen#createComponent()
	 */
	@Override
	public JComponent createComponent()
	{
		initComponents();
		m_instruction.setText(getI18nString("srv_port_config_instruction"));

		m_lblDbType.setText(getI18nString("srv_port_config_dbtype"));

		m_lblSrvPort.setText(getI18nString("srv_port_config_portcfg"));
		// Empty because the label stays hidden until a check writes a localized message into it.
		m_lblSrvPortTest.setText("");

		m_lblClientUrl.setText(getI18nString("srv_port_config_clientUrl"));
		m_lblUrlFormatError.setText("");

		// The key listener drops non-digit keystrokes, and the document listener checks the port
		// on every text change, whatever caused it.
		m_txtSrvPort.addKeyListener(this);
		m_txtSrvPort.getDocument().addDocumentListener(this);

		m_txtClientUrl.getDocument().addDocumentListener(this);
		// Pre-fills the URL field the first time it gains focus while empty.
		m_txtClientUrl.addFocusListener(new FocusListener()
			{
				@Override
				public void focusLost(FocusEvent e)
				{
				}

				@SuppressWarnings("synthetic-access")
				@Override
				public void focusGained(FocusEvent e)
				{
					Document doc = m_txtClientUrl.getDocument();
					if (doc.getLength() < 1)
					{
						StringBuilder bld = new StringBuilder("https://");
						bld.append(getHostName());
						bld.append(":");
						bld.append(m_txtSrvPort.getText());
						try
						{
							doc.insertString(0, bld.toString(), null);
						}
						catch (BadLocationException e1)
						{
							Util.logError(ServerPortConfigurationScreen.this, "Failed to set client url: " + e1.toString());
						}
					}
				}

				private String getHostName()
				{
					// Returned as the host part when the lookup throws, so the pre-filled URL
					// still contains the scheme and port.
					String retval = "<unknown host name>";
					try
					{
						retval = InetAddress.getLocalHost().getCanonicalHostName();
					}
					catch (Exception e)
					{
						Util.logError(ServerPortConfigurationScreen.this, "Failed to get local host name: " + e.toString());
					}
					return retval;
				}
			});

		// we know that we have only these two database types.
		// if we once have more, we must load this from the I18N properties
		m_dbTypes = new StringDescriptionPair[2];
		// The first argument is the stored value and the second is the localized description that
		// DescriptionRenderer shows.
		m_dbTypes[0] = new StringDescriptionPair("PostgreSQL Server", getI18nString("srv_port_config_dbtype_PostgreSQL"));
		m_dbTypes[1] = new StringDescriptionPair("MSSQL", getI18nString("srv_port_config_dbtype_MSSQL"));
		m_dbType.setModel(new DefaultComboBoxModel<StringDescriptionPair>(m_dbTypes));
		m_dbType.setEditable(false);
		m_dbType.setRenderer(new DescriptionRenderer());
		// Selecting another entry fires actionPerformed, which clears any earlier test result.
		m_dbType.addActionListener(this);

		m_test.setText(getI18nString("srv_port_config_test"));
		m_test.addActionListener(this);

		resetTestResults();

		return m_panel;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.install4j.api.screens.Screen#getSubTitle()
	 */
	@Override
	public String getSubTitle()
	{
		return getI18nString("srv_port_config_subtitle");
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.install4j.api.screens.Screen#getTitle()
	 */
	@Override
	public String getTitle()
	{
		return getI18nString("srv_port_config_title");
	}

	/** {@inheritDoc} */
	@Override
	public void keyPressed(KeyEvent e)
	{
	}

	/** {@inheritDoc} */
	@Override
	public void keyReleased(KeyEvent e)
	{
	}

	/** {@inheritDoc} */
	@Override
	public void keyTyped(KeyEvent e)
	{
		// Only digits, backspace and carriage return reach the field; any other typed character is
		// consumed and never inserted.
		char key = e.getKeyChar();
		if (Character.isDigit(key))
			return;
		if (key == KeyEvent.VK_BACK_SPACE)
			return;
		if (key == '\r')
			return;
		e.consume();
	}

	/** {@inheritDoc} */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// One listener serves both the test button and the combo box, so the event source picks
		// the action.
		if (e.getSource().equals(m_test))
		{
			startPortTest();
			return;
		}
		if (e.getSource().equals(m_dbType))
		{
			setDbType();
		}
	}

	/**
	 * Start a port tester thread
	 */
	private void startPortTest()
	{
		// Drops any earlier tester first, so m_testThread refers to the newest test only.
		stopTestThread();
		m_testThread = new PortTester();
		m_testThread.start();
	}

	/** Stop the running test thread */
	private void stopTestThread()
	{
		// interrupt only requests a stop and is not waited for; the reference is cleared in either
		// case.
		if ((m_testThread != null) && m_testThread.isAlive())
		{
			m_testThread.interrupt();
		}
		m_testThread = null;
	}

	/** Reset the test results after the database type changed */
	private void setDbType()
	{
		resetTestResults();
	}

	/** {@inheritDoc} */
	@Override
	public void willActivate()
	{
		// initValues must run before updateView so the port field shows the repaired value rather
		// than an out-of-range one.
		initValues();
		updateView();
		super.willActivate();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.install4j.api.screens.ScreenController#handleConsole(com.install4j.api.screens.Console)
	 */
	@Override
	public boolean handleConsole(Console console) throws UserCanceledException
	{
		// Console and unattended modes have no Swing view, so only the stored values are repaired
		// before the superclass handles the screen.
		initValues();
		return super.handleConsole(console);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.install4j.api.screens.ScreenController#handleUnattended()
	 */
	@Override
	public boolean handleUnattended()
	{
		initValues();
		return super.handleUnattended();
	}

	/** Initialize the installation variables only if they are not set or out of range */
	private void initValues()
	{
		int port = Constants.getServerPort(getInstallerContext());
		// A stored port outside 1..65535, the ports next accepts, is replaced by the default; for
		// example 0 becomes 14673, while 8443 and 65535 are kept.
		if (!isValidPort(port))
		{
			Constants.setServerPort(getInstallerContext(), Constants.DEFAULT_SERVER_PORT);
		}
		// The PostgreSQL port is repaired here as well, although this screen has no field for it.
		port = Constants.getPostgresServerPort(getInstallerContext());
		if ((port < 1) || (port > 65535))
		{
			Constants.setPostgresServerPort(getInstallerContext(), Constants.DEFAULT_POSTGRESQL_PORT);
		}
	}

	/** Update the view with the installation variable values */
	private void updateView()
	{
		int port = Constants.getServerPort(getInstallerContext());
		m_txtSrvPort.setText(Integer.toString(port));
		String dbType = Constants.getDBType(getInstallerContext());
		// A stored type that matches no entry selects the first entry.
		m_dbType.setSelectedItem(findDbType(dbType));
	}

	/**
	 * Linear search comparing dbType against each entry's value; dbType must not be null, since
	 * equals is called on it.
	 */
	private StringDescriptionPair findDbType(String dbType)
	{
		for (int i = 0; i < m_dbTypes.length; i++)
		{
			if (dbType.equals(m_dbTypes[i].getValue()))
			{
				return m_dbTypes[i];
			}
		}
		return m_dbTypes[0];
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.install4j.api.screens.Screen#next()
	 */
	@Override
	public boolean next()
	{
		// Any running test is dropped before leaving, and nothing is stored unless validation
		// passes, so next can keep the user on this screen.
		stopTestThread();
		if (isValidConfiguration())
		{
			updateVariables();
			return super.next();
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean previous()
	{
		stopTestThread();
		// Going back stores the current field values without validation.
		updateVariables();
		return super.previous();
	}

	/**
	 * Check whether all field values are valid.
	 *
	 * @return true if the port value is valid and the client URL is set and valid.
	 */
	private boolean isValidConfiguration()
	{
		// Checks run in order: port first with a visible error, then an empty URL (focus only, no
		// message), then the URL format with a message.
		int srvPort;
		try
		{
			srvPort = Integer.parseInt(m_txtSrvPort.getText());
		}
		catch (NumberFormatException e)
		{
			// empty or non-numeric text is reported as an invalid port
			srvPort = 0;
		}
		String clientUrl = notNullTrim(m_txtClientUrl.getText());

		if (!isValidPort(srvPort))
		{
			showFieldError(m_lblSrvPortTest, SRV_PORT_CONFIG_INVALID_PORT_VALUE);
			m_txtSrvPort.requestFocusInWindow();
			return false;
		}
		if (clientUrl.length() == 0)
		{
			m_txtClientUrl.requestFocusInWindow();
			return false;
		}
		if (!isClientUrlValid(true))
		{
			m_txtClientUrl.requestFocusInWindow();
			return false;
		}
		return true;
	}

	private boolean isClientUrlValid(boolean showError)
	{
		String clientUrl = notNullTrim(m_txtClientUrl.getText());

		if (clientUrl.length() < 9)
		{
			if (showError)
			{
				showFieldError(m_lblUrlFormatError, SRV_PORT_CONFIG_INVALID_CLIENT_URL);
			}
			return false;
		}
		try
		{
			URL tmpUrl = new URL(clientUrl);
			if (!"https".equals(tmpUrl.getProtocol()))
			{
				if (showError)
				{
					showFieldError(m_lblUrlFormatError, "srv_port_config_invalid_protocol");
				}
				return false;
			}
		}
		catch (MalformedURLException e)
		{
			if (showError)
			{
				showFieldError(m_lblUrlFormatError, SRV_PORT_CONFIG_INVALID_CLIENT_URL);
			}
			return false;
		}

		m_lblUrlFormatError.setText("");
		m_lblUrlFormatError.setVisible(false);
		return true;
	}

	/**
	 * Treats null like empty text so callers can test length without a null check.
	 */
	private static String notNullTrim(String text)
	{
		if (text == null)
			return "";
		return text.trim();
	}

	/**
	 * Error and success messages differ only in the icon; key is a resource key that is resolved
	 * through getI18nString.
	 */
	void showFieldError(JLabel label, String key)
	{
		label.setIcon(getImageIcon("error_16x16.png"));
		label.setText(getI18nString(key));
		label.setVisible(true);
	}

	void showTestPassed(JLabel label, String key)
	{
		label.setIcon(getImageIcon("check_16x16.png"));
		label.setText(getI18nString(key));
		label.setVisible(true);
	}

	/**
	 * 0xffff is 65535, the largest TCP port.
	 */
	private boolean isValidPort(int port)
	{
		// Accepts 1..65535, as the live check and the port test do.
		return (port > 0) && (port <= 0xffff);
	}

	/** Update the installation variables */
	private void updateVariables()
	{
		// update all the variables
		String tmp = ((StringDescriptionPair) m_dbType.getSelectedItem()).getValue();
		// The cast holds because the model only contains m_dbTypes entries and the combo box is
		// not editable.
		Constants.setDBType(getInstallerContext(), tmp);
		// Registering the variable makes install4j write it to the response file, which unattended
		// and console runs can read back.
		getInstallerContext().registerResponseFileVariable("DBType");

		tmp = m_txtSrvPort.getText();
		try
		{
			// next has already validated the text, so a parse failure here can only come through
			// previous.
			Constants.setServerPort(getInstallerContext(), Integer.parseInt(tmp));
		}
		catch (NumberFormatException e)
		{
			// previous stores without validation: text that is no number keeps the stored port.
		}
		getInstallerContext().registerResponseFileVariable("ServerPort");

		tmp = m_txtClientUrl.getText();
		// Stored exactly as typed, including surrounding spaces, which the validation trims away
		// only for its check.
		Constants.setServerUrl(getInstallerContext(), tmp);
		getInstallerContext().registerResponseFileVariable("RemoteServerUrl");
	}

	/** {@inheritDoc} */
	@Override
	public boolean isHidden()
	{
		// only shown if the installation type has bit 1 set
		int installationType = Constants.getInstallationType(getInstallerContext());
		// The screen is hidden whenever the installation type has none of the
		// INSTALLATION_TYPE_SERVER bits set.
		return (installationType & Constants.INSTALLATION_TYPE_SERVER) == 0;
	}

	/**
	 * Shows each entry's description instead of its toString, reusing this single label for every
	 * cell.
	 */
	private final class DescriptionRenderer extends JLabel implements ListCellRenderer<StringDescriptionPair>
	{
		/** generated serialization uid */
		private static final long serialVersionUID = -6162511683420714411L;

		DescriptionRenderer()
		{
			// Without opaque, a JLabel does not paint the selection background set below.
			setOpaque(true);
		}

		/** {@inheritDoc} */
		@Override
		public Component getListCellRendererComponent(JList<? extends StringDescriptionPair> list, StringDescriptionPair value, int index, boolean isSelected, boolean cellHasFocus)
		{

			if (isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else
			{
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			if (value != null)
			{
				setText(value.getDescription());
			}
			else
			{
				setText("");
			}
			setFont(list.getFont());
			return this;
		}
	}

	/**
	 * This test thread checks whether the server port is free on the local system.<br>
	 * The result is displayed in the dialog; the test button is disabled while the test runs.
	 */
	private final class PortTester extends Thread
	{

		PortTester()
		{
			// A daemon thread does not keep the JVM alive if the installer exits while a test is
			// still connecting.
			setDaemon(true);
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void run()
		{
			try
			{
				// The button is disabled for the whole run and re-enabled in finally, even if
				// the test throws.
				enableTestButton(false);
				testPort(m_txtSrvPort, m_lblSrvPortTest);
			}
			finally
			{
				enableTestButton(true);
			}
		}

		@SuppressWarnings("synthetic-access")
		private void testPort(JTextField txtPort, JLabel lblStatus)
		{
			// A successful connection means something already listens on the port, so it is
			// reported busy; a refused connection, a timeout or any other Throwable is reported as
			// free.
			boolean connected = false;
			int port;
			try
			{
				// The text is read on this worker thread, not on the event thread.
				port = Integer.parseInt(txtPort.getText());
			}
			catch (NumberFormatException e)
			{
				// empty or non-numeric text is reported as an invalid port
				port = 0;
			}
			if (port >= 1 && port <= 65535)
			{
				try (Socket s = new Socket())
				{
					// Waits at most 1000 ms for the connection before giving up.
					s.connect(new InetSocketAddress("localhost", port), 1000);
					connected = true;
				}
				catch (Throwable e)
				{
					// doing nothing here is OK.
					connected = false;
				}
				if (connected)
				{
					// Label updates are posted to the event thread because this method runs on the
					// tester thread.
					SwingUtilities.invokeLater(() -> showFieldError(lblStatus, "srv_port_config_port_busy"));
				}
				else
				{
					SwingUtilities.invokeLater(() -> showTestPassed(lblStatus, "srv_port_config_test_passed"));
				}
			}
			else
			{
				SwingUtilities.invokeLater(() -> showFieldError(lblStatus, "srv_port_config_invalid_port_value"));
			}
		}

		/**
		 * invokeAndWait applies the button state, and the reset when disabling, before the test
		 * goes on; any exception, such as an interruption while waiting, is ignored.
		 */
		private void enableTestButton(boolean enabled)
		{
			try
			{
				SwingUtilities.invokeAndWait(() -> {
					m_test.setEnabled(enabled);
					if (!enabled)
					{
						resetTestResults();
					}
				});
			}
			catch (Exception e)
			{
				// doing nothing here is OK
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void changedUpdate(DocumentEvent e)
	{
		// All three document events go to one dispatcher, which picks the check by document.
		validateField(e);
	}

	/** {@inheritDoc} */
	@Override
	public void insertUpdate(DocumentEvent e)
	{
		validateField(e);
	}

	/** {@inheritDoc} */
	@Override
	public void removeUpdate(DocumentEvent e)
	{
		validateField(e);
	}

	private void validateField(DocumentEvent e)
	{
		Document doc = e.getDocument();
		// Documents are compared so that the same listener serves both text fields.
		if (m_txtSrvPort.getDocument().equals(doc))
		{
			validateField(doc, m_lblSrvPortTest, true);
		}
		else if (m_txtClientUrl.getDocument().equals(doc))
		{
			validateUrl(doc, m_lblUrlFormatError);
		}
	}

	/**
	 * Live check as the user types: unlike isClientUrlValid it neither trims nor enforces a
	 * minimum length, so an empty field fails to parse and shows the invalid-URL message.
	 */
	private void validateUrl(Document doc, JLabel lbl)
	{

		try
		{
			String url = doc.getText(0, doc.getLength());
			URL testUrl = new URL(url);
			if (!"https".equals(testUrl.getProtocol()))
			{
				showFieldError(lbl, "srv_port_config_invalid_protocol");
				return;
			}
			lbl.setText("");
			lbl.setVisible(false);
		}
		catch (MalformedURLException e)
		{
			showFieldError(lbl, SRV_PORT_CONFIG_INVALID_CLIENT_URL);
		}
		catch (BadLocationException e)
		{
		}
	}

	/**
	 * A port in 1..65535 hides the label, and an out-of-range number such as 70000 shows the
	 * error; text that does not parse, such as an empty field or 99999999999 (too large for int),
	 * leaves the label unchanged.
	 */
	private void validateField(Document doc, JLabel lbl, boolean showError)
	{
		try
		{
			int portValue = Integer.parseInt(doc.getText(0, doc.getLength()));
			if ((portValue > 0) && (portValue < 65536))
			{
				lbl.setVisible(false);
				return;
			}
			if (showError)
				showFieldError(lbl, SRV_PORT_CONFIG_INVALID_PORT_VALUE);
		}
		catch (NumberFormatException | BadLocationException e1)
		{
			// ToDo: log me
		}
	}

}
