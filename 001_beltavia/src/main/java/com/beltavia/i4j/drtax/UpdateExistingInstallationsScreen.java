/*
 * Shows a wizard screen listing every configuration of the installations marked for update. On
 * Next, it runs a background thread that gets the standalone module zip and updates each
 * configuration in turn. On a CD install the zip is read from the media directory's Data/modules
 * folder; otherwise it is downloaded into a temp directory. The worker reports each row's status
 * through the table model and download progress through the progress bar, and every UI change is
 * moved onto the Swing event thread with invokeLater. When the worker ends, updateFinished deletes
 * the temp directory and then either shows the error and re-enables the buttons, or turns Next
 * into Finish; a second Next may start the single client configuration and then closes the
 * installer.
 */
package com.beltavia.i4j.drtax;

import com.install4j.runtime.util.DirectoryUtil;
import com.install4j.api.Util;
import com.install4j.api.context.ControlButtonType;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.WizardContext;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;
import com.beltavia.i4j.tm.ConfigurationInfo;
import com.beltavia.i4j.tm.InstallationUpdater;
import com.beltavia.tm.config.ExistingConfiguration;
import com.beltavia.tm.config.ExistingInstallation;
import com.beltavia.tm.config.UpdateStatus;
import com.beltavia.updater.CDManifestLoader;
import com.beltavia.updater.ManifestLoader;
import com.beltavia.updater.Module2;
import com.beltavia.updater.TmManifestLoader;
import com.beltavia.updater.UpdateManifest;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class UpdateExistingInstallationsScreen extends RiagInstallerScreen {
	/**
	 * Chunk size, in bytes, for each read while copying the module download to disk.
	 */
	private static final int BUFSIZE = 4096; 

	/**
	 * Holds one row per configuration id of each installation selected for update; initTable
	 * rebuilds the rows and the worker thread changes only their status in place.
	 */
	public final class StatusTableModel extends AbstractTableModel {
		private final transient ArrayList<ExistingConfiguration> m_rows;
		
		StatusTableModel(InstallerContext context) {
			m_rows = new ArrayList<ExistingConfiguration>();
			initTable(context);
		}
		/**
		 * Clears and refills the rows from the installations stored in the installer context; an
		 * installation with configuration ids 1 and 3 adds two rows. A null or empty list leaves
		 * the table empty and returns without firing a change event.
		 */
		public void initTable(InstallerContext context) {
			m_rows.clear();
			List<ExistingInstallation> list = Constants.getExistingInstallations(context);
			if(list==null || list.isEmpty())
				return;
			for(final ExistingInstallation inst : list) {
				if(inst.isSelectedForUpdate()) {
					for(Integer entry : inst.getConfigurations().keySet()) {
						m_rows.add(new ExistingConfiguration(inst, entry.intValue()));
					}
				}
				
			}
			this.fireTableDataChanged();
		}
		@Override
		public int getColumnCount() {
			// Columns are path, configuration id, server flag and status icon; getColumnName,
			// getColumnClass and getValueAt must agree on this index order.
			return 4;
		}
		@Override
		public String getColumnName(int column) {
			switch(column) {
			case 0:
				return getI18nString("update_existing_colPath");
			case 1:
				return getI18nString("update_existing_colConfig");
			case 2:
				return getI18nString("update_existing_colServer");
			case 3:
				return getI18nString("update_existing_colStatus");
			default:
				return super.getColumnName(column);
			}
		}
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch(columnIndex) {
			case 0:
				return String.class;
			case 1:
				return Integer.class;
			case 2:
				return String.class;
			case 3:
				// The status column is declared as ImageIcon, and its values come from
				// UpdateStatus.getIcon.
				return ImageIcon.class;
			default:
				return super.getColumnClass(columnIndex);
			}
		}
		@Override
		public int getRowCount() {
			return m_rows.size();
		}
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// A row index outside the current list is answered with null instead of an exception.
			try {
				ExistingConfiguration inst = m_rows.get(rowIndex);
				if(inst==null)
					return null;
				switch(columnIndex) {
				case 0:
					return inst.getInstallationPath();
				case 1:
					return inst.getConfigurationId();
				case 2:
					// The server flag is shown as a localized yes/no string, not a boolean.
					return inst.isServerInstallation() ? getI18nString("yes") : getI18nString("no");
				case 3:
					return inst.getUpdateStatus().getIcon();
				}
			}catch(java.lang.IndexOutOfBoundsException e) {
				;
			}
			return null;
		}
		/**
		 * Returns the live row list itself, which the worker iterates and willActivate and next
		 * use for the single-row case.
		 */
		public List<ExistingConfiguration> getList() {
			return m_rows;
		}
		/**
		 * Callable from any thread: off the event thread it re-posts itself with invokeLater, so
		 * the lookup and fireTableRowsUpdated run on the event thread. A row not found in the list
		 * fires nothing.
		 */
		public void rowUpdated(final ExistingConfiguration row) {
			if(SwingUtilities.isEventDispatchThread()) {
				int rowId = findRow(row);
				if(rowId>=0)
					this.fireTableRowsUpdated(rowId, rowId);
			}else {
				SwingUtilities.invokeLater(()->rowUpdated(row));
			}			
		}
		/**
		 * Linear search by equals; returns the index of the first match, or -1 when there is no
		 * match or row is null.
		 */
		private int findRow(ExistingConfiguration row) {
			if(row==null)
				return -1;
			for(int i=0;i<m_rows.size();i++) {
				if(row.equals(m_rows.get(i)))
					return i;				
			}
			return -1;
		}
	}
	/**
	 * Renders the status column left-aligned and shows Icon values as icons; any other value uses
	 * the default text rendering.
	 */
	private final class LeftAlignCellRenderer extends DefaultTableCellRenderer {
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			Component cmp =  super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if(cmp instanceof JLabel) {
				((JLabel)cmp).setHorizontalAlignment(SwingConstants.LEADING);
			}
			return cmp;
		}

		@Override
		protected void setValue(Object value) {
			// An Icon value becomes the label's icon instead of being turned into text by the
			// default setValue.
			if(value instanceof Icon)
				setIcon((Icon)value);
			else
				super.setValue(value);
		}
	}
	/**
	 * Does the whole update off the event thread; the finally block hands the outcome, success or
	 * any Throwable, to updateFinished once.
	 */
	private final class UpdateThread extends Thread {
		private final StatusTableModel m_mdl;
		
		UpdateThread(StatusTableModel model) {
			m_mdl = model;
		}
		public void run() {
			// Stays null on success; any Throwable, including interruption, is captured here and
			// reported by updateFinished.
			Throwable retval = null;
			File downloadDir = null;
			try {
				boolean isCD = Constants.isCDInstalltion(getInstallerContext());
				// Only a non-CD install creates a temp directory, so downloadDir stays null on CD
				// installs and updateFinished has nothing to delete.
				if(!isCD) {
					Path tmpPath = Files.createTempDirectory("DrTaxInstaller");
					downloadDir = tmpPath.toFile();					
				}
				String modName = Constants.getStandaloneModuleName(getInstallerContext());
				String moduleType = Constants.getStandaloneModuleType(getInstallerContext());
				
				Module2 tmModule = null;
				File tmZip = null;
				
				if(!isCD) {
					TmManifestLoader ldr = new TmManifestLoader(getInstallerContext(), modName);
					UpdateManifest updManifest = new UpdateManifest(ldr.downloadManifest());
					Module2[] modList = updManifest.getModuleByNameAndType(modName, moduleType);
					// Exactly one module must match both name and type; zero or several matches
					// abort before any configuration is touched.
					if(modList==null || modList.length!=1)
						throw new Exception("Module '" + modName + "' not found.");
					tmModule = modList[0];
					tmZip = downloadModule(tmModule, downloadDir);
				}else {
					CDManifestLoader ldr = new CDManifestLoader(getInstallerContext());
					UpdateManifest updManifest = new UpdateManifest(ldr.buildManifest());
					Module2[] modList = updManifest.getModuleByNameAndType(modName, moduleType);
					if(modList==null || modList.length!=1)
						throw new Exception("Module '" + modName + "' not found.");
					tmModule = modList[0];
					
					// On CD installs the zip is read in place from the media directory's
					// Data/modules folder, with no download and no progress bar.
					File mediaDir = Constants.getMediaDirectory(getInstallerContext());
					mediaDir = new File(mediaDir, "Data");
					mediaDir = new File(mediaDir, "modules");
					tmZip = new File(mediaDir, tmModule.getModuleZipName());
				}					
				InstallationUpdater upd = new InstallationUpdater(getInstallerContext());
				// Configurations are updated one at a time in row order. Each goes to Prepare,
				// then to Updating and the returned status if updateTaxManager succeeds, or
				// straight to Failed otherwise. A false result continues the loop, but an
				// exception ends it for all remaining rows.
				for(ExistingConfiguration cfg : m_mdl.getList()) {
					updateStatus(cfg, UpdateStatus.Prepare);
					ConfigurationInfo cfgInfo = cfg.getConfigInfo();
					if(upd.updateTaxManager(cfgInfo, tmModule, tmZip, cfg)) {
						updateStatus(cfg, UpdateStatus.Updating);
						UpdateStatus status = upd.updateConfiguration(cfgInfo, cfg);
						updateStatus(cfg, status);
					}else {
						updateStatus(cfg, UpdateStatus.Failed);
					}					
				}
				
			}catch(Throwable e) {
				retval = e;
			}finally {
				updateFinished(retval, downloadDir);
			}
		}
		/**
		 * Sets the status on the shared row object first, then asks the model to repaint that row
		 * on the event thread.
		 */
		private void updateStatus(ExistingConfiguration inst, UpdateStatus status) {
			inst.setUpdateStatus(status);
			m_mdl.rowUpdated(inst);
		}
		/**
		 * Downloads from the mirror server URL plus the module's relative URL into downloadDir,
		 * naming the file after the last path segment. The byte count is checked against the
		 * manifest's module size; any error is logged and rethrown wrapped, and the progress bar
		 * is hidden in every case.
		 */
		private File downloadModule(Module2 tmModule, File downloadDir) throws Exception {
			ManifestLoader mldr = new ManifestLoader(getInstallerContext(), true);
			String downloadUrl = mldr.getMirrorServerUrl() + tmModule.getUrl();
			File downloadTo = getDownloadFileName(downloadDir, downloadUrl);
			try(InputStream is = getUrlInputStream(new java.net.URL(downloadUrl)); java.io.FileOutputStream os = new java.io.FileOutputStream(downloadTo)){
				initProgressBar(tmModule.getModuleSize());
				byte[] buffer = new byte[BUFSIZE];
				int currentSize = 0;
				// The loop ends when read returns -1 at end of stream; with a non-empty buffer,
				// read does not return 0.
				for(int len=0;(len=is.read(buffer))>0;) {
					os.write(buffer, 0, len);
					currentSize += len;
					updateProgressBar(currentSize);
				}
				// Example: a module listed with size 1048576 whose stream ends after 1000000 bytes
				// fails here even though the stream closed normally.
				if(currentSize!=tmModule.getModuleSize()) {
					throw new java.io.IOException("Donwload failed. Expected size=" + tmModule.getModuleSize() + ", downloaded=" + currentSize);
				}
			}catch(Throwable e) {
				Util.logError(UpdateExistingInstallationsScreen.this, e.getMessage());
				throw new Exception(e.getMessage(), e);
			}finally {
				hideProgressBar();
			}
			return downloadTo;
		}
		/**
		 * Like the other progress methods, this runs directly on the event thread or re-posts
		 * itself there; the long size is cast to int for the bar's maximum.
		 */
		private void initProgressBar(long moduleSize) {
			if(SwingUtilities.isEventDispatchThread()) {
				m_progress.setMinimum(0);
				m_progress.setMaximum((int)moduleSize);
				m_progress.setValue(0);
				m_progress.setVisible(true);
			}else {
				SwingUtilities.invokeLater(()->initProgressBar(moduleSize));
			}
		}
		/**
		 * Called after every chunk of up to 4096 bytes, so each call from the worker queues one
		 * event-thread task.
		 */
		private void updateProgressBar(int currentSize) {
			if(SwingUtilities.isEventDispatchThread()) {
				m_progress.setValue(currentSize);
			}else {
				SwingUtilities.invokeLater(()->updateProgressBar(currentSize));
			}					
		}
		private void hideProgressBar() {
			if(SwingUtilities.isEventDispatchThread()) {
				m_progress.setVisible(false);
			}else {
				SwingUtilities.invokeLater(this::hideProgressBar);
			}
		}
		/**
		 * Keeps everything after the last slash, so a URL ending in /modules/tm.zip gives
		 * dir/tm.zip; a URL with no slash uses the whole string.
		 */
		private File getDownloadFileName(File dir, String url) {
			int startPos = url.lastIndexOf('/');
			String fname = url.substring(startPos+1);
			return new File(dir, fname);
		}
		/**
		 * Opens the URL through the proxy from getProxy and returns a buffered stream only for
		 * HTTP 200; any other status becomes an IOException carrying the code and message.
		 */
		private InputStream getUrlInputStream(URL url) throws IOException {
			java.net.Proxy proxy = getProxy();			
			if(url.getProtocol().equals("https")){
			    try {
					javax.net.ssl.HttpsURLConnection connection = (javax.net.ssl.HttpsURLConnection)url.openConnection(proxy);
					int status = connection.getResponseCode();
					if(status==HttpURLConnection.HTTP_OK) {
						return new BufferedInputStream(connection.getInputStream());
					}else {
						throw new IOException("Error " + status + " - " + connection.getResponseMessage());
					}
			    }catch (IOException e) {
			        throw e;
				} catch (Throwable e) {
					throw new IOException(e.toString());
				}				
			}else {
				HttpURLConnection connection = (HttpURLConnection)url.openConnection(proxy);
				int status = connection.getResponseCode();
				if(status==HttpURLConnection.HTTP_OK) {
					return new BufferedInputStream(connection.getInputStream());
				}else {
					throw new IOException("Error " + status + " - " + connection.getResponseMessage());
				}
			}
		}
	}
	
	private JTable m_tbl;
	private StatusTableModel m_model;
	private JProgressBar m_progress;
	/**
	 * The current worker, replaced each time Next is pressed before the update has completed.
	 */
	private UpdateThread m_worker = null;
	/**
	 * Set once the worker finishes without error; it switches next from starting the update to
	 * closing the installer.
	 */
	private boolean m_isFinished;
	private JCheckBox m_startApplication;
	/**
	 * True only when exactly one non-server configuration is listed; recomputed in every
	 * willActivate.
	 */
	private boolean m_canStartApplication;
	
	public UpdateExistingInstallationsScreen() {
		m_tbl = null;
		m_model = null;
		m_progress = null;
		m_isFinished = false;
		m_canStartApplication = false;
	}
	/**
	 * Builds the table, the hidden progress bar and the hidden start-application checkbox;
	 * willActivate and next depend on the model and checkbox created here.
	 */
	private void initComponents() {
		m_model = new StatusTableModel(getInstallerContext());
		m_tbl = new JTable(m_model);
		m_tbl.getTableHeader().setReorderingAllowed(false);
		m_tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_tbl.setColumnSelectionAllowed(false);
		m_tbl.setRowSelectionAllowed(true);
		m_tbl.setOpaque(false);
		// Only the status column uses the icon-aware renderer; index 3 must match the model's
		// column order.
		m_tbl.getColumnModel().getColumn(3).setCellRenderer(new LeftAlignCellRenderer());
		m_tbl.setShowVerticalLines(false);
		((DefaultTableCellRenderer)m_tbl.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.LEFT);
		m_tbl.getTableHeader().setReorderingAllowed(false);
		// Auto-resize is off so resizeTableColumns sets the widths, and that runs again on every
		// viewport resize.
		m_tbl.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		m_progress = new JProgressBar();
		m_progress.setVisible(false);
		final String appName = getInstallerContext().getCompilerVariable("sys.fullName");
		// The checkbox label is the RunEntryExec message formatted with the application's full
		// name.
		final String checkBoxTitle = getInstallerContext().getMessage("RunEntryExec", new Object[]{ appName});
		m_startApplication = new JCheckBox(checkBoxTitle);
		m_startApplication.setSelected(false);
		m_startApplication.setVisible(false);
	}
	@Override
	public JComponent createComponent() {
		initComponents();
		// One column; the rows are the growing table, an 8 dlu gap, the progress bar and the
		// right-aligned checkbox.
		FormLayout layout = new FormLayout("fill:1dlu:grow", "fill:1dlu:grow, 8dlu, pref, pref");
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setBorder(Borders.DLU4_BORDER);
		builder.setOpaque(false);
		CellConstraints cc = new CellConstraints();
		final JScrollPane scr = new JScrollPane(m_tbl); 
		scr.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scr.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scr.getViewport().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				resizeTableColumns();			
			}
		});
		builder.add(scr, cc.xy(1, 1));
		builder.add(m_progress, cc.xy(1, 3));
		builder.add(m_startApplication, cc.xy(1, 4, CellConstraints.RIGHT, CellConstraints.DEFAULT));
		return builder.getPanel();
	}
	/**
	 * Runs on every viewport resize and every activation, so column widths follow the current
	 * rows.
	 */
	private void resizeTableColumns() {
		autoResizeColWidth(m_tbl, 0);
		autoResizeColWidth(m_tbl, 1);
		autoResizeColWidth(m_tbl, 2);
		fillColumn(m_tbl, 3);
	}
	@Override
	public String getTitle() {
		return getI18nString("update_existing_title");
	}
	@Override
	public String getSubTitle() {
		return getI18nString("update_existing_subtitle");
	}

	@Override
	public void willActivate() {
		super.willActivate();
		// Rows are rebuilt on each activation from the installations in the context, so coming
		// back to this screen shows the current selection.
		m_model.initTable(getInstallerContext());
		resizeTableColumns();
		m_canStartApplication = false;
		// Starting the application is offered only for a single row that is not a server
		// installation; with zero or several rows the flag stays false.
		if(m_model.getRowCount()==1) {
			ExistingConfiguration cfg = m_model.getList().get(0);
			m_canStartApplication = !cfg.isServerInstallation();
			m_startApplication.setSelected(m_canStartApplication);
		}
	}
	
	@Override
	public boolean next() {
		if(m_isFinished) {
			if(canStartApplication() && m_startApplication.isSelected()) {
				try {
					ExistingConfiguration cfg = m_model.getList().get(0);
					InstallationUpdater upd = new InstallationUpdater(getInstallerContext());
					upd.startConfiguration(cfg);
				}catch(Exception e) {
					// A failure to start the application is only logged; the installer still
					// finishes.
					Util.log(e);
				}
			}				
			getInstallerContext().finish(0);
		}else {
			enableButtons(false);
			// A previous worker that is still alive is interrupted and dropped before the new one
			// starts.
			stopDownloadThread();
			m_worker = new UpdateThread(m_model);
			m_worker.start();			
		}
		return false;
	}
	/**
	 * Runs on the event thread, re-posting itself if needed, and deletes the temp download
	 * directory first in every outcome. An InterruptedException finishes the installer; any other
	 * error is shown and logged and the buttons are re-enabled so Next can retry. Success hides
	 * Cancel and Previous and relabels Next as Finish.
	 */
	protected void updateFinished(Throwable e, File downloadDir) {
		if(!SwingUtilities.isEventDispatchThread()){
			SwingUtilities.invokeLater(()->updateFinished(e, downloadDir));
			return;
		}
		if(downloadDir!=null)
			DirectoryUtil.deleteDirectory(downloadDir);
		if(e!=null){
			if(!(e instanceof java.lang.InterruptedException)){
				Util.showErrorMessage(e.getMessage());
				Util.logError(this, e.getMessage());
				enableButtons(true);
			}else{
				getInstallerContext().finish(0);				
			}
		}else{
			WizardContext wc = getInstallerContext().getWizardContext();
			wc.setControlButtonText(ControlButtonType.NEXT, getInstallerContext().getMessage("ButtonFinish"));
			wc.setControlButtonVisible(ControlButtonType.NEXT, true);
			wc.setControlButtonEnabled(ControlButtonType.NEXT, true);
			wc.setControlButtonEnabled(ControlButtonType.CANCEL, false);
			wc.setControlButtonVisible(ControlButtonType.CANCEL, false);
			wc.setControlButtonEnabled(ControlButtonType.PREVIOUS, false);
			wc.setControlButtonVisible(ControlButtonType.PREVIOUS, false);
			// The checkbox appears only after a successful update, and only when a single client
			// configuration was listed.
			m_startApplication.setVisible(canStartApplication());
			m_isFinished = true;
		}
	}
	/**
	 * Enables or disables Previous and Next together on the event thread; Cancel is left
	 * unchanged.
	 */
	private void enableButtons(final boolean enable) {
		if(SwingUtilities.isEventDispatchThread()){
			final WizardContext wc = getInstallerContext().getWizardContext();
			wc.setControlButtonEnabled(ControlButtonType.PREVIOUS, enable);
			wc.setControlButtonEnabled(ControlButtonType.NEXT, enable);
		}else{
			SwingUtilities.invokeLater(()->enableButtons(enable));
		}
	}
	
	private boolean canStartApplication() {
		return m_canStartApplication;
	}

	private void stopDownloadThread() {
		if(m_worker!=null) {
			if(m_worker.isAlive()) {
				m_worker.interrupt();
			}
			m_worker = null;
		}
	}
}
