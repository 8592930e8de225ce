/*
 * Lists the application's existing installations, found through the install4j registry, and lets
 * the user choose between updating them and installing fresh. initValues drives the data path: it
 * rescans the registry, parses each directory, sorts the results and puts them into the table
 * model and the installer context. The radio buttons and the table checkboxes stay in sync in both
 * directions. Every model change reaches updateView, which picks a radio from the checkbox states,
 * and the radio change listeners check or uncheck every row. next() then records the chosen mode.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.helper.registry.InstallRegistry;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;
import com.beltavia.i4j.tm.InstallationParser;
import com.beltavia.tm.config.ExistingInstallation;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class UpgradeOrInstallScreen extends RiagInstallerScreen{
    /**
     * Checks on the basis of the Install4j registry whether there are existing installations of the
     * application on the machine. If there is at least one existing installation it is an upgrade;
     * the existing installations are listed with checkboxes to select the ones to update.
     */
    public JComponent createComponent(){
        initComponents();
        m_instruction.setText(getI18nString("app_upgrade_or_install_instruction"));
        // Every model change, whether a checkbox edit or setData, runs updateView, so at least one
        // checked row selects Update and no checked row selects Install.
        m_model.addTableModelListener(e -> updateView());
        {
            // Update is only a default here; willActivate later calls updateView, which picks the
            // radio from the actual checkbox states. With no rows loaded, the change listener this
            // triggers finds nothing to select.
            m_rbUpdate.setText(getI18nString("app_upgrade_or_install_radio_update"));
            m_rbUpdate.setSelected(true);
            m_rbInstall.setText(getI18nString("app_upgrade_or_install_radio_install"));
            m_rbInstall.setSelected(false);
        }
        //Table
        m_tbl.setModel(m_model);
        {
            m_tbl.getTableHeader().setReorderingAllowed(false);
            m_tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            m_tbl.setColumnSelectionAllowed(false);
            m_tbl.setRowSelectionAllowed(true);
            m_tbl.setOpaque(false);
            m_tbl.setShowVerticalLines(false);
            // Left-aligns the header captions; the cast relies on the header's default renderer
            // being a DefaultTableCellRenderer.
            final DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) m_tbl.getTableHeader().getDefaultRenderer();
            renderer.setHorizontalAlignment(SwingConstants.LEFT);
            m_tbl.getTableHeader().setReorderingAllowed(false);
            // With automatic resizing off, column widths come only from resizeTableColumns, which
            // the viewport listener below reruns each time the visible area changes size.
            m_tbl.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);//we have to do it on our own
            m_scr.getViewport().addComponentListener(new ComponentAdapter(){
                @Override
                public void componentResized(ComponentEvent e){
                    resizeTableColumns();
                }
            });
        }
        return m_panel;
    }
    
    public String getTitle(){
        return getI18nString("app_upgrade_or_install_title");
    }
    
    public String getSubTitle(){
        return getI18nString("app_upgrade_or_install_subtitle");
    }
    
    /**
     * A ChangeListener fires on rollover and press as well as on selection, so the guard turns
     * repeat calls into no-ops. Choosing Update with no row checked checks every row.
     */
    private void rbUpdateStateChanged(){
        if(m_rbUpdate.isSelected() && !m_model.hasSelectedInstallations()){
            m_model.selectAllInstallation(true);
        }
    }
    
    /**
     * Choosing Install unchecks every row. The guard skips the call when nothing is checked, which
     * stops updateView's own selection of Install from looping back here.
     */
    private void rbInstallStateChanged(){
        if(m_rbInstall.isSelected() && m_model.hasSelectedInstallations()){
            m_model.selectAllInstallation(false);
        }
    }
    
    private void initComponents(){
        m_panel = new JPanel();
        m_instruction = new JLabel();
        m_rbUpdate = new JRadioButton();
        m_scr = new JScrollPane();
        m_tbl = new JTable();
        m_rbInstall = new JRadioButton();
        
        CellConstraints cc = new CellConstraints();
        {
            m_panel.setBorder(Borders.DLU4_BORDER);
            m_panel.setOpaque(false);
            // The columns are a 20dlu indent, a 4dlu gap and a growing content column. The table
            // sits only in column 3, so it is indented under the Update radio while the other
            // widgets span all three columns.
            m_panel.setLayout(new FormLayout(
                    "20dlu, 4dlu, 12dlu:grow", //columns
                    "fill:pref, 8dlu, pref, 4dlu, fill:12dlu:grow, 4dlu, pref")); //rows
            {
                // These are placeholders; createComponent replaces them with localized strings.
                m_instruction.setText("text");
                m_panel.add(m_instruction, cc.xywh(1, 1, 3, 1));
                m_rbUpdate.setText("text");
                m_rbUpdate.addChangeListener(e -> rbUpdateStateChanged());
                m_panel.add(m_rbUpdate, cc.xywh(1, 3, 3, 1));
                {
                    m_scr.setViewportView(m_tbl);
                    m_panel.add(m_scr, cc.xy(3, 5));
                }
                m_rbInstall.setText("text");
                m_rbInstall.addChangeListener(e -> rbInstallStateChanged());
                m_panel.add(m_rbInstall, cc.xywh(1, 7, 3, 1));
            }
        }
        ButtonGroup radioGroup = new ButtonGroup();
        radioGroup.add(m_rbUpdate);
        radioGroup.add(m_rbInstall);
    }
    
    @Override
    public void willActivate(){
        // Derives the radio choice from the current checkbox states before the screen shows.
        updateView();
        super.willActivate();
    }
    
    @Override
    public boolean handleConsole(Console console) throws UserCanceledException{
        // On these paths the update mode is set by initValues alone: it is true exactly when at
        // least one installation was found, whatever the checkbox states are.
        initValues();
        return super.handleConsole(console);
    }
    
    @Override
    public boolean handleUnattended(){
        initValues();
        return super.handleUnattended();
    }
    
    @Override
    public boolean next(){
        // In GUI mode this replaces the mode that initValues derived from the search result with
        // the user's radio choice.
        Constants.setInstallationUpdateMode(getInstallerContext(), m_rbUpdate.isSelected());
        return super.next();
    }
    
    private void initValues(){
        // For example, two found installations give update mode true and an empty search gives
        // false.
        List<ExistingInstallation> existingInstallations = searchInstallations();
        m_model.setData(existingInstallations);
        Constants.setExistingInstallations(getInstallerContext(), existingInstallations);
        Constants.setInstallationUpdateMode(getInstallerContext(), !existingInstallations.isEmpty());
    }
    
    private List<ExistingInstallation> searchInstallations(){
        List<ExistingInstallation> retval = new ArrayList<>();
        String appId = getInstallerContext().getApplicationId();
        // Each directory is parsed on its own. Directories for which the parser returns null are
        // dropped, so the result can be shorter than this array or empty.
        String[] installationDirs = InstallRegistry.getAllInstallationDirs(appId, true);
        for (String installationDir : installationDirs) {
            InstallationParser parser = new InstallationParser(installationDir, getInstallerContext());
            ExistingInstallation instalation = parser.parseInstallation();
            if (instalation != null) {
                retval.add(instalation);
            }
        }
        // The sort compares absolute paths without regard to case, so /opt/alpha comes before
        // /opt/Beta, although a case-sensitive order would put Beta first.
        if (retval.size() > 1) {
            Collections.sort(retval, (o1, o2) -> o1.getInstallationPath().getAbsolutePath().compareToIgnoreCase(o2.getInstallationPath().getAbsolutePath()));
        }
        
        return retval;
    }
    
    /**
     * The registry is searched again on each forward navigation. The screen is skipped when
     * nothing is found, which leaves the update mode at false.
     */
    public boolean isHiddenForNext(){
        initValues();
        return m_model.isEmpty();
    }
    
    @Override
    public boolean isHiddenForPrevious(){
        // Reuses the rows from the last search instead of searching again.
        return m_model.isEmpty();
    }
    
    private void updateView(){
        if(m_model.hasSelectedInstallations()){
            m_rbUpdate.setSelected(true);
        }else{
            m_rbInstall.setSelected(true);
        }
    }
    
    private void resizeTableColumns(){
        autoResizeColWidth(m_tbl, UpdateTableModel.COL_CHECKBOX);
        autoResizeColWidth(m_tbl, UpdateTableModel.COL_SERVER);
        fillColumn(m_tbl, UpdateTableModel.COL_DIR);
    }
    private JPanel m_panel;
    private JLabel m_instruction;
    private JRadioButton m_rbUpdate;
    private JScrollPane m_scr;
    private JTable m_tbl;
    private JRadioButton m_rbInstall;
    /**
     * The model exists before createComponent runs, so initValues can fill it even if no widgets
     * were built.
     */
    private final UpdateTableModel m_model = new UpdateTableModel();
    
    /**
     * Row i shows entry i of the last setData list: a checkbox bound to its update flag, its path,
     * and a localized yes or no for a server installation. Only the checkbox can be edited.
     */
    private final class UpdateTableModel extends AbstractTableModel{
        /**
         * Stays null until setData runs, and every accessor treats null as zero rows. The checkbox
         * states live on the ExistingInstallation objects themselves.
         */
        private transient List<ExistingInstallation> m_rows = null;
        public static final int COL_CHECKBOX = 0;
        public static final int COL_DIR = 1;
        public static final int COL_SERVER = 2;
        
        public UpdateTableModel(){
        }
        
        /**
         * Only rows whose flag differs are changed, and each change fires one cell update, so a
         * table that already matches fires no events.
         */
        public void selectAllInstallation(boolean b){
            if(m_rows != null){
                for(int r = 0; r < m_rows.size(); r++){
                    ExistingInstallation row = m_rows.get(r);
                    if(row.isSelectedForUpdate() != b){
                        row.setSelectedForUpdate(b);
                        fireTableCellUpdated(r, COL_CHECKBOX);
                    }
                }
            }
        }
        
        public boolean hasSelectedInstallations(){
            if(m_rows == null){
                return false;
            }
            for (ExistingInstallation row1 : m_rows) {
                if (row1.isSelectedForUpdate()) {
                    return true;
                }
            }
            return false;
        }
        
        public boolean isEmpty(){
            return m_rows == null || m_rows.isEmpty();
        }
        
        public void setData(List<ExistingInstallation> existingInstallations){
            m_rows = existingInstallations;
            // This also reaches the listener added in createComponent, so loading new data
            // re-syncs the radios.
            fireTableDataChanged();
        }
        
        @Override
        public int getRowCount(){
            if(m_rows != null){
                return m_rows.size();
            }
            return 0;
        }
        
        @Override
        public int getColumnCount(){
            return 3;
        }
        
        @Override
        public String getColumnName(int column){
            switch (column) {
                case COL_CHECKBOX:
                    return getI18nString("app_upgrade_or_install_chekbox");
                case COL_DIR:
                    return getI18nString("app_upgrade_or_install_path");
                case COL_SERVER:
                    return getI18nString("app_upgrade_or_install_server");
                default:
                    return super.getColumnName(column);
            }
        }
        
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex){
            return columnIndex == COL_CHECKBOX;
        }
        
        @Override
        public Class<?> getColumnClass(int columnIndex){
            switch (columnIndex) {
                case COL_CHECKBOX:
                    // Declaring Boolean makes JTable render and edit this column as a checkbox.
                    return Boolean.class;
                case COL_DIR:
                    return String.class;
                case COL_SERVER:
                    return String.class;
                default:
                    return super.getColumnClass(columnIndex);
            }
        }
        
        public ExistingInstallation getRow(int rowIndex){
            if(m_rows != null){
                return m_rows.get(rowIndex);
            }
            return null;
        }
        
        @Override
        public Object getValueAt(int rowIndex, int columnIndex){
            ExistingInstallation row = getRow(rowIndex);
            if(row == null){
                return null;
            }
            switch (columnIndex) {
                case COL_CHECKBOX:
                    return row.isSelectedForUpdate();
                case COL_DIR:
                    return row.getInstallationPath();
                case COL_SERVER:
                    return row.isServerInstallation() ? getI18nString("yes") : getI18nString("no");
                default:
                    return null;
            }
        }
        
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex){
            // Only Boolean values in the checkbox column are applied; anything else is ignored.
            // The fired update reaches updateView, so unchecking the last checked row switches the
            // radio to Install.
            if(columnIndex != COL_CHECKBOX){
                return;
            }
            if(!(aValue instanceof Boolean)){
                return;
            }
            ExistingInstallation row = getRow(rowIndex);
            if(row != null){
                row.setSelectedForUpdate((Boolean) aValue);
                fireTableCellUpdated(rowIndex, columnIndex);
            }
        }
    }
}
