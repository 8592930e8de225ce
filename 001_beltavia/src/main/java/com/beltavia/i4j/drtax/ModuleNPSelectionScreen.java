/*
 * Lets the user tick which components of application type "N" to install for one chosen tax year.
 * Each time the screen activates, loadYearsCombo refills the year combo from the type's years and
 * then selects the first one; the combo's action listener calls loadTableContents, which copies
 * that year's components into m_list and refreshes the table. The inner table model reads m_list
 * directly and writes check box edits onto the listed InstallationComponent objects, and the two
 * buttons set the same flag on every listed row.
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
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Screen for selecting the modules of application type "N" per tax year.
 * 
 */
public class ModuleNPSelectionScreen extends RiagInstallerScreen
{
    private static final String  APPLICATION_TYPE = "N";

    private JLabel               m_lblYear;
    private JComboBox<Integer>   m_cmbYear;
    private ModuleSelectionModel m_model;
    private JTable               m_tbl;
    private JButton              m_selectAll;
    private JButton              m_deselectAll;

    /** List of modules that the currently selected tax year has. */
    private ArrayList<InstallationComponent> m_list    = new ArrayList<InstallationComponent>();
    /**
     * Set only while loadYearsCombo refills the combo, so that loadTableContents ignores the
     * action events fired by removeAllItems and addItem (adding the first item selects it);
     * otherwise the table would be rebuilt for intermediate or empty selections.
     */
    private boolean                          m_loading = false;

    public String getTitle()
    {
        return getI18nString("mod_np_sel_title");
    }

    @Override
    public String getSubTitle()
    {
        return getI18nString("mod_np_sel_subtitle");
    }

    private void initComponents()
    {
        m_lblYear = new JLabel(getI18nString("mod_np_sel_taxyear"));
        m_cmbYear = new JComboBox<Integer>();
        m_cmbYear.setEditable(false);
        // Fires on every selection change, including the setSelectedIndex(0) call at the end of
        // loadYearsCombo, and reloads the table for the newly chosen year.
        m_cmbYear.addActionListener(e -> loadTableContents());

        m_model = new ModuleSelectionModel();
        m_tbl = new JTable(m_model);
        m_tbl.getTableHeader().setReorderingAllowed(false);
        m_tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_tbl.setColumnSelectionAllowed(false);
        // With row and column selection off, clicks do not highlight rows; the only state a click
        // changes is the check box in column 0.
        m_tbl.setRowSelectionAllowed(false);
        m_tbl.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        m_tbl.setOpaque(false);
        // Column 3 holds the formatted size string from getValueAt, so it is right-aligned like a
        // number.
        m_tbl.getColumnModel().getColumn(3).setCellRenderer(new RightAlignCellRenderer());
        m_tbl.setShowVerticalLines(false);
        TableColumnModel colModel = m_tbl.getColumnModel();
        colModel.getColumn(0).setPreferredWidth(40);
        colModel.getColumn(1).setPreferredWidth(200);
        colModel.getColumn(2).setPreferredWidth(40);
        colModel.getColumn(3).setPreferredWidth(50);

        m_selectAll = new JButton(getI18nString("mod_np_sel_selectAll"));
        m_selectAll.addActionListener(e -> selectAll(true));
        m_deselectAll = new JButton(getI18nString("mod_np_sel_deselectAll"));
        m_deselectAll.addActionListener(e -> selectAll(false));
    }

    @Override
    public JComponent createComponent()
    {
        // Every widget used by loadYearsCombo, loadTableContents and selectAll is created here, so
        // those methods rely on this having run first.
        initComponents();
        // Layout rows are: tax year, table, select buttons
        FormLayout layout = new FormLayout("fill:1dlu:grow",
                "pref, 8dlu, fill:1dlu:grow, 4dlu, pref");
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setBorder(Borders.DLU4_BORDER);
        builder.setOpaque(false);
        CellConstraints cc = new CellConstraints();

        // One-row header: label, 4dlu gap, then the combo, at least 40dlu wide.
        FormLayout sublayout = new FormLayout("pref, 4dlu, max(40dlu;pref)", "pref");
        PanelBuilder subpanel = new PanelBuilder(sublayout);
        subpanel.add(m_lblYear, cc.xy(1, 1));
        subpanel.add(m_cmbYear, cc.xy(3, 1));

        builder.add(subpanel.getPanel(), cc.xy(1, 1));
        JScrollPane scr = new JScrollPane(m_tbl);
        scr.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scr.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        builder.add(scr, cc.xy(1, 3));

        sublayout = new FormLayout("pref, 4dlu, pref", "pref");
        subpanel = new PanelBuilder(sublayout);
        subpanel.add(m_selectAll, cc.xy(1, 1));
        subpanel.add(m_deselectAll, cc.xy(3, 1));

        builder.add(subpanel.getPanel(), cc.xy(1, 5));

        return builder.getPanel();
    }

    @Override
    public boolean isHidden()
    {
        // The screen is skipped unless the context flag read through Constants says the N modules
        // screen is to be shown.
        return !Constants.isShowNPModulesScreen(getInstallerContext());
    }

    /**
     * Refills the same m_list instance that the model reads, not a new list. fireTableDataChanged
     * then makes the table re-query the row count and every cell. Calls made while m_loading is
     * true are dropped.
     */
    private void loadTableContents()
    {
        if (!m_loading)
        {
            YearComponents cmpList = getComponentsForYear();
            m_list.clear();
            m_list.addAll(cmpList.getComponents());
            m_model.fireTableDataChanged();
        }
    }

    private YearComponents getComponentsForYear()
    {
        ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
        ApplicationType t = types.get(APPLICATION_TYPE);
        // The items are the Integer years added in loadYearsCombo, so the cast matches what the
        // combo holds.
        Integer year = (Integer) m_cmbYear.getSelectedItem();
        return t.getYear(year);
    }

    @Override
    public void willActivate()
    {
        super.willActivate();
        // Refilled on each activation, so the years always come from the type's current state.
        loadYearsCombo();
    }

    private void loadYearsCombo()
    {
        ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
        ApplicationType t = types.get(APPLICATION_TYPE);
        List<Integer> years = t.getYears();
        try
        {
            m_loading = true;
            m_cmbYear.removeAllItems();
            for (Integer year : years)
            {
                m_cmbYear.addItem(year);
            }
        }
        finally
        {
            // Reset in finally so a failure while filling cannot leave the flag set, which would
            // stop every later year change from reloading the table.
            m_loading = false;
        }
        // Runs after the flag is cleared, so the action event it fires loads the first year's
        // modules. Precondition: the type has at least one year, because index 0 must exist.
        m_cmbYear.setSelectedIndex(0);
    }

    /**
     * Sets the flag on every listed component. The update event for rows 0 to size-1 then makes
     * the table repaint those check boxes, for example rows 0 to 4 for five modules.
     */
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
            m_model.fireTableRowsUpdated(0, m_list.size() - 1);
        }
    }

    /**
     * Table model over the outer m_list. Column 0 is an editable Boolean bound to isSelected;
     * columns 1 to 3 are read-only strings for name, version and size.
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
            if (ModuleNPSelectionScreen.this.m_list != null)
            {
                return ModuleNPSelectionScreen.this.m_list.size();
            }
            return 0;
        }

        @Override
        public String getColumnName(int column)
        {
            switch (column)
            {
                case 0:
                    return getI18nString("mod_np_sel_col_select");
                case 1:
                    return getI18nString("mod_np_sel_col_name");
                case 2:
                    return getI18nString("mod_np_sel_col_version");
                case 3:
                    return getI18nString("mod_np_sel_col_size");
            }
            return "";
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            switch (columnIndex)
            {
                case 0:
                    // Declaring Boolean makes JTable use its check box renderer and editor for
                    // column 0.
                    return Boolean.class;

                case 1:
                case 2:
                case 3:
                    return String.class;
            }
            return super.getColumnClass(columnIndex);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return columnIndex == 0;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // Any row outside the current list yields null instead of an index error.
            if (m_list != null && rowIndex >= 0 && rowIndex < m_list.size())
            {
                InstallationComponent row = m_list.get(rowIndex);
                switch (columnIndex)
                {
                    case 0:
                        return row.isSelected();
                    case 1:
                        return row.getComponentName();
                    case 2:
                        return row.getVersion();
                    case 3:
                        // The size is divided by 1024.0 and passed to the resource string as a
                        // fractional number, e.g. 3072 gives 3.0 and 1536 gives 1.5.
                        return getI18nString("mod_np_sel_componentSize", row.getSize() / 1024.0);
                }
            }
            return null;
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex)
        {
            // Only Boolean values in column 0 are applied. They are written straight to the
            // component, so the tick takes effect on the component itself; edits to any other
            // column are ignored.
            if (columnIndex == 0 && value instanceof Boolean)
            {
                if (rowIndex >= 0 && rowIndex < m_list.size())
                {
                    InstallationComponent row = m_list.get(rowIndex);
                    boolean newValue = ((Boolean) value).booleanValue();
                    row.setSelected(newValue);
                }
            }
        }

    }

    /**
     * Cell renderer that aligns the cell contents to the right.
     */
    private final class RightAlignCellRenderer extends DefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            Component cmp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                    row, column);

            // The default renderer is a JLabel; TRAILING puts the text on the right for
            // left-to-right layouts.
            if (cmp instanceof JLabel)
            {
                ((JLabel) cmp).setHorizontalAlignment(SwingConstants.TRAILING);
            }

            return cmp;
        }
    }

}
