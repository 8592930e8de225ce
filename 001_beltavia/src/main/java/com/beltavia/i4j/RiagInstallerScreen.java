package com.beltavia.i4j;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.AbstractInstallerScreen;
import com.beltavia.i4j.drtax.Constants;
import com.beltavia.i4j.drtax.ProxyAuthenticator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.MessageFormat;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Base screen that stretches its content in both directions and adds helpers for i18n, images,
 * table sizing and proxy setup.
 */
public abstract class RiagInstallerScreen extends AbstractInstallerScreen {

	/**
	 * Scrolls a table so that the specified row is visible. 
	 */
	protected static void scrollToVisible(JTable table, int rowIndex) {
		// Only a table placed directly in a viewport (a scroll pane) can be scrolled. Otherwise
		// nothing happens.
		if (!(table.getParent() instanceof JViewport)) {
			return;
		}
		JViewport viewport = (JViewport) table.getParent();

		// This rectangle is relative to the table where the
		// northwest corner of cell (0,0) is always (0,0).
		Rectangle rect = table.getCellRect(rowIndex, 0, true);

		// The location of the viewport relative to the table
		Point pt = viewport.getViewPosition();

		// Translate the cell location so that it is relative
		// to the view, assuming the northwest corner of the
		// view is (0,0)
		rect.setLocation(rect.x - pt.x, rect.y - pt.y);

		// Scroll the area into view
		viewport.scrollRectToVisible(rect);
	}

    /**
     * Resolves the i18n message for the given key.
     * 
     * @param key
     * @return
     */
    public String getI18nString(String key) {
        // Builds install4j's i18n variable syntax, e.g. key "title" becomes "${i18n:title}", and
        // lets replaceVariables resolve it.
        String varKey = "${i18n:" + key + "}";
        return replaceVariables(varKey);
    }

    /**
     * Resolves the i18n message for the given key and formats it with the arguments.
     * 
     * @param key
     * @return
     */
    public String getI18nString(String key, Object... args) {
        // Without arguments the text bypasses MessageFormat, so apostrophes and braces stay
        // literal.
        if (args == null || args.length == 0) {
            return getI18nString(key);
        }

        String format = getI18nString(key);
        // Placeholders follow MessageFormat rules, e.g. "Found {0} files" with 3 gives "Found 3
        // files". A single apostrophe quotes text and is dropped.
        MessageFormat fmt = new MessageFormat(format);
        return fmt.format(args);

    }

    /**
     * @param name
     * @return null if an error occurs
     */
    protected ImageIcon getImageIcon(String name) {
        String path = "/resources/images/" + name;
        URL imageUrl = getClass().getResource(path);
        try {
            // A missing resource returns null without logging. Only read errors are logged.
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

    @Override
    public boolean isFillHorizontal() {
        return true;
    }

    @Override
    public boolean isFillVertical() {
        return true;
    }

    /**
     * Strips one trailing colon after trimming, e.g. " Name: " gives "Name". Without a colon the
     * original string is returned untrimmed.
     */
    protected String cutColon(String src) {
        String tmp = src.trim();

        if (tmp.endsWith(":"))
            return tmp.substring(0, tmp.length() - 1);

        return src;
    }

    /************************** Table/Columns manipulation Zone ****************************/
    protected void autoResizeColWidth(JTable table, int colIndex) {
        int width = preferredColumnWidth(table, colIndex);
        // The table must use a DefaultTableColumnModel, or the cast throws.
        DefaultTableColumnModel colModel = (DefaultTableColumnModel) table.getColumnModel();
        TableColumn col = colModel.getColumn(colIndex);
        col.setPreferredWidth(width);
    }

    /**
     * Widens the column to take the space the other columns leave, but never below its content
     * width. Example: viewport 500, others 300, content 150 gives 200. With others at 400 it gives
     * 150.
     */
    protected void fillColumn(JTable table, int colIndex) {
        DefaultTableColumnModel colModel = (DefaultTableColumnModel) table.getColumnModel();
        // Get width of column passed
        int minWidth = preferredColumnWidth(table, colIndex);

        // Get preferred width of all columns except the column passed
        int otherColumnsWidth = 0;
        for (int i = 0; i < colModel.getColumnCount(); i++) {
            if (i != colIndex) {
                TableColumn col = colModel.getColumn(i);
                otherColumnsWidth += col.getPreferredWidth();
            }
        }

        // Get width of parent viewport
        int tableWidth = table.getWidth();
        // The parent's width is preferred, since inside a scroll pane that is the visible width.
        Container container = table.getParent();
        if (container != null) {
            tableWidth = container.getWidth();
        }

        // Determine new width for column passed
        int width = tableWidth - otherColumnsWidth;
        width = Math.max(width, minWidth);

        // Set the new width
        TableColumn col = colModel.getColumn(colIndex);
        col.setPreferredWidth(width);
    }

    /**
     * Widest of header and all cells plus 5 pixels on each side, e.g. header 60 and widest cell 80
     * give 90. The cost grows with the row count.
     */
    private int preferredColumnWidth(JTable table, int colIndex) {
        int margin = 5;
        int width = 0;
        DefaultTableColumnModel colModel = (DefaultTableColumnModel) table.getColumnModel();
        TableColumn col = colModel.getColumn(colIndex);
        // Get width of column heade
        TableCellRenderer renderer = col.getHeaderRenderer();
        if (renderer == null) {
            renderer = table.getTableHeader().getDefaultRenderer();
        }

        Component comp = renderer.getTableCellRendererComponent(table, col.getHeaderValue(), false, false, 0, 0);
        width = comp.getPreferredSize().width;
        
        // Get maximum width of column data
        for (int r = 0; r < table.getRowCount(); r++) {
            renderer = table.getCellRenderer(r, colIndex);
            comp = renderer.getTableCellRendererComponent(table, table.getValueAt(r, colIndex), false, false, r, colIndex);
            width = Math.max(width, comp.getPreferredSize().width);
        }
        
        // Add margin
        width += 2 * margin;

        return width;
    }

    /**
     * @return properly configured Proxy for HTTP protocol. 
     * If there are no consigured proxy then returns 
     * Proxy.NO_PROXY which disables proxy for HTTP access. 
     */
    protected Proxy getProxy(){

        InstallerContext ctx = getInstallerContext();

        if (Constants.getProxyHost(ctx) != null) {

            Proxy proxy = null;

            String proxyHost = Constants.getProxyHost(ctx);
            int proxyPort = Constants.getProxyPort(ctx);

            InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
            proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);

            String proxyUser = Constants.getProxyUser(ctx);
            String proxyPwd = Constants.getProxyPassword(ctx);

            // for unused user leave default authenticator.
            if (proxyUser != null && proxyUser.length() > 0) {
                // Authenticator.setDefault is JVM-wide, so it answers every later proxy
                // authentication in the process. With no user, whatever authenticator was set before
                // stays in place.
                Authenticator.setDefault(new ProxyAuthenticator(proxyUser, proxyPwd));
            }

            return proxy;
        }

        // Disables proxy for HTTP protocol.
        return Proxy.NO_PROXY;
    }
}
