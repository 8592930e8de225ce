/*
 * Installer screen that shows the choices made so far as a two-column table of parameter names and
 * values, rebuilt each time the screen is about to be shown. willActivate empties the table model
 * and then adds rows chosen by installation type: paths for all but thin clients, database and
 * port details for servers, the server URL for connected clients, and shortcut options for all but
 * servers. SummaryTableModel keeps its rows in a list guarded by its own lock and changes them
 * only on the Swing event thread, queueing the change there when called from another thread. Apart
 * from disabling the program group for users without full admin rights, the screen only reads
 * installer context values.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.install4j.runtime.installer.platform.UserInfo;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class PreInstallationSummaryScreen extends RiagInstallerScreen
{
  private JLabel m_instruction;
  /**
   * This is created in initComponents, and willActivate calls doLayout on it after filling the
   * model. createComponent must therefore have run before willActivate.
   */
  JTable m_summary;
  private SummaryTableModel m_model;


  /**
   * The table allows only single-row selection, no column reordering, and sizes its columns to
   * fill the available width.
   */
  private void initComponents()
  {
    m_instruction = new JLabel(getI18nString("preinst_summary_instruction"));

    m_model = new SummaryTableModel();
    m_summary = new JTable(m_model);
    m_summary.getTableHeader().setReorderingAllowed(false);
    m_summary.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_summary.setColumnSelectionAllowed(false);
    m_summary.setRowSelectionAllowed(true);
    m_summary.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    m_summary.setOpaque(false);

  }

  @Override
  public JComponent createComponent()
  {
    initComponents();

    // A single growing column holds the instruction, a gap, and the scrolled table, which fills
    // the remaining height.
    FormLayout layout = new FormLayout("fill:1dlu:grow", "pref, 4dlu, fill:1dlu:grow");
    PanelBuilder builder = new PanelBuilder(layout);
    builder.setBorder(Borders.DLU4_BORDER);
    builder.setOpaque(false);
    CellConstraints cc = new CellConstraints();

    builder.add(m_instruction, cc.xy(1, 1));
    JScrollPane scr = new JScrollPane(m_summary);
    builder.add(scr, cc.xy(1, 3));
    return builder.getPanel();
  }

  @Override
  public String getSubTitle()
  {
    return getI18nString("preinst_summary_subtitle");
  }

  @Override
  public String getTitle()
  {
    return getI18nString("preinst_summary_title");
  }
  
  
  /**
   * Immutable name/value pair holding one row of the summary table.
   */
  private static final class NameValuePair
  {
    private final String m_name;
    private final String m_value;

    NameValuePair(final String name, final String value)
    {
      m_name = name;
      m_value = value;
    }

    String getName()
    {
      return m_name;
    }

    String getValue()
    {
      return m_value;
    }
  }

  private final class SummaryTableModel extends AbstractTableModel
  {
    private static final long serialVersionUID = 9137308543518656920L;
    /**
     * Rows are kept in insertion order. Every read and write locks on this list, and it is
     * transient, so it is not serialized with the model.
     */
    private transient ArrayList<NameValuePair> m_data; 

    SummaryTableModel()
    {
      super();
      m_data = new ArrayList<NameValuePair>();
    }

    @Override
    public int getColumnCount()
    {
      // Column 0 holds the parameter name and column 1 its value.
      return 2;
    }

    @Override
    public int getRowCount()
    {
      int size;
      synchronized (m_data)
      {
        size = m_data.size();
      }
      return size;
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex)
    {
      synchronized (m_data)
      {
        // A row index at or past the end returns null instead of throwing.
        if ( rowIndex >= m_data.size() )
          return null;
        final NameValuePair row = m_data.get(rowIndex);
        switch(columnIndex)
        {
          case 0:
            return row.getName();
          case 1:
            return row.getValue();
        }
      }
      // Any column other than 0 or 1 also yields null.
      return null;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnName(int)
     */
    @Override
    public String getColumnName(final int column)
    {
      switch(column)
      {
        case 0:
          return getI18nString("preinst_summary_header_parameter");
        case 1:
          return getI18nString("preinst_summary_header_value");
      }
      // Other columns fall back to the default letter names from AbstractTableModel.
      return super.getColumnName(column);
    }

    void addRow(final String name, final String value)
    {
      // On the event thread the row is added and listeners are notified. On any other thread the
      // call is queued to the event thread, and because invokeLater runs tasks in order, rows
      // queued from one thread keep their order.
      if ( SwingUtilities.isEventDispatchThread() )
      {
        synchronized (m_data)
        {
          m_data.add(new NameValuePair(name, value));
          // The index is taken after the add. For example, with 3 rows the new size is 4, so row 3
          // is reported as inserted.
          final int rownum = getRowCount() - 1;
          fireTableRowsInserted(rownum, rownum);
        }
      } else {
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            addRow(name, value);
          }
        });
      }

    }

    void clearTable()
    {
      if (SwingUtilities.isEventDispatchThread())
      {
        synchronized (m_data)
        {
          // An empty list fires nothing, which avoids reporting a deletion range of 0 to -1.
          if ( !m_data.isEmpty() )
          {
            // The last index is computed before clearing. For example, 5 rows give a deletion
            // event for rows 0 to 4.
            final int endrow = getRowCount() - 1;
            m_data.clear();
            fireTableRowsDeleted(0, endrow);
          }
        }
      } else {
        SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              clearTable();
            }
          });
      }

    }

  }

  @Override
  public void willActivate()
  {
    // Clearing first stops rows from piling up when the screen is activated again, for example
    // after going back and forward. Off the event thread, the queued clear runs before the queued
    // additions.
    m_model.clearTable();
    
    // We do not want to create a program group for non-administrator
    if ( ! UserInfo.hasFullAdminRights() )
      getInstallerContext().setVariable("sys.programGroupDisabled", Boolean.TRUE);

    final int instType = Constants.getInstallationType(getInstallerContext());

    String name;
    String value;

    String dbType;

    // An installation type outside the four known ones leaves this first row with an empty value.
    value = ""; //$NON-NLS-1$
    switch (instType)
    {
      case Constants.INSTALLATION_TYPE_STANDALONE_CLIENT:
        value = getI18nString("preinst_summary_standalone_installation");
        break;
      case Constants.INSTALLATION_TYPE_SERVER:
        value = getI18nString("preinst_summary_server_installation");
        break;
      case Constants.INSTALLATION_TYPE_CONNECTED_CLIENT:
        value = getI18nString("preinst_summary_client_installation");
        break;
      case Constants.INSTALLATION_TYPE_THIN_CLIENT:
        value = getI18nString("preinst_summary_thin_client_installation");
        break;
    }

    name = getI18nString("preinst_summary_installation_type");
    m_model.addRow(name, value);

    // Not for thin client installations
    if ( instType != Constants.INSTALLATION_TYPE_THIN_CLIENT )
    {
      // Installation directory
      name = getI18nString("preinst_summary_program_path");
      // Shows the absolute form of the installation directory, even if a relative path was
      // entered.
      value = getInstallerContext().getInstallationDirectory().getAbsolutePath();
      m_model.addRow(name, value);

      // Installation of data directory
      name = getI18nString("preinst_summary_data_path");
      value = Constants.getInstallationDataPath(getInstallerContext());
      m_model.addRow(name, value);
    }


    // Server installation
    if ( instType == Constants.INSTALLATION_TYPE_SERVER )
    {
      // Clients directory
      name = getI18nString("preinst_summary_clients_path");
      value = Constants.getInstallationClientsPath(getInstallerContext());
      m_model.addRow(name, value);

      // Database type
      name = getI18nString("preinst_summary_db_type");
      // The three comparisons are exact and case-sensitive. A type matching none of them leaves
      // the value row empty, and no database detail rows follow.
      dbType = Constants.getDBType(getInstallerContext());
      value = ""; //$NON-NLS-1$
      if ( dbType.equals("PostgreSQL Server") )
        value = getI18nString("preinst_summary_db_type_PostgreSQL");
      if ( dbType.equals("MSSQL") )
        value = getI18nString("preinst_summary_db_type_MSSQL");
      if ( dbType.equals("H2") )
        value = getI18nString("preinst_summary_db_type_H2");

      m_model.addRow(name, value);

      name = getI18nString("preinst_summary_srv_access_port");
      value = Integer.toString(Constants.getServerPort(getInstallerContext()));
      m_model.addRow(name, value);

      //Database settings depending on the db type.
      if ( dbType.equals("MSSQL") )
      {
        name = getI18nString("preinst_summary_sqlsrv_hostname");
        value = Constants.getSqlServerHostName(getInstallerContext());
        m_model.addRow(name, value);

        // SQL Server is shown either by port or by named instance, never both.
        if ( Constants.isSqlServerUsingPort(getInstallerContext()) )
        {
          name = getI18nString("preinst_summary_sqlsrv_port");
          value = Integer.toString(Constants.getSqlServerPort(getInstallerContext()));
          m_model.addRow(name, value);
        } 
        else
        {
          name = getI18nString("preinst_summary_sqlsrv_instance");
          value = Constants.getSqlServerInstance(getInstallerContext());
          m_model.addRow(name, value);

        }

        name = getI18nString("preinst_summary_sqlsrv_dbname");
        value = Constants.getSqlServerDatabase(getInstallerContext());
        m_model.addRow(name, value);
      }

      if ( dbType.equals("PostgreSQL Server") )
      {
        name = getI18nString("preinst_summary_postgres_hostname");
        value = Constants.getPostgresServerHostName(getInstallerContext());
        m_model.addRow(name, value);

        name = getI18nString("preinst_summary_postgres_port");
        value = Integer.toString(Constants.getPostgresServerPort(getInstallerContext()));
        m_model.addRow(name, value);
        
        name = getI18nString("preinst_summary_postgres_dbname");
        value = Constants.getPostgresServerDatabase(getInstallerContext());
        m_model.addRow(name, value);
      }

    }

    // Client installation
    if ( instType == Constants.INSTALLATION_TYPE_CONNECTED_CLIENT )
    {
      // Server url 
      name = getI18nString("preinst_summary_srv_url");
      value = Constants.getServerUrl(getInstallerContext());
      m_model.addRow(name, value);

    }


    // All but server installations
    if (instType != Constants.INSTALLATION_TYPE_SERVER)
    {
      // Program Menu Group
      final boolean createProgramGroup = Constants.getCreateProgramGroup(getInstallerContext());
      // When no program group is created, a single "no" row stands in for the group name and
      // all-users rows.
      if ( createProgramGroup )
      {
        name = getI18nString("preinst_summary_pgmgroup_name");
        value = Constants.getProgramGroupName(getInstallerContext());
        m_model.addRow(name, value);

        name = getI18nString("preinst_summary_for_all_users");
        value = Constants.getProgramGroupAllUsers(getInstallerContext()) ? getI18nString("yes") //$NON-NLS-1$
            : getI18nString("no"); //$NON-NLS-1$
        m_model.addRow(name, value);
      } else {
        name = getI18nString("preinst_summary_create_program_group"); //$NON-NLS-1$
        value = getI18nString("no"); //$NON-NLS-1$
        m_model.addRow(name, value);
      }

      // Desktop Icon
      name = getI18nString("preinst_summary_create_desktop_icon");
      value = Constants.getCreateDesktopIcon(getInstallerContext()) ? getI18nString("yes") //$NON-NLS-1$
          : getI18nString("no");
      m_model.addRow(name, value);

      // Quicklaunch Icon
      if (Util.isWindows())
      {
        // The quick launch row is added only on Windows.
        name = getI18nString("preinst_summary_create_quicklaunch_icon");
        value = Constants.getCreateQuickLaunchIcon(getInstallerContext()) ? getI18nString("yes") //$NON-NLS-1$
            : getI18nString("no");
        m_model.addRow(name, value);
      }

    }

    // Layout table.
    if (SwingUtilities.isEventDispatchThread())
    {
      // Layout runs after the rows have been added. Off the event thread it is queued behind the
      // row additions, so it sees them all.
      m_summary.doLayout();
    } 
    else
    {
      SwingUtilities.invokeLater(() -> m_summary.doLayout());
    }

  }

}
