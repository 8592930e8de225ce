/*
 * Shows an installer wizard screen that lists the modules to fetch in a table and downloads them
 * on a background thread into a fresh temporary directory. Each time the screen is entered, the
 * module list is first built and stored in the installer context. It comes either from the
 * selected components or from the mandatory module names resolved against the update manifest, and
 * then one StatusRow per module fills the StatusTableModel. Pressing Next disables the buttons and
 * starts a DownloadThread, which streams each row's URL to disk, updates row status and the
 * progress bar through the Swing event thread, and retries failed rows. When every row is
 * completed it records the resulting paths, writes helper files and advances the wizard itself;
 * cancel or another Next interrupts the thread and deletes the directory.
 */
package com.beltavia.i4j.drtax;

import com.install4j.runtime.util.DirectoryUtil;
import com.install4j.api.Util;
import com.install4j.api.context.ControlButtonType;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.context.WizardContext;
import com.install4j.api.screens.Console;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;
import com.beltavia.i4j.utils.DbSkinTools;
import com.beltavia.names.ModuleNamesMap;
import com.beltavia.tm.config.ApplicationTypes;
import com.beltavia.tm.config.InstallationComponent;
import com.beltavia.tm.config.PropertiesEncoder;
import com.beltavia.updater.ManifestLoader;
import com.beltavia.updater.Module2;
import com.beltavia.updater.Product2;
import com.beltavia.updater.UpdateManifest;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public class DownloadComponentsScreen extends RiagInstallerScreen {
    /**
     * The table model, table, overall label and progress bar are created in initComponents, which
     * createComponent calls; code touching them relies on that having run first.
     */
    private StatusTableModel m_model;
    private JTable m_tbl;
    private JLabel m_overall;
    private JProgressBar m_progress;
    
    /**
     * Modules to download, rebuilt by buildComponentsList on every activation and also stored in
     * the installer context; buildStatusTable rejects any entry that is not a Module2.
     */
    ArrayList<Module2> m_componentList = null;
    /**
     * Sum of getModuleSize over all table rows; the denominator for the progress percentage.
     */
    private long m_totalSize = 0;
    /**
     * Bytes counted toward progress; written by the download thread and read on the event thread
     * when the bar is redrawn.
     */
    private long m_currentSize = 0;
    
    /**
     * The running download, if any; replaced on each Next and set to null by stopDownloadThread.
     */
    private DownloadThread m_dwnl = null;
    /**
     * Temporary directory created by next(); deleted and cleared by stopDownloadThread.
     */
    private File m_downloadDir = null;
    /**
     * When true, safeMoveNext only publishes the download directory instead of locating a
     * sub-installer and writing the helper files.
     */
    private boolean m_noSubInstaller = false;
    /**
     * When true, buildComponentsList takes the selected components even outside advanced selection
     * mode.
     */
    private boolean m_modulesAlreadySelected = false;
    
    public boolean isNoSubInstaller() {
        return m_noSubInstaller;
    }
    public void setNoSubInstaller(boolean noSubInstaller) {
        this.m_noSubInstaller = noSubInstaller;
    }
    public boolean isModulesAlreadySelected() {
        return m_modulesAlreadySelected;
    }
    public void setModulesAlreadySelected(boolean value) {
        this.m_modulesAlreadySelected = value;
    }

    @Override
    public String getTitle() {
        return getI18nString("download_components_title");
    }
    
    @Override
    public String getSubTitle() {
        return getI18nString("download_components_subtitle");
    }

    /**
     * Per-row download state; each constant names a classpath image shown in the status column,
     * and WAITING has none, so its cell stays empty.
     */
    private static enum Status {
        WAITING(null),
        DOWNLOADING("downloading_16x16.png"),
        COMPLETED("check_16x16.png"),
        ERROR("error_16x16.png");

        private final String iconName;

        Status(String name) {
            this.iconName = name;
        }

        /**
         * Reads the image again on every call, since nothing caches it; returns null when there is
         * no name, the resource is missing or reading fails.
         */
        public ImageIcon getIcon() {
            if (this.iconName != null) {
                return getImageIcon(iconName);
            } else {
                return null;
            }
        }

        private ImageIcon getImageIcon(String name) {
            final String path = "/resources/images/" + name;
            // The absolute path makes Class.getResource look from the classpath root, so the
            // enum's own package does not matter.
            URL imageUrl = getClass().getResource(path);
            try {
                if (imageUrl == null) {
                    return null;
                }
                BufferedImage img = ImageIO.read(imageUrl);
                return new ImageIcon(img);
            } catch (IOException e) {
                Util.logInfo(this, "Error loading image [" + path + "] - " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * One table row: the module, its display name looked up through ModuleNamesMap and its
     * advertised size, plus the mutable status, download URL and version filled in by
     * buildStatusTable and the download thread.
     */
    private final class StatusRow {
        public final String componentName;
        public final long componentSize;
        public final Object component;
        private Status componentStatus;
        private String url;
        private String version;

        public Status getComponentStatus() {
            return componentStatus;
        }

        public void setComponentStatus(Status componentStatus) {
            this.componentStatus = componentStatus;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
        
        public String getVersion() {
            return version;
        }
        
        public void setVersion(String version) {
            this.version = version;
        }

        public StatusRow(Module2 mod, String name, long size) {
            component = mod;
            componentName = ModuleNamesMap.getModuleName(name);
            componentSize = size;
            componentStatus = Status.WAITING;
            url = null;
            version = null;
        }
    }

    /**
     * Worker that downloads every unfinished row, repeating the pass a few times, then either
     * advances the wizard or re-enables the buttons. It is a daemon so it does not keep the JVM
     * alive when the installer exits.
     */
    private final class DownloadThread extends Thread {
        private final File m_dir;
        private static final int BUFSIZE = 4096;
        
        public DownloadThread(File downloadDir) {
            this.setDaemon(true);
            this.m_dir = downloadDir;
        }
        
        /**
         * Swing models and components may only be touched on the event dispatch thread, so calls
         * from the worker are queued with invokeLater; updateProgressBar and moveNext follow the
         * same pattern.
         */
        private void updateRow(final int rowIndex) {
            if (SwingUtilities.isEventDispatchThread()) {
                safeupdateRow(rowIndex);
            } else {
                SwingUtilities.invokeLater(() -> safeupdateRow(rowIndex));
            }
        }
        
        /**
         * Besides repainting the row, selects it and passes it to scrollToVisible so the row being
         * worked on is highlighted.
         */
        private void safeupdateRow(final int rowIndex) {
            m_model.updateRow(rowIndex);
            m_tbl.getSelectionModel().clearSelection();
            m_tbl.setRowSelectionInterval(rowIndex, rowIndex);
            scrollToVisible(m_tbl, rowIndex);
        }
        
        private void updateProgressBar() {
            if (SwingUtilities.isEventDispatchThread()) {
                safeUpdateProgressBar();
            } else {
                SwingUtilities.invokeLater(this::safeUpdateProgressBar);
            }
        }
        
        /**
         * Percentage of counted bytes over the total, e.g. 3,000,000 of 12,000,000 gives 25.0 and
         * the bar shows 25. With a zero total nothing changes and the bar stays hidden; the label
         * and bar appear on the first update.
         */
        private void safeUpdateProgressBar() {
            if (m_totalSize > 0) {
                float pp = (float)m_currentSize / (float)m_totalSize * 100f;
                int pcnt = Math.round(pp);
                m_progress.setValue(pcnt);
                if (!m_progress.isVisible()) {
                    m_overall.setVisible(true);
                    m_progress.setVisible(true);
                }
            }
        }
        
        /**
         * safeMoveNext shows dialogs, sets buttons and calls goForward, so it has to run on the
         * event thread.
         */
        private void moveNext() {
            if (SwingUtilities.isEventDispatchThread()) {
                safeMoveNext();
            } else {
                SwingUtilities.invokeLater(this::safeMoveNext);
            }
        }
        
        /**
         * Runs after all rows completed. Without a sub-installer it only records the download
         * directory; otherwise it clears that setting, requires the first Product2 row's file to
         * exist, stores its path and directory (skipped when isCDInstalltion holds), writes a
         * marker file and configuration.properties, then advances one screen.
         */
        private void safeMoveNext() {
            if (isNoSubInstaller()) {
                Constants.setDownloadDirectory(getInstallerContext(), m_downloadDir);
            } else {
                Constants.setDownloadDirectory(getInstallerContext(), null);
                File subinstaller = null;
                for (int i = 0; i < m_model.getRowCount(); i++) {
                    StatusRow row = m_model.getRow(i);
                    if (row.component instanceof Product2) {
                        subinstaller = getDownloadFileName(m_downloadDir, row.getUrl());
                        break;
                    }
                }
                // Both a missing Product2 row and a missing file end here: the user is told, the
                // buttons come back and the wizard stays on this screen.
                if (subinstaller == null) {
                    Util.showErrorMessage(getI18nString("download_components_no_installer"));
                    enableButtons(true);
                    return;
                }
                if (!subinstaller.exists()) {
                    Util.showErrorMessage(getI18nString("download_components_no_installer"));
                    enableButtons(true);
                    return;
                }
                if (!Constants.isCDInstalltion(getInstallerContext())) {
                    try {
                        // The canonical path is preferred; if resolving it fails, the absolute
                        // path is stored so the setting is still filled.
                        Constants.setSubinstaller(getInstallerContext(), subinstaller.getCanonicalPath());
                    } catch (IOException e) {
                        Util.logError(e, "Error getting canonical path from the file " + subinstaller.getAbsolutePath());
                        Constants.setSubinstaller(getInstallerContext(), subinstaller.getAbsolutePath());
                    }
                    try {
                        Constants.setSubinstallerDir(getInstallerContext(), m_downloadDir.getCanonicalPath());
                    } catch (IOException e) {
                        Util.logError(e, "Error getting canonical path from the directory " + m_downloadDir.getAbsolutePath());
                        Constants.setSubinstallerDir(getInstallerContext(), m_downloadDir.getAbsolutePath());
                    }
                }
                
                // Create the safe to delete file
                {
                    // The marker file's name comes from the localized strings, so it differs by
                    // language. A failure to create it, including when it already exists, is only
                    // logged.
                    String fileName = getI18nString("download_components_safe_to_delete");
                    File safeToDelete = new File(m_downloadDir, fileName);
                    try {
                        Files.createFile(safeToDelete.toPath());
                    } catch (IOException e) {
                        Util.logError(this, "Failed to create file " + safeToDelete.getAbsolutePath());
                    }
                }
                
                {
                    // Store the language and proxy settings in configuration.properties
                    // in the download directory.
                    Properties prop = new Properties();
                    prop.setProperty("sys.languageId", (String)getInstallerContext().getVariable("sys.languageId"));
                    String tmp = Constants.getProxyHost(getInstallerContext());
                    // Properties.setProperty rejects null values, so absent proxy settings are
                    // stored as empty strings.
                    if (tmp == null) {
                        tmp = "";
                    }
                    prop.setProperty("ProxyHost", tmp);
                    tmp = Integer.toString(Constants.getProxyPort(getInstallerContext()));
                    prop.setProperty("ProxyPort", tmp);
                    tmp = Constants.getProxyUser(getInstallerContext());
                    if (tmp == null) {
                        tmp = "";
                    }
                    prop.setProperty("ProxyUser", tmp);
                    tmp = Constants.getProxyPassword(getInstallerContext());
                    if (tmp == null) {
                        tmp = "";
                    }
                    // The password is passed through PropertiesEncoder before it is written rather
                    // than stored as entered.
                    tmp = PropertiesEncoder.encode(tmp);
                    prop.setProperty("ProxyPassword", tmp);
                    File propFile = new File(m_downloadDir, "configuration.properties");
                    // try-with-resources closes the stream; any failure is only logged and the
                    // wizard still advances.
                    try (FileOutputStream fos = new FileOutputStream(propFile)) {
                        prop.store(fos, "Installer parameters, do not modify");
                    } catch (Exception e) {
                        Util.logError(this, "Failed to save configuration.properties file: " + e);
                    }
                }
            }
            // next() returned false to keep the wizard on this screen while downloading, so
            // advancing is done explicitly once the work is finished.
            getInstallerContext().goForward(1, true, true);
        }
        
        /**
         * Takes the text after the last slash as the file name, e.g. "a/b/c.jar" gives c.jar
         * inside dir; a URL without a slash is used whole because lastIndexOf returns -1.
         */
        private File getDownloadFileName(File dir, String url) {
            int startPos = url.lastIndexOf('/');
            final String fname = url.substring(startPos + 1);
            return new File(dir, fname);
        }
        
        /**
         * Each pass resets the counter, re-adds the sizes of rows already completed and downloads
         * the rest. A failed pass is repeated after a one-second pause; because retryCount is
         * checked after incrementing, there are four passes in all before giving up.
         */
        public void run() {
            int retryCount = 0;
            updateProgressBar();
            try {
                while (true) {
                    m_currentSize = 0;
                    // A canceled download stops here, so nothing is written or advanced afterwards.
                    for (int i = 0; i < m_model.getRowCount() && !isInterrupted(); i++) {
                        StatusRow row = m_model.getRow(i);
                        // Completed rows are skipped on later passes, so only failed files are
                        // fetched again.
                        if (row.getComponentStatus() != Status.COMPLETED) {
                            if (row.component instanceof Product2) {
                                downloadProduct(row, i);
                            } else if (row.component instanceof Module2) {
                                downloadModule(row, i);
                            } else {
                                Util.logError(row.component, "Unsupported component type");
                                row.setComponentStatus(Status.ERROR);
                            }
                            updateRow(i);
                        } else {
                            m_currentSize += row.componentSize;
                        }
                    }
                    if (isInterrupted()) {
                        return;
                    }
                    // Success hands control to moveNext, which advances the wizard; the buttons
                    // stay disabled on this path.
                    if (isAllComponentsDownloaded()) {
                        moveNext();
                        return;
                    } else {
                        if (++retryCount > 3) {
                            // The rows show what failed; the user may go back or try again.
                            enableButtons(true);
                            return;
                        }
                        sleep(1000);
                    }
                }
            } catch (final Throwable e) {
                // Any exception, including an interrupt during sleep, ends the thread here with
                // the error logged and the buttons enabled again.
                Util.logError(DownloadComponentsScreen.this, e.getMessage());
                enableButtons(true);
            }
        }
        
        /**
         * True only when every row is COMPLETED; an empty table counts as complete.
         */
        private boolean isAllComponentsDownloaded() {
            for (int i = 0; i < m_model.getRowCount(); i++) {
                StatusRow row = m_model.getRow(i);
                if (row.getComponentStatus() != Status.COMPLETED) {
                    return false;
                }
            }
            return true;
        }
        
        /**
         * A product file goes straight into the download directory, where safeMoveNext later looks
         * for it; modules go into the modules subdirectory instead.
         */
        private void downloadProduct(StatusRow row, int rowIndex) {
            final File downloadTo = getDownloadFileName(m_dir, row.getUrl());

            row.setComponentStatus(Status.DOWNLOADING);
            // The row is shown as DOWNLOADING before the transfer starts, so the table reflects
            // the work in progress.
            updateRow(rowIndex);
            
            if (downloadFile(row.getUrl(), downloadTo, row.componentSize)) {
                row.setComponentStatus(Status.COMPLETED);
            } else {
                row.setComponentStatus(Status.ERROR);
            }
        }
        
        private void downloadModule(StatusRow row, int rowIndex) {
            // Creates the modules subdirectory on first use; later modules reuse it.
            File subdir = new File(m_dir, "modules");
            if (!subdir.exists()) {
                subdir.mkdirs();
            }
            final File downloadTo = getDownloadFileName(subdir, row.getUrl());
            
            row.setComponentStatus(Status.DOWNLOADING);
            updateRow(rowIndex);

            if (downloadFile(row.getUrl(), downloadTo, row.componentSize)) {
                row.setComponentStatus(Status.COMPLETED);
            } else {
                row.setComponentStatus(Status.ERROR);
            }
        }
        
        /**
         * Streams the URL to the file in 4096-byte chunks, adding each chunk to the counter.
         * Returns true only if the stream ended without an interrupt and without an exception; an
         * existing file is overwritten, so a retry starts from the beginning.
         */
        private boolean downloadFile(String strUrl, File downloadTo, long size) {
            boolean retval = false;
            long savedProgress = m_currentSize;
            try (InputStream is = getUrlInputStream(new URL(strUrl));
                 FileOutputStream os = new FileOutputStream(downloadTo)) {
                byte[] buffer = new byte[BUFSIZE];
                int len;
                while (!isInterrupted() && (len = is.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                    m_currentSize += len;
                    updateProgressBar();
                }
                retval = !isInterrupted();
            } catch (final Throwable e) {
                Util.logError(DownloadComponentsScreen.this, e.getMessage());
            }
            // For example, with 1000 bytes counted before, a 5000-byte file that fails after 300
            // bytes leaves the counter at 6000, as if the file had finished, so the other files
            // stay in proportion.
            if (!retval) {
                // On error we should set progress bar to the value before downloading this file
                // and then add the size of the file on the server - so we do not screw
                // the progress bar
                m_currentSize = savedProgress + size;
                updateProgressBar();
            }
            return retval;
        }
        
        /**
         * Opens the connection through the proxy from getProxy and accepts only status 200; any
         * other code becomes an IOException carrying the code and the server's message.
         */
        private InputStream getUrlInputStream(URL url) throws IOException {
            Proxy proxy = getProxy();
            if (url.getProtocol().equals("https")) {
                try {
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(proxy);
                    int status = connection.getResponseCode();
                    if (status == HttpsURLConnection.HTTP_OK) {
                        return new BufferedInputStream(connection.getInputStream());
                    } else {
                        throw new IOException("Error " + status + " - " + connection.getResponseMessage());
                    }
                } catch(IOException e) {
                    // Just re-throw the exception, thus saving previous error message
                    throw e; 
                } catch(Throwable e) {
                    // Non-IO failures are wrapped so callers only have to handle IOException.
                    throw new IOException(e.toString());
                }
            } else {
                // Non-https URLs go through the plain HttpURLConnection path with the same status
                // check.
                HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    return new BufferedInputStream(connection.getInputStream());
                } else {
                    throw new IOException("Error " + status + " - " + connection.getResponseMessage());
                }
            }
        }
    }
    
    /**
     * Table model over the StatusRow list with four columns: name, version, size and status icon.
     * Rows are only appended or cleared all at once, and each change fires the matching table
     * event.
     */
    private final class StatusTableModel extends AbstractTableModel {
        private transient ArrayList<StatusRow> rows;
        
        public StatusTableModel() {
            super();
            rows = new ArrayList<>();
        }
        public void clearTable() {
            if (!rows.isEmpty()) {
                // The deleted range is computed before clearing, since the event needs the old
                // last index.
                int lastRow = rows.size() - 1;
                rows.clear();
                fireTableRowsDeleted(0, lastRow);
            }
        }
        public void addRow(StatusRow row) {
            rows.add(row);
            fireTableRowsInserted(rows.size()-1, rows.size()-1);
        }
        @Override
        public int getColumnCount() {
            return 4;
        }
        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0: return getI18nString("download_components_colName");
                case 1: return getI18nString("download_components_colVersion");
                case 2: return getI18nString("download_components_colSize");
                case 3: return getI18nString("download_components_colStatus");
                default: return super.getColumnName(column);
            }
        }
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
                case 0:
                case 1:
                case 2:
                    return String.class;
                case 3: return ImageIcon.class;
                default:
                    return super.getColumnClass(columnIndex);
            }
        }
        @Override
        public int getRowCount() {
            return rows.size();
        }
        
        public StatusRow getRow(int rowIndex) {
            return rows.get(rowIndex);
        }
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            StatusRow row = rows.get(rowIndex);
            switch (columnIndex) {
                case 0: return row.componentName;
                case 1: return row.getVersion();
                // The size in bytes divided by 1024.0 is handed to the localized format, e.g. 2048
                // bytes passes 2.0.
                case 2: return getI18nString("download_components_size", row.componentSize/1024.0);
                // WAITING gives a null icon, shown as an empty cell.
                case 3: return row.getComponentStatus().getIcon();
                default: return null;
            }
        }
        public void updateRow(int rowIndex) {
            fireTableRowsUpdated(rowIndex, rowIndex);
        }
    }

    /**
     * Right-aligns the size column so the numbers line up.
     */
    private final class RightAlignCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component cmp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (cmp instanceof JLabel) {
                ((JLabel)cmp).setHorizontalAlignment(SwingConstants.TRAILING);
            }
            return cmp;
        }
    }

    /**
     * The overall label and progress bar start hidden and are shown by the first progress update.
     * Column widths are preferences only, which AUTO_RESIZE_ALL_COLUMNS scales to the table's
     * width.
     */
    private void initComponents() {
        m_overall = new JLabel(getI18nString("download_components_overall"));
        m_progress = new JProgressBar();
        m_overall.setVisible(false);
        m_progress.setVisible(false);

        m_model = new StatusTableModel();
        m_tbl = new JTable(m_model);
        m_tbl.getTableHeader().setReorderingAllowed(false);
        m_tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_tbl.setColumnSelectionAllowed(false);
        m_tbl.setRowSelectionAllowed(true);
        m_tbl.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        m_tbl.setOpaque(false);
        m_tbl.getColumnModel().getColumn(2).setCellRenderer(new RightAlignCellRenderer());
        m_tbl.setShowVerticalLines(false);
        TableColumnModel colModel = m_tbl.getColumnModel();
        colModel.getColumn(0).setPreferredWidth(200);
        colModel.getColumn(1).setPreferredWidth(40);
        colModel.getColumn(2).setPreferredWidth(50);
        colModel.getColumn(3).setPreferredWidth(20);
    }

    /**
     * Lays out one growing column: the scrolled table takes the spare height, then an 8dlu gap,
     * the overall label, a 4dlu gap and the progress bar.
     */
    @Override
    public JComponent createComponent() {
        initComponents();
        FormLayout layout = new FormLayout(
                "fill:1dlu:grow",  // columns
                "fill:1dlu:grow, 8dlu, pref, 4dlu, pref"); // rows
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setBorder(Borders.DLU4_BORDER);
        builder.setOpaque(false);
        CellConstraints cc = new CellConstraints();
        JScrollPane scr = new JScrollPane(m_tbl);
        scr.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scr.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        builder.add(scr, cc.xy(1, 1));
        builder.add(m_overall, cc.xy(1, 3));
        builder.add(m_progress, cc.xy(1, 5));
        return builder.getPanel();
    }

    /**
     * Returning true tells install4j to skip this screen when the user goes back.
     */
    @Override
    public boolean isHiddenForPrevious() {
        return true;
    }
    
    /**
     * Console and unattended modes only build and store the module list; no table is filled and no
     * download starts here. A failure is logged and returns false.
     */
    @Override
    public boolean handleConsole(Console console) throws UserCanceledException {
        try {
            buildComponentsList();
        } catch (Exception e) {
            Util.logError(this, e.getMessage());
            return false;
        }
        return super.handleConsole(console);
    }
    
    @Override
    public boolean handleUnattended() {
        try {
            buildComponentsList();
        } catch (Exception e) {
            Util.logError(this, e.getMessage());
            return false;
        }
        return super.handleUnattended();
    }
    
    /**
     * Rebuilds the list each time the screen is shown. When isCDInstalltion holds the wizard moves
     * on at once; otherwise the table is refilled. Any failure is shown to the user and marks the
     * installer context as having an error.
     */
    @Override
    public void willActivate() {
        super.willActivate();
        try {
            buildComponentsList();
            if (Constants.isCDInstalltion(getInstallerContext())) {
                getInstallerContext().goForward(1, true, true);
            } else {
                buildStatusTable();
            }
        } catch (Exception e) {
            Util.logError(this, e.getMessage());
            Util.showErrorMessage(e.getMessage());
            getInstallerContext().setErrorOccurred(true);
        }
    }
    
    /**
     * Two sources: the selected components when advanced selection mode, isModulesAlreadySelected
     * or isCDInstalltion holds, otherwise the comma-separated mandatory module names looked up in
     * the update manifest. Duplicates are dropped with contains, and the result replaces the
     * stored component list.
     */
    private void buildComponentsList() throws Exception {
        if (Constants.isAdvancedSelectionMode(getInstallerContext()) || isModulesAlreadySelected()
                || Constants.isCDInstalltion(getInstallerContext())) {
            // Only the selected modules are examined.
            ApplicationTypes types = ApplicationTypes.getInstance(getInstallerContext());
            List<InstallationComponent> components = types.getSelectedComponents();
            m_componentList = new ArrayList<>();
            for (InstallationComponent cmp : components) {
                // Only components that are modules are kept, each at most once.
                if (cmp.isModule() && !m_componentList.contains(cmp.getModule())) {
                    m_componentList.add(cmp.getModule());
                }
            }
        } else {
            // Basic -> need to take care about mandatory components
            m_componentList = new ArrayList<>();
            UpdateManifest mft = Constants.getManifest(getInstallerContext());
            
            String mandatoryModulesList = Constants.getMandatoryModulesList(getInstallerContext());
            String[] modules = mandatoryModulesList.split(",");
            for (String moduleName : modules) {
                Module2[] mdlList = mft.getModuleByName(moduleName);
                Module2 mdl = selectProperModule(mdlList);
                // A mandatory name with no match in the manifest aborts the whole list build.
                if (mdl == null) {
                    throw new Exception("mandatory Module " + moduleName + " is not avaliable on the Update server");                        
                }
                if (!m_componentList.contains(mdl)) {
                    // A module that DbSkinTools.isDbSkinModule accepts is added only if
                    // isDbSkinSelected also holds; other modules are added directly.
                    if (DbSkinTools.isDbSkinModule(mdl)) {
                        if (DbSkinTools.isDbSkinSelected(getInstallerContext(), mdl)) {
                            m_componentList.add(mdl);                                    
                        }
                    } else {
                        m_componentList.add(mdl);
                    }
                }
            }                
        }
        Constants.setComponentList(getInstallerContext(), m_componentList);
    }

    /**
     * With several candidates the one with the highest getYear wins; ties keep the earlier entry,
     * e.g. values 1, 3, 3 return the first module with 3. An empty array gives null.
     */
    private Module2 selectProperModule(Module2[] mdlList) {
        if (mdlList.length > 0) {
            if (mdlList.length > 1) {
                Module2 retval = mdlList[0];
                for (int i = 1; i < mdlList.length; i++) {
                    if (retval.getYear() < mdlList[i].getYear()) {
                        retval = mdlList[i];
                    }
                }
                return retval;
            } else {
                return mdlList[0];
            }
        } else {
            return null;
        }
    }
        
    /**
     * Rebuilds the rows from m_componentList, prefixing each module URL with the mirror server URL
     * from ManifestLoader, summing sizes into m_totalSize and resetting the progress widgets.
     */
    private void buildStatusTable() throws IOException {
        m_totalSize = 0;
        ManifestLoader mldr = new ManifestLoader(getInstallerContext(), true);
        String baseUrl = mldr.getMirrorServerUrl();
        
        m_model.clearTable();
        for(Object cmp : m_componentList) {
            if (cmp instanceof Module2) {
                Module2 mdl = (Module2)cmp;
                StatusRow row = new StatusRow(mdl, mdl.getModuleFullName(), mdl.getModuleSize());
                row.setUrl(baseUrl + mdl.getUrl());
                row.setVersion(mdl.getVersion());
                m_totalSize += mdl.getModuleSize();
                m_model.addRow(row);
            } else {
                // A non-module entry aborts the build partway, leaving only the rows added so far.
                throw new IOException("Unexpected class in the components list: " + cmp);
            }
        }
        m_overall.setVisible(false);
        m_progress.setVisible(false);
        m_progress.setValue(0);
    }
    
    /**
     * When isCDInstalltion holds, Next proceeds normally. Otherwise it disables Previous and Next,
     * discards any earlier download and its directory, creates a new temporary directory and
     * starts the worker, returning false so the wizard waits until the worker advances it.
     */
    @Override
    public boolean next() {
        if (Constants.isCDInstalltion(getInstallerContext())) {
            return true;
        } else {
            enableButtons(false);
            // Runs before the new directory is created so a repeated Next does not leave the
            // previous directory or thread behind.
            stopDownloadThread(true);

            try {
                Path tmpPath = Files.createTempDirectory("DrTaxInstaller");
                m_downloadDir = tmpPath.toFile();
            } catch (IOException e) {
                Util.showErrorMessage(e.getMessage());
                Util.logError(this, e.getMessage());
                enableButtons(true);
                return false;
            }

            m_dwnl = new DownloadThread(m_downloadDir);
            m_dwnl.start();
            return false;
        }
    }

    /**
     * Re-posts itself to the event thread when called from elsewhere, so the worker can call it
     * directly.
     */
    private void enableButtons(final boolean enable) {
        if (SwingUtilities.isEventDispatchThread()) {
            WizardContext wc = getInstallerContext().getWizardContext();
            wc.setControlButtonEnabled(ControlButtonType.PREVIOUS, enable);
            wc.setControlButtonEnabled(ControlButtonType.NEXT, enable);
        } else {
            SwingUtilities.invokeLater(() -> enableButtons(enable));
        }
    }
    
    @Override
    public boolean cancel() {
        // Stops the download and cleans up only if the superclass accepts the cancel.
        if (super.cancel()) {
            stopDownloadThread(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Interrupts the thread without waiting for it; the thread checks isInterrupted between chunks
     * and between rows. The directory is deleted and forgotten only when asked.
     */
    private void stopDownloadThread(boolean deleteDownloadDir) {
        if (m_dwnl != null) {
            if (m_dwnl.isAlive()) {
                m_dwnl.interrupt();
            }
            m_dwnl = null;
        }
        if (deleteDownloadDir && m_downloadDir != null) {
            DirectoryUtil.deleteDirectory(m_downloadDir);
            m_downloadDir = null;
        }
    }
}
