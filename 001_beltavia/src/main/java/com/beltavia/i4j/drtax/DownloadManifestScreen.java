package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.install4j.api.context.ControlButtonType;
import com.install4j.api.context.WizardContext;
import com.install4j.api.screens.Console;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.beltavia.i4j.RiagInstallerScreen;
import com.beltavia.updater.CDManifestLoader;
import com.beltavia.updater.ManifestLoader;
import com.beltavia.updater.UpdateManifest;

import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

/**
 * Download and and process the Manifest.
 *
 */
public class DownloadManifestScreen extends RiagInstallerScreen {

    /** label to put the Errorm message into */
    private JLabel m_info;

    /** progressbar to show the current status */
    private JProgressBar m_progress;

    /** the console to use to display the messages */
    private Console m_console = null;

    /** is the unattended mode? */
    private boolean m_isUnattended = false;

    /** the dwonaloder thread */
    private ManifestDownloaderThread m_thr = null;

    /** for installation oly. No products are Installed */
    private boolean m_noProduct = false;

    /**
     * normal constructor
     */
    public DownloadManifestScreen() {
	super();
    }

    /**
     * Get if there is any products for the Installation
     *
     * @return no products for Installation
     */
    public boolean isNoProduct() {
	return m_noProduct;
    }

    /**
     * set the no products for installation
     *
     * @param noProduct no products for installation
     */
    public void setNoProduct(final boolean noProduct) {
	m_noProduct = noProduct;
    }

    /** {@inheritDoc} */
    @Override
    public String getTitle() {
	return getI18nString("download_manifest_title");
    }

    /** {@inheritDoc} */
    @Override
    public String getSubTitle() {
	return getI18nString("download_manifest_subtitle");
    }

    /**
     * initialize all the components
     */
    private void initComponents() {
	m_info = new JLabel();
	m_progress = new JProgressBar();
    }

    /** {@inheritDoc} */
    @Override
    public JComponent createComponent() {
	initComponents();

	// One column. The growing first row pushes the label and bar to the bottom, and row 3 is a
	// 4dlu gap between them.
	final FormLayout layout = new FormLayout("fill:1dlu:grow", "fill:1dlu:grow, fill:pref, 4dlu, fill:pref");

	final PanelBuilder builder = new PanelBuilder(layout);
	builder.setBorder(Borders.DLU4_BORDER);
	builder.setOpaque(false);
	final CellConstraints cc = new CellConstraints();

	builder.add(m_info, cc.xy(1, 2));
	builder.add(m_progress, cc.xy(1, 4));

	return builder.getPanel();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isHiddenForPrevious() {
	// Back navigation always skips this screen.
	return true;
    }

    /** {@inheritDoc} */
    @Override
    public void willActivate() {
	super.willActivate();

	final WizardContext wc = getInstallerContext().getWizardContext();
	// Previous stays disabled during the download. Only safeEnableButtons turns it back on, after
	// a failure.
	wc.setControlButtonEnabled(ControlButtonType.PREVIOUS, false);
	wc.setControlButtonEnabled(ControlButtonType.CANCEL, true);
    }

    /**
     * We handle it.
     *
     * @return is the next button visible
     */
    @Override
    public boolean isNextVisible() {
	// Next is hidden because a successful download advances the wizard by itself.
	return false;
    }

    /**
     * The start of the downloader Thread in GUI mode
     */
    @Override
    public void activated() {
	super.activated();
	// GUI mode: the flags are reset so downloadManifest treats the run as GUI. Any earlier thread
	// is dropped, so every activation starts a fresh download.
	m_console = null;
	m_isUnattended = false;
	killDownloader();
	m_thr = new ManifestDownloaderThread();
	m_thr.start();
    }

    /**
     * Kill the download thread when the screen will be left ( cancel was pressed)
     */
    @Override
    public void deactivated() {
	// interrupt only flags the thread; the reference is cleared whether or not the thread has
	// stopped.
	killDownloader();
	super.deactivated();
    }

    /**
     * kill the downloaderthread if running
     */
    private void killDownloader() {
	if (m_thr != null) {
	    if (m_thr.isAlive()) {
		m_thr.interrupt();
	    }
	    m_thr = null;
	}
    }

    /**
     * Triggers the execution of the action when the installer is running in console mode. This method is called for <b>all</b> screens
     * of this installer when in console mode. In this case the actual data collection and processing is performed in this method.
     *
     * @param console
     *            the console to use.
     * @return true if the installation should proceed, false if it should be canceled.
     */
    @Override
    public boolean handleConsole(final Console console) {
	// Console mode downloads synchronously on the caller's thread and never touches the progress
	// bar.
	m_console = console;
	m_isUnattended = false;
	return downloadManifest();
    }

    /**
     * Triggers the execution of the action when the installer is running in unattended mode.
     *
     * @return true if the installation should proceed, false if it should be canceled.
     */
    @Override
    public boolean handleUnattended() {
	m_console = null;
	m_isUnattended = true;
	return downloadManifest();
    }

    /**
     * Do the Download and set the manifst into the install context
     *
     * @return True if succsessfull
     */
    private boolean downloadManifest() {
	// GUI means neither console nor unattended. Only then is the progress bar updated.
	final boolean isGUI = !m_isUnattended && m_console == null;
	boolean retval = false;
	if (isGUI) {
	    setProgress(true, false);
	}
	try {
	    Document doc = null;
	    // A CD installation builds the manifest from the media. isNoProduct is passed only to the
	    // downloader.
	    if (Constants.isCDInstalltion(getInstallerContext())) {
		final CDManifestLoader ldr = new CDManifestLoader(getInstallerContext());
		doc = ldr.buildManifest();
	    } else {
		final ManifestLoader ldr = new ManifestLoader(getInstallerContext(), isNoProduct());
		doc = ldr.downloadManifest();
	    }
	    // A null document goes through the same error path as an exception.
	    if (doc == null) {
		throw new IOException(getI18nString("download_manifest_failed"));
	    }

	    final UpdateManifest mft = new UpdateManifest(doc);
	    // The manifest is stored in the context for later steps, and any earlier error text is
	    // cleared.
	    Constants.setManifest(getInstallerContext(), mft);
	    setErrorMessage("");
	    retval = true;
	} catch (final Throwable e) {
	    setErrorMessage(getI18nString("download_manifest_error", e.getLocalizedMessage()));
	    Util.logError(e, e.getMessage());
	} finally {
	    if (isGUI) {
		setProgress(false, true);
	    }
	}
	return retval;
    }

    /**
     * Set the progressod in a save GUI matter
     *
     * @param indeterminable is the progressbar determinable (progress) or indetermineted?
     * @param setCompleted sertthe progressbar to Completed.
     */
    private void setProgress(final boolean indeterminable, final boolean setCompleted) {
	// Called from the downloader thread as well, so Swing components are only touched on the event
	// dispatch thread.
	if (SwingUtilities.isEventDispatchThread()) {
	    safesetProgress(indeterminable, setCompleted);
	} else {
	    SwingUtilities.invokeLater(() -> safesetProgress(indeterminable, setCompleted));
	}
    }

    /**
     * safe Set the progressbar. Need to be called in a SwingUtilities.invokelater
     *
     * @param indeterminable is the progressbar determinable (progress) or indetermineted?
     * @param setCompleted sertthe progressbar to Completed.
     */
    private void safesetProgress(final boolean indeterminable, final boolean setCompleted) {
	if (indeterminable) {
	    m_progress.setIndeterminate(true);
	} else {
	    m_progress.setIndeterminate(false);
	    // setCompleted only takes effect when the bar is switched to determinate.
	    if (setCompleted) {
		m_progress.setValue(m_progress.getMaximum());
	    }
	}
    }

    /**
     * Display an error message
     *
     * @param msg the message
     */
    private void setErrorMessage(final String msg) {
	if (m_console != null || SwingUtilities.isEventDispatchThread()) {
	    safeSetErrorMessage(msg);
	} else {
	    SwingUtilities.invokeLater(() -> safeSetErrorMessage(msg));
	}
    }

    /**
     * save Display an error message. In GUI mode it needs to be called in a SwingUtilities.invokelater.
     *
     * @param msg the message
     */
    private void safeSetErrorMessage(final String msg) {
	// Unattended mode logs the message, console mode prints it; GUI mode puts it into the label.
	if (m_isUnattended) {
	    Util.logError(this, msg);
	} else if (m_console != null) {
	    m_console.println(msg);
	} else {
	    m_info.setText(msg);
	}
    }

    /**
     * The Downloader thread for determining the system data and download the manifest. Direct manipulation of the GUI is not allowed in
     * this Thread
     *
     */
    private final class ManifestDownloaderThread extends Thread {
        /** {@inheritDoc} */
        @Override
        public void run() {
            try {
                // On failure the screen stays open, with Previous and Cancel enabled so the user
                // can leave.
                if (downloadManifest()) {
                    moveNext();
                } else {
                    enableButtons();
                }
            }catch (Throwable e){
        	// Covers failures that happen outside downloadManifest's own catch. The label renders
        	// the HTML.
        	setErrorMessage("<html>Exception when downloading Information from the Update Server<br><pre>"
        	        + e.getLocalizedMessage() + "</pre></html>");
            }
        }

        /**
         * enable the buttons.
         */
        private void enableButtons() {
            if (SwingUtilities.isEventDispatchThread()) {
                safeEnableButtons();
            } else {
                SwingUtilities.invokeLater(this::safeEnableButtons);
            }
        }

        /**
         * enable the buttons Save Method. need to be called in a SwingUtilities.invokelater
         */
        private void safeEnableButtons() {
            final WizardContext wc = getInstallerContext().getWizardContext();
            wc.setControlButtonEnabled(ControlButtonType.PREVIOUS, true);
            wc.setControlButtonEnabled(ControlButtonType.CANCEL, true);
        }

        /**
         * go to the next dialog
         */
        private void moveNext() {
            if (SwingUtilities.isEventDispatchThread()) {
                safeMoveNext();
            } else {
                SwingUtilities.invokeLater(this::safeMoveNext);
            }
        }

        /**
         * save go to the next dialog
         */
        private void safeMoveNext() {
            getInstallerContext().goForward(1, true, true);
        }

    }
}
