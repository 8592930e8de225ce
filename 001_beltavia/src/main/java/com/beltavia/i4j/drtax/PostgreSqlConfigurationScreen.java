/*
 * Installer screen that collects PostgreSQL connection settings (host, port, database, user,
 * password and a TLS flag), checks them and opens a test connection before the installer may move
 * on. Installer context variables are the shared store: initValues fills missing or mistyped ones
 * with defaults, updateView copies them into the fields, and updateVariables writes the fields
 * back when the user leaves by next or previous. next proceeds only when isValidConfiguration
 * passes, and that check ends in a real JDBC connection to the URL from generateJdbcUrl. The info
 * label shows the latest check result, and any edit to a text field hides it again.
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

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PostgreSqlConfigurationScreen extends RiagInstallerScreen implements DocumentListener, ActionListener
{
  /**
   * One key covers all three port failures: empty text, text that is not a number, and a number
   * outside 1 to 65535.
   */
  private static final String POSTGRES_CONFIG_TITLE_INVALID_PORT="postgres_config_title_invalid_port";
  private JPanel m_panel;
  private JLabel m_instruction;
  private JLabel m_lblHostName;
  private JTextField m_txtHostName;
  private JLabel m_lblPort;
  private JTextField m_txtPort;
  private JLabel m_lblDatabase;
  private JTextField m_txtDatabase;
  private JLabel m_lblUserName;
  private JTextField m_txtUserName;
  private JLabel m_lblPassword;
  private JPasswordField m_txtPassword;
  private JLabel m_lblUseTls;
  private JCheckBox m_chkUseTls;
  private JButton m_btnTest;
  /**
   * Result label beside the test button. showError and showTestPassed set its icon and text and
   * make it visible, and resetTestResults hides it.
   */
  private JLabel m_lblInfo;


  public PostgreSqlConfigurationScreen()
  {
  }


  /**
   * Creates the widgets and places them on the grid. The texts set here are raw keys that
   * createComponent overwrites with translated strings, so this must run before those setText
   * calls.
   */
  private void initComponents()
  {
    m_panel = new JPanel();
    m_instruction = new JLabel();
    m_lblHostName = new JLabel();
    m_txtHostName = new JTextField();
    m_lblPort = new JLabel();
    m_txtPort = new JTextField();
    m_lblDatabase = new JLabel();
    m_txtDatabase = new JTextField();
    m_lblUserName = new JLabel();
    m_txtUserName = new JTextField();
    m_lblPassword = new JLabel();
    m_txtPassword = new JPasswordField();
    m_lblUseTls = new JLabel();
    m_chkUseTls = new JCheckBox();
    m_btnTest = new JButton();
    m_lblInfo = new JLabel();
    CellConstraints cc = new CellConstraints();

    m_panel.setBorder(Borders.DLU4_BORDER);
    m_panel.setOpaque(false);
    m_panel.setName("panel");
    // The grid has five columns (label, gap, field, gap, one wide growing column) and fifteen rows
    // that alternate content and 4dlu gaps. Content therefore sits on the odd rows 1 to 15 and in
    // columns 1, 3 and 5.
    m_panel.setLayout(new FormLayout(
      "2*(pref, 4dlu), pref:grow",
      "7*(pref, 4dlu), pref"));

    m_instruction.setText("postgresl_config_instruction");
    m_instruction.setName("instruction");
    // The instruction spans all five columns, so long text can use the full width.
    m_panel.add(m_instruction, cc.xywh(1, 1, 5, 1, CellConstraints.FILL, CellConstraints.FILL));

    m_lblHostName.setText("postgresl_config_hostname");
    m_lblHostName.setName("lblHostName");
    m_panel.add(m_lblHostName, cc.xy(1, 3));

    m_txtHostName.setColumns(15);
    m_txtHostName.setName("txtHostName");
    // Text fields span columns 3 to 5 and so take the growing width. The port field occupies only
    // column 3.
    m_panel.add(m_txtHostName, cc.xywh(3, 3, 3, 1));

    m_lblPort.setText("postgresl_config_port");
    m_lblPort.setName("lblPort");
    m_panel.add(m_lblPort, cc.xy(1, 5));

    m_txtPort.setColumns(5);
    m_txtPort.setName("txtPort");
    m_panel.add(m_txtPort, cc.xy(3, 5));

    m_lblDatabase.setText("postgres_config_dbname");
    m_lblDatabase.setName("lblDatabase");
    m_panel.add(m_lblDatabase, cc.xy(1, 7));

    m_txtDatabase.setColumns(15);
    m_txtDatabase.setName("txtDatabase");
    m_panel.add(m_txtDatabase, cc.xywh(3, 7, 3, 1));

    m_lblUserName.setText("postgres_config_username");
    m_lblUserName.setName("lblUserName");
    m_panel.add(m_lblUserName, cc.xy(1, 9));

    m_txtUserName.setColumns(15);
    m_txtUserName.setName("txtUserName");
    m_panel.add(m_txtUserName, cc.xywh(3, 9, 3, 1));

    m_lblPassword.setText("postgres_config_password");
    m_lblPassword.setName("lblPassword");
    m_panel.add(m_lblPassword, cc.xy(1, 11));

    m_txtPassword.setColumns(15);
    m_txtPassword.setName("txtPassword");
    m_panel.add(m_txtPassword, cc.xywh(3, 11, 3, 1));

    m_lblUseTls.setText("postgres_use_tls");
    m_lblUseTls.setName("lblUseTls");
    m_panel.add(m_lblUseTls, cc.xy(1,13));

    m_chkUseTls.setName("chkUseTls");
    m_panel.add(m_chkUseTls, cc.xy(3, 13));

    m_btnTest.setText("postgres_config_test");
    m_btnTest.setName("btnTest");
    m_panel.add(m_btnTest, cc.xy(3, 15));

    m_lblInfo.setText("Test result");
    m_lblInfo.setName("lblInfo");
    // The result label sits in the growing column 5, next to the test button in row 15.
    m_panel.add(m_lblInfo, cc.xy(5, 15));




  }

  @Override
  public JComponent createComponent()
  {
    // The widgets must exist before the labels are translated and the listeners are attached
    // below.
    initComponents();

    m_instruction.setText(getI18nString("postgres_config_instruction"));
    m_lblHostName.setText(getI18nString("postgres_config_hostname"));
    m_lblPort.setText(getI18nString("postgres_config_port"));
    m_lblDatabase.setText(getI18nString("postgres_config_dbname"));
    m_lblUserName.setText(getI18nString("postgres_config_username"));
    m_lblPassword.setText(getI18nString("postgres_config_password"));
    m_lblUseTls.setText(getI18nString("postgres_use_tls"));
    m_lblInfo.setText("");
    

    // Any insert, removal or change in these five fields calls resetTestResults, so an earlier
    // pass or fail message disappears as soon as the input changes.
    m_txtHostName.getDocument().addDocumentListener(this);
    m_txtPort.getDocument().addDocumentListener(this);
    m_txtDatabase.getDocument().addDocumentListener(this);
    m_txtUserName.getDocument().addDocumentListener(this);
    m_txtPassword.getDocument().addDocumentListener(this);
    m_btnTest.setText(getI18nString("postgres_config_test"));
    // Pressing the button runs the same full check that next uses, including the live connection.
    m_btnTest.addActionListener(this);


    return m_panel;
  }

  @Override
  public String getSubTitle()
  {
    return getI18nString("postgres_config_subtitle");
  }

  @Override
  public String getTitle()
  {
    return getI18nString("postgres_config_title");
  }

  @Override
  public boolean isHidden()
  {
    // The screen is shown only when the database type is exactly "PostgreSQL Server". Any other
    // value, or null, hides it.
    return !"PostgreSQL Server".equals(Constants.getDBType(getInstallerContext()));
  }


  /* (non-Javadoc)
   * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
   */
  @Override
  public void changedUpdate(DocumentEvent e)
  {
    resetTestResults();
  }

  /* (non-Javadoc)
   * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
   */
  @Override
  public void insertUpdate(DocumentEvent e)
  {
    resetTestResults();
  }

  /* (non-Javadoc)
   * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
   */
  @Override
  public void removeUpdate(DocumentEvent e)
  {
    resetTestResults();
  }


  private void resetTestResults()
  {
    m_lblInfo.setVisible(false);
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
     // The boolean result is discarded. The check runs only for the feedback it shows in the label
     // or a dialog, and nothing is written to the context.
     isValidConfiguration();
  }

  @Override
  public void willActivate()
  {
    // initValues runs first so the variables that updateView reads hold values of the expected
    // types, with defaults filled in where they were absent.
    initValues();
    updateView();
    super.willActivate();
  }

  @Override
  public boolean handleConsole(Console console) throws UserCanceledException
  {
    initValues();
    // On the console and unattended paths this class only fills in defaults. No field checks or
    // connection test run here.
    return super.handleConsole(console);
  }

  /* (non-Javadoc)
   * @see com.install4j.api.screens.Screen.handleUnattended()
   */
  @Override
  public boolean handleUnattended()
  {
    initValues();
    return super.handleUnattended();
  }
  /**
   * Initializes values from the existing values attached to the installer context.
   *
   */
  private void initValues()
  {
    // For each variable, an absent value or one of the wrong type is replaced by a default. A
    // present value of the right type is kept as it is.
    Object obj = getInstallerContext().getVariable("PostgreSQLHostName");
    if ( !(obj instanceof String) )
      Constants.setPostgresServerHostName(getInstallerContext(), "");

    obj = getInstallerContext().getVariable("PostgreSQLPort");
    if ( !(obj instanceof Integer) )
    {
      Constants.setPostgresServerPort(getInstallerContext(), Constants.DEFAULT_POSTGRESQL_PORT);
    }
    else
    {
      int port = ((Integer) obj).intValue();
      // A stored port of 0 or 70000 is replaced by the default, while 5433 is kept.
      if ( port < 1 || port > 65535 )
        Constants.setPostgresServerPort(getInstallerContext(), Constants.DEFAULT_POSTGRESQL_PORT);
    }

    obj = getInstallerContext().getVariable("PostgreSQLDatabaseName");
    if ( !(obj instanceof String) )
      Constants.setPostgresServerDatabase(getInstallerContext(), "");

    obj = getInstallerContext().getVariable("PostgreSQLUserName");
    if ( !(obj instanceof String) )
      Constants.setPostgresServerUserName(getInstallerContext(), "");

    obj = getInstallerContext().getVariable("PostgreSQLPassword");
    if ( !(obj instanceof String) )
      Constants.setPostgresServerPassword(getInstallerContext(), "");

  }

  /**
   * Setting the field texts fires the document listeners, which hide the info label as a side
   * effect.
   */
  private void updateView()
  {
    String v = Constants.getPostgresServerHostName(getInstallerContext());
    m_txtHostName.setText(v);

    int port = Constants.getPostgresServerPort(getInstallerContext());
    m_txtPort.setText(Integer.toString(port));

    v = Constants.getPostgresServerDatabase(getInstallerContext());
    m_txtDatabase.setText(v);

    v = Constants.getPostgresServerUserName(getInstallerContext());
    m_txtUserName.setText(v);

    v = Constants.getPostgresServerPassword(getInstallerContext());
    m_txtPassword.setText(v);

  }

  @Override
  public boolean previous()
  {
    // Going back stores the fields without any checks, so edits survive a return to this screen.
    updateVariables();
    return super.previous();
  }

  /* (non-Javadoc)
   * @see com.install4j.api.screens.Screen.next()
   */
  @Override
  public boolean next()
  {
    
    // A failed check keeps the user on this screen. The fields are stored only after the check,
    // including the connection test, has passed.
    if ( !isValidConfiguration() )
      return false;

    updateVariables();
    return super.next();
  }

  /**
   *
   * Checks if all required information for the JDBC connection is available:
   * <ul>
   * <li>hostname must not be empty and must not be localhost / 127.0.0.1
   * <li>database and user name must not be empty
   * <li>port must be a number between 1 and 65535
   * </ul>
   *
   * In addition, a connection test is performed.
   *
   * This function shows the respective error, if the data is not valid.
   *
   * @return  <code>true</code> if all information is provided, otherwise <code>false</code>
   *
   */
  private boolean isValidConfiguration()
  {
    // The checks run in order. The first failure shows its message in the info label and returns
    // false, so only one error is shown at a time.
    String srvname = m_txtHostName.getText();
    String database = m_txtDatabase.getText();
    String username = m_txtUserName.getText();
    String port = m_txtPort.getText();

    // Only an empty string fails here. Text made of spaces has length of at least 1 and passes.
    if ( srvname == null || srvname.length() < 1 )
    {
      showError("postgres_config_title_invalid_srvname");
      return false;
    }

    // Both localhost checks compare the trimmed text without regard to case, so " LocalHost " is
    // rejected.
    if ( "localhost".equalsIgnoreCase(srvname.trim()) )
    {
      showError("postgres_config_title_localhost_forbidden");
      return false;
    }
    
    if ( "127.0.0.1".equalsIgnoreCase(srvname.trim()) )
    {
      showError("postgres_config_title_localhost_forbidden");
      return false;
    }


    if ( database == null || database.length() < 1 )
    {
      showError("postgres_config_title_invalid_dbname");
      return false;
    }


    if ( username == null || username.length() < 1 )
    {
      showError("postgres_config_title_invalid_username");
      return false;
    }

    if ( port == null || port.length() < 1 )
    {
      showError(POSTGRES_CONFIG_TITLE_INVALID_PORT);
      return false;
    }
    
    try
    {
      // Integer.parseInt does not trim, so " 5432" throws and is reported as an invalid port, the
      // same as "54a2".
      int portNumber = Integer.parseInt(port);
      if ( portNumber < 1 || portNumber > 65535 )
      {
        showError(POSTGRES_CONFIG_TITLE_INVALID_PORT);
        return false;
      }
    }
    catch (NumberFormatException e)
    {
      showError(POSTGRES_CONFIG_TITLE_INVALID_PORT);
      return false;
    }





    // Once every field check has passed, the result depends on whether a real connection can be
    // opened.
    return performConnectionTest();
  }
  
  /**
   * Shows the message inline in the info label with an error icon, with no dialog.
   */
  private void showError(String key)
  {
    m_lblInfo.setIcon(getImageIcon("error_16x16.png"));  //$NON-NLS-1$
    m_lblInfo.setText(getI18nString(key));
    m_lblInfo.setVisible(true);

  }
  
  /**
   * This overload shows a modal error dialog instead of using the label, with the parameters
   * substituted into the translated text.
   */
  private void showError(String key, Object[] params)
  {
    Util.showErrorMessage(getI18nString(key, params));
  }
  
  void showTestPassed(String key)
  {
    m_lblInfo.setIcon(getImageIcon("check_16x16.png")); //$NON-NLS-1$
    m_lblInfo.setText(getI18nString(key));
    m_lblInfo.setVisible(true);
    
  }


  /**
   * Copies every field into the context. The password char array is turned into a String for
   * storage.
   */
  private void updateVariables()
  {
    Constants.setPostgresServerHostName(getInstallerContext(), m_txtHostName.getText());
    try
    {
      Constants.setPostgresServerPort(getInstallerContext(), Integer.parseInt(m_txtPort.getText()));
    }
    catch (NumberFormatException e)
    {
      // previous stores without validation: text that is no number keeps the stored port.
    }
    Constants.setPostgresServerDatabase(getInstallerContext(), m_txtDatabase.getText());
    Constants.setPostgresServerUserName(getInstallerContext(), m_txtUserName.getText());
    Constants.setPostgresServerPassword(getInstallerContext(), new String(m_txtPassword.getPassword()));

  }
  
  /**
   * Opens a connection with the field values and closes it at once, only to prove that the login
   * works. Any Throwable, including an SQLException from DriverManager, is logged and shown in a
   * dialog with its message. The info label is not changed on the failure path.
   */
  private boolean performConnectionTest()
  {
    String url = generateJdbcUrl();
    String uname = m_txtUserName.getText();
    String password = new String(m_txtPassword.getPassword());
    try
    {
      Connection conn = DriverManager.getConnection(url, uname, password);
      
      conn.close();
      showTestPassed("postgres_config_title_test_passed"); //$NON-NLS-1$
      return true;
    }
    catch (Throwable e)
    {
      Util.logError("Error connecting to the PostgreSQL Server",e.getMessage()); //$NON-NLS-1$
      showError("postgres_config_title_test_failed",new Object[] {e.getMessage()}); //$NON-NLS-1$
      return false;
    }
  }
  
  private String generateJdbcUrl()
  {
    StringBuilder buf = new StringBuilder();
    buf.append("jdbc:postgresql://"); //$NON-NLS-1$
    buf.append(m_txtHostName.getText());
    buf.append(":");
    buf.append(m_txtPort.getText().trim());
    buf.append("/");
    buf.append(m_txtDatabase.getText());
    
    // With the box ticked, the URL also gets "?ssl=true&sslmode=verify-full", which asks the
    // driver to use TLS and to verify the server's certificate and host name.
    if ( m_chkUseTls.isSelected() )
    {
      buf.append("?ssl=true"); //$NON-NLS-1$
      buf.append("&sslmode=verify-full"); //$NON-NLS-1$
    }
    
    return buf.toString();
  }

}
