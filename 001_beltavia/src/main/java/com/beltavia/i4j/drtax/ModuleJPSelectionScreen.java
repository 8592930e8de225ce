/*
 * Shows the components of application type "J" for one tax year at a time in a checkbox table,
 * with a year combo box and buttons to select or clear every row of that year. On each activation,
 * loadYearsCombo rebuilds the year list, and selecting the first entry loads that year's
 * components into m_list, which backs the table model. Ticking a checkbox or using the buttons
 * calls setSelected on the InstallationComponent objects taken from ApplicationTypes, the same
 * source that ModuleHiddenSelectionScreen later reads for type "J".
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

public class ModuleJPSelectionScreen extends RiagInstallerScreen
{
	private static final String APPLICATION_TYPE = "J";
	private JLabel m_lblYear;
	private JComboBox<Integer> m_cmbYear;

	private ModuleSelectionModel m_model;
	private JTable m_tbl;

	private JButton m_selectAll;
	private JButton m_deselectAll;

	/**
	 * Holds the table rows for the year currently chosen. The list is cleared and refilled on each
	 * year change, never replaced.
	 */
	private ArrayList<InstallationComponent> m_list = new ArrayList<InstallationComponent>();

	/**
	 * Set while the combo is being refilled, because removeAllItems and addItem fire action events
	 * that would otherwise reload the table from a half-built year list.
	 */
	private boolean m_loading =false;
	@Override
	public String getTitle()
	{
		return getI18nString("mod_jp_sel_title");
	}

	@Override
	public String getSubTitle()
	{
		return getI18nString("mod_jp_sel_subtitle");
	}

	private void initComponents()
	{
		m_lblYear = new JLabel(getI18nString("mod_jp_sel_taxyear"));
		m_cmbYear = new JComboBox<Integer>();
		m_cmbYear.setEditable(false);
		// Any change of the selected year reloads the table through this listener unless m_loading
		// is set.
		m_cmbYear.addActionListener(e -> loadTableContents());
		m_model = new ModuleSelectionModel();
		m_tbl = new JTable(m_model);
		m_tbl.getTableHeader().setReorderingAllowed(false);
		m_tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_tbl.setColumnSelectionAllowed(false);
		m_tbl.setRowSelectionAllowed(false);
		// With all columns auto-resized, the preferred widths below act as proportions of the
		// table width, which gives the name column most of the space.
		m_tbl.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		m_tbl.setOpaque(false);
		m_tbl.getColumnModel().getColumn(3).setCellRenderer(new RightAlignCellRenderer());
		m_tbl.setShowVerticalLines(false);
		TableColumnModel colModel = m_tbl.getColumnModel();
		colModel.getColumn(0).setPreferredWidth(40);
		colModel.getColumn(1).setPreferredWidth(200);
		colModel.getColumn(2).setPreferredWidth(40);
		colModel.getColumn(3).setPreferredWidth(50);

		m_selectAll =new JButton(getI18nString("mod_jp_sel_selectAll"));
		m_selectAll.addActionListener(e -> selectAll(true));
		m_deselectAll =new JButton(getI18nString("mod_jp_sel_deselectAll"));
		m_deselectAll.addActionListener(e -> selectAll(false));
	}

	@Override
	public JComponent createComponent()
	{
		initComponents();
		// Rows: year selector, 8dlu gap, the growing table, 4dlu gap, and the select/deselect
		// buttons.
		FormLayout layout = new FormLayout("fill:1dlu:grow","pref, 8dlu, fill:1dlu:grow, 4dlu, pref");
		PanelBuilder	builder = new PanelBuilder(layout);
		builder.setBorder(Borders.DLU4_BORDER);
		builder.setOpaque(false);
		CellConstraints cc = new CellConstraints();
		{
			FormLayout	sublayout = new FormLayout("pref, 4dlu, max(40dlu;pref)","pref");
			PanelBuilder	subpanel =new 	PanelBuilder(sublayout);
			subpanel.add(m_lblYear,cc.xy(1, 1));
			subpanel.add(m_cmbYear,cc.xy(3, 1));
			builder.add(subpanel.getPanel(), cc.xy(1, 1));
		}
		{
			JScrollPane scr = new JScrollPane(m_tbl);
			scr.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scr.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			builder.add(scr, cc.xy(1, 3));
		}
		{
			FormLayout	sublayout = new FormLayout("pref, 4dlu, pref","pref");
			PanelBuilder	subpanel =new 	PanelBuilder(sublayout);
			subpanel.add(m_selectAll,cc.xy(1, 1));
			subpanel.add(m_deselectAll,cc.xy(3, 1));
			builder.add(subpanel.getPanel(), cc.xy(1, 5));
		}
		return builder.getPanel();
	}

	/**
	 * The screen is shown only when Constants.isShowJPModulesScreen reports true for the installer
	 * context.
	 */
	@Override
	public boolean isHidden()
	{
		return !Constants.isShowJPModulesScreen(getInstallerContext());
	}

	/**
	 * Copies the current year's components into m_list and tells the table that all data changed,
	 * so the rows are rebuilt from scratch.
	 */
	private void loadTableContents()
	{
		if(!m_loading)
		{
			YearComponents cmpList = getComponentsForYear();
			m_list.clear();
			m_list.addAll(cmpList.getComponents());
			m_model.fireTableDataChanged();
		}
	}

	/**
	 * The year comes from the combo's selected item, so this depends on loadYearsCombo having
	 * filled the combo.
	 */
	private YearComponents getComponentsForYear()
	{
		ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
		ApplicationType t = types.get(APPLICATION_TYPE);
		Integer year = (Integer) m_cmbYear.getSelectedItem();
		return t.getYear(year);
	}
	/**
	 * The year list is rebuilt on every activation and the first year is selected again, so
	 * returning to the screen always starts at the first year.
	 */
	@Override
	public void willActivate()
	{
		super.willActivate();
		loadYearsCombo();
	}

	@Override
	public void activated()
	{
		super.activated();
		m_cmbYear.requestFocusInWindow();
	}

	/**
	 * setSelectedIndex runs after the finally block has cleared m_loading, so the action event it
	 * fires is the one that loads the table.
	 */
	private void loadYearsCombo()
	{
		ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
		ApplicationType t = types.get(APPLICATION_TYPE);
		List<Integer> years = t.getYears();
		try
		{
			m_loading =true;
			m_cmbYear.removeAllItems();
			for(Integer year : years)
			{
				m_cmbYear.addItem(year);
			}
		}
		finally
		{
			m_loading = false;
		}
		m_cmbYear.setSelectedIndex(0);

	}

	/**
	 * Changes only the rows of the year currently shown; other years keep their selections.
	 */
	private void selectAll(boolean select)
	{
		if(m_list != null)
		{
			synchronized (m_list)
			{
				for(InstallationComponent cmp : m_list)
				{
					cmp.setSelected(select);
				}
			}
			m_model.fireTableRowsUpdated(0, m_list.size() - 1);
		}
	}

	/**
	 * Four columns: a Boolean selection column, which JTable renders and edits as a checkbox, then
	 * name, version and size as text.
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
			if(m_list != null)
			{
				return m_list.size();
			}
			return 0;
		}

		@Override
		public String getColumnName(int column)
		{
			switch(column)
			{
				case 0 : return getI18nString("mod_jp_sel_col_select");
				case 1 : return getI18nString("mod_jp_sel_col_name");
				case 2 : return getI18nString("mod_jp_sel_col_version");
				case 3 : return getI18nString("mod_jp_sel_col_size");
				default: return "";
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			switch(columnIndex)
			{
				case 0 : return Boolean.class;
				case 1 : return String.class;
				case 2 : return String.class;
				case 3 : return String.class;
				default: return super.getColumnClass(columnIndex);
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return columnIndex == 0;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			if(m_list != null && rowIndex >= 0 && rowIndex<m_list.size())
			{
				InstallationComponent row = m_list.get(rowIndex);
				switch(columnIndex)
				{
					case 0 : return row.isSelected();
					case 1 : return row.getComponentName();
					case 2 : return row.getVersion();
					// The size is divided by 1024.0 before formatting, so 2048 becomes 2.0.
					case 3 : return getI18nString("mod_jp_sel_componentSize", row.getSize()/1024.0);
					default: break;
				}
			}
			return null;
		}
		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex)
		{
			// Only Boolean values in column 0 for an existing row are accepted; any other call is
			// ignored.
			if(columnIndex == 0 && value instanceof Boolean && rowIndex>=0 && rowIndex<m_list.size())
			{
				InstallationComponent row = m_list.get(rowIndex);
				boolean newValue = ((Boolean) value).booleanValue();
				row.setSelected(newValue);
				fireTableRowsUpdated(rowIndex, rowIndex);
			}
		}
	}

	/**
	 * TRAILING puts the size text at the right edge in left-to-right layouts and at the left edge
	 * in right-to-left ones.
	 */
	private final class RightAlignCellRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
		        boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component cmp = super.getTableCellRendererComponent(table, value, isSelected,
			        hasFocus, row, column);
			if(cmp instanceof JLabel)
			{
				((JLabel) cmp).setHorizontalAlignment(SwingConstants.TRAILING);
			}
			return cmp;
		}
	}
}
