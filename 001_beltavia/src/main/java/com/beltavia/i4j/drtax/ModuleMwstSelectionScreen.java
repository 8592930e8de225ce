/*
 * Lists the "MWST" module of each year of application type "Mwst.Assistant" in a four-column table
 * (selected checkbox, year, version, size) so the user can choose which yearly modules to install.
 * The screen owns m_list, which the inner table model reads and writes by row index.
 * loadTableContents rebuilds the list on every willActivate and then notifies the model, so
 * createComponent must have created m_model and m_tbl before then. The select and deselect buttons
 * both call selectAll, which sets the flag on each listed component and repaints every row.
 * Checkbox edits go straight to the InstallationComponent objects, so selection state is held
 * there, not in the table.
 */
package com.beltavia.i4j.drtax;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;
import com.beltavia.tm.config.ApplicationType;
import com.beltavia.tm.config.ApplicationTypes;
import com.beltavia.tm.config.InstallationComponent;
import com.beltavia.tm.config.YearComponents;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public class ModuleMwstSelectionScreen extends RiagInstallerScreen
{
  private ModuleSelectionModel m_model;
  private JTable m_tbl;
  private JButton m_selectAll;
  private JButton m_deselectAll;

  /**
   * Table rows sorted by ascending year; loadTableContents refills the list and the model reads it
   * by index.
   */
  private ArrayList<InstallationComponent> m_list = new ArrayList<InstallationComponent>();
  /**
   * While true, loadTableContents does nothing.
   */
  private boolean m_loading = false;

  public String getTitle()
  {
    return getI18nString("mod_mwst_sel_title");
  }

  public String getSubTitle()
  {
    return getI18nString("mod_mwst_sel_subtitle");
  }

  public JComponent createComponent()
  {
    initComponents();
    // A growing row for the scrolled table, a 4dlu gap, then a row sized to the button bar.
    FormLayout layout = new FormLayout("fill:1dlu:grow", "fill:1dlu:grow, 4dlu, pref"); //$NON-NLS-1$ //$NON-NLS-2$
    PanelBuilder builder = new PanelBuilder(layout);
    builder.setBorder(Borders.DLU4_BORDER);
    builder.setOpaque(false);
    CellConstraints cc = new CellConstraints();
    JScrollPane scr = new JScrollPane(m_tbl);
    // No horizontal scrollbar, because AUTO_RESIZE_ALL_COLUMNS fits the columns to the viewport
    // width.
    scr.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scr.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    builder.add(scr, cc.xy(1, 1));
    FormLayout sublayout = new FormLayout("pref, 4dlu, pref", "pref"); //$NON-NLS-1$ //$NON-NLS-2$
    PanelBuilder subpanel = new PanelBuilder(sublayout);
    subpanel.add(m_selectAll, cc.xy(1, 1));
    subpanel.add(m_deselectAll, cc.xy(3, 1));
    builder.add(subpanel.getPanel(), cc.xy(1, 3));
    return builder.getPanel();
  }

  private void initComponents()
  {
    m_model = new ModuleSelectionModel();
    m_tbl = new JTable(m_model);
    // Columns cannot be reordered, which keeps the index-based widths and the column 3 renderer
    // lined up with the model.
    m_tbl.getTableHeader().setReorderingAllowed(false);
    m_tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    m_tbl.setColumnSelectionAllowed(false);
    // Both selection modes are off, so clicking only toggles the column 0 checkbox and highlights
    // nothing.
    m_tbl.setRowSelectionAllowed(false);
    m_tbl.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    m_tbl.setOpaque(false);
    m_tbl.getColumnModel().getColumn(3).setCellRenderer(new RightAlignCellRenderer());
    m_tbl.setShowVerticalLines(false);
    TableColumnModel colModel = m_tbl.getColumnModel();
    // The columns are stretched to fill the width, so these widths set proportions rather than
    // exact sizes.
    colModel.getColumn(0).setPreferredWidth(40);
    colModel.getColumn(1).setPreferredWidth(50);
    colModel.getColumn(2).setPreferredWidth(40);
    colModel.getColumn(3).setPreferredWidth(50);
    m_selectAll = new JButton(getI18nString("mod_mwst_sel_selectAll"));
    // Both buttons route to selectAll with opposite flags.
    m_selectAll.addActionListener(e-> {
      selectAll(true);
    });
    m_deselectAll = new JButton(getI18nString("mod_mwst_sel_deselectAll"));
    m_deselectAll.addActionListener(e-> {
      selectAll(false);
    });
  }

  @Override
  public boolean isHidden()
  {
    // The screen is skipped unless Constants enables the MWST module screen for this installer
    // context.
    return !Constants.isShowMwstModulesScreen(getInstallerContext());
  }

  @Override
  public void willActivate()
  {
    // Called before each display, so returning to this screen rebuilds the table.
    super.willActivate();
    loadTableContents();
  }

  @Override
  public void activated()
  {
    super.activated();
    m_tbl.requestFocus();
  }

  private void loadTableContents()
  {
    if (!m_loading)
    {
      ApplicationType mwstType = getApplicationType();
      // Defaults are set only when no component of the type is selected yet, so a reload never
      // overrides earlier choices.
      boolean applyPreselection = !mwstType.hasSelectedComponents();
      // Unlike a previous-year cut-off, this uses the current calendar year itself. With the clock
      // in year N, modules for year N and later are checked.
      int calYear = Calendar.getInstance().get(Calendar.YEAR);
      m_list.clear();
      List<Integer> years = mwstType.getYears();
      // Ascending sort puts the oldest year in the first row.
      Collections.sort(years);
      for (Integer year : years)
      {
        YearComponents components = mwstType.getYear(year);
        // Each year adds its "MWST" module as one row.
        InstallationComponent cmp = components.getModule("MWST");
        if (applyPreselection && year >= calYear)
        {
          cmp.setSelected(true);
        }
        m_list.add(cmp);
      }
      // Full data change, because the number of rows can differ from the previous load.
      m_model.fireTableDataChanged();
    }
  }

  private ApplicationType getApplicationType()
  {
    ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
    return types.get("Mwst.Assistant");
  }

  private void selectAll(boolean select)
  {
    if (m_list != null)
    {
      synchronized (m_list)
      {
        for (InstallationComponent cmp : m_list)
        {
          cmp.setSelected(select);
        }
      }
      // Notifies rows 0 through size-1 so every checkbox is redrawn.
      m_model.fireTableRowsUpdated(0, m_list.size() - 1);
    }
  }

  /**
   * Exposes m_list to the JTable. Row index maps to list index, column 0 is the editable Boolean
   * selection, and columns 1 to 3 are display text.
   */
  private final class ModuleSelectionModel extends AbstractTableModel
  {
    @Override
    public int getColumnCount()
    {
      return 4;
    }

    @Override
    public int getRowCount()
    {
      if (m_list != null)
      {
        return m_list.size();
      }
      else
      {
        return 0;
      }
    }

    @Override
    public String getColumnName(int column)
    {
      switch (column)
      {
      case 0:
        return getI18nString("mod_mwst_sel_col_select");
      case 1:
        return getI18nString("mod_mwst_sel_col_year");
      case 2:
        return getI18nString("mod_mwst_sel_col_version");
      case 3:
        return getI18nString("mod_mwst_sel_col_size");
      default:
        return ""; //$NON-NLS-1$
      }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
      switch (columnIndex)
      {
      case 0:
        // Declaring Boolean makes JTable use a checkbox renderer and editor for column 0.
        return Boolean.class;
      case 1:
        return String.class;
      case 2:
        return String.class;
      case 3:
        return String.class;
      default:
        return super.getColumnClass(columnIndex);
      }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
      // Only the selection column can be edited.
      return (columnIndex == 0);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
      // An invalid row or an unknown column returns null, shown as a blank cell.
      if ((m_list != null) && (rowIndex >= 0) && (rowIndex < m_list.size()))
      {
        InstallationComponent row = m_list.get(rowIndex);
        switch (columnIndex)
        {
        case 0:
          return row.isSelected();
        case 1:
          int year = row.getModule().getYear();
          // A module whose year value is 5 is shown with a fixed range label; any other value is
          // printed as a plain number.
          if (year == 5)
          {
            return "2001-2009"; //$NON-NLS-1$
          }
          else
          {
            return Integer.toString(year);
          }
        case 2:
          return row.getVersion();
        case 3:
          // The raw size divided by 1024.0 is handed to the localized format, so 5120 becomes 5.0.
          return getI18nString("mod_mwst_sel_componentSize", Double.valueOf(row.getSize() / 1024.0));
        default:
          break;
        }
      }
      return null;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex)
    {
      // Only a Boolean for column 0 in a valid row is applied; anything else is silently ignored.
      if ((columnIndex == 0) && (value instanceof Boolean) && (rowIndex >= 0) && (rowIndex < m_list.size()))
      {
        InstallationComponent row = m_list.get(rowIndex);
        boolean newValue = ((Boolean) value).booleanValue();
        row.setSelected(newValue);
      }
    }
  }

  /**
   * Renders the size column right-aligned; it is installed only on column 3.
   */
  private final class RightAlignCellRenderer extends DefaultTableCellRenderer
  {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column)
    {
      Component cmp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // Alignment is changed only when the default renderer component is a JLabel.
      if (cmp instanceof JLabel)
      {
        ((JLabel) cmp).setHorizontalAlignment(SwingConstants.TRAILING);
      }
      return cmp;
    }
  }
}
