/*
 * Fetches the update manifest by POSTing the requested module, product and architecture lists as a
 * form to the mirror server, then parses the XML reply into a DOM Document. downloadManifest
 * resets the mirror, builds the URL and reads through getUrlInputStream. getUrlInputStream has
 * prepareConnection send the whole body before it reads the response code. Connection and parse
 * failures are logged and produce null, while a missing mirror URL surfaces as an IOException from
 * getAutoUpdateURL.
 */
package com.beltavia.updater;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.beltavia.i4j.drtax.Constants;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Loads the Manifest from the UpdateSite.
 */
public class ManifestLoader extends AbstractManifestLoader {

	/**
	 * When true, getProductList sends "none" instead of reading a product list from the compiler
	 * variables.
	 */
	private final boolean m_noProduct;

	/**
	 * Construct a Manifest Loader.
	 *
	 * @param ctx Installer context.
	 * @param noProduct If-Only load 'All modules'
	 */
	public ManifestLoader(InstallerContext ctx, boolean noProduct) {
		super(ctx);
		m_noProduct = noProduct;		
	}
	

	public Document downloadManifest() throws IOException {
		resetMirrorServer();
		URL updUrl = getAutoUpdateURL();
		Document manifestDoc = null;
		
		if (updUrl!=null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				// With DOCTYPE declarations rejected, a manifest that carries one fails to parse,
				// so no DTD or external entity is loaded.
				factory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);

				DocumentBuilder docbuilder = factory.newDocumentBuilder();

				InputStream in = getUrlInputStream(updUrl);
				manifestDoc = docbuilder.parse(in);
			} catch (Throwable e) {
				// Everything thrown in the try block ends here, including a non-200 status, so the
				// caller gets null instead of an exception.
				Util.logError(this, "Error loading Autoupdate Manifest" + e);
			}			
		} else {
			Util.logError(this, "Error constructing Autoupdate Url");
		}
		
		return manifestDoc;
		
	}

	private InputStream getUrlInputStream(URL url) throws Exception {
		InputStream retval;
		Proxy proxy = getProxy();

		// Determine URL connection type and open connection
		if (url.getProtocol().equals("https")) {
			try {
				HttpsURLConnection connection = (HttpsURLConnection) url
						.openConnection(proxy);

				prepareConnection(connection);

				// Read only after prepareConnection has written and closed the request body; any
				// status other than 200 becomes an IOException carrying code and message.
				int status = connection.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					throw new IOException("Error " + status + " - "
							+ connection.getResponseMessage());
				}

				retval = new BufferedInputStream(connection.getInputStream());
			} catch (IOException e) {
				throw e;
			} catch (Throwable e) {
				throw new IOException(e.toString());
			}
		} else {
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection(proxy);

			prepareConnection(connection);

			int status = connection.getResponseCode();

			if (status == HttpURLConnection.HTTP_OK) {
				retval = new BufferedInputStream(connection.getInputStream());
			} else {
				throw new IOException("Error " + status + " - "
						+ connection.getResponseMessage());
			}
		}
		return retval;
	}

	private void prepareConnection(HttpURLConnection connection)
			throws Exception {
		String moduleList = getModuleList();

		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Accept", "*/*");
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		connection.setRequestProperty("Cache-Control", "no-cache");
		connection.connect();

		OutputStreamWriter wr = new OutputStreamWriter(
				connection.getOutputStream(), StandardCharsets.UTF_8);

		// Produces the form fields moduleList, productList and architecture, with no prefix before
		// the first and "&" before each of the others.
		writeParameter(wr, "", "moduleList", moduleList);
		writeParameter(wr, "&", "productList", getProductList());
		writeParameter(wr, "&", "architecture", getArchitectureList());

		wr.write("\r\n");
		wr.flush();
		wr.close();
	}

	protected URL getAutoUpdateURL() throws IOException {
		String strUrl = getMirrorServerUrl();
		if (strUrl == null)
			throw new IOException("Failed to get Mirror server");
		// The mirror string is used as is, so it must already end with whatever separator has to
		// precede "Manifest".
		return new URL(strUrl + "Manifest");
	}

	protected String getProductList() throws InstantiationException {
		if (m_noProduct)
			return "none";

		String varName;

		// Bit 1 of the installation type picks the list: type 3 gives 3 & 1 = 1, so
		// ProductInstallerServer; type 2 gives 0, so ProductInstallerStandalone.
		if ((Constants.getInstallationType(getInstallerContext()) & 1) != 0) 
			varName = "ProductInstallerServer";
		else
			varName = "ProductInstallerStandalone";
		
		String prodList = getInstallerContext().getCompilerVariable(varName);

		// A missing compiler variable stops the request instead of sending no product list.
		if (prodList == null)
			throw new InstantiationException("Variable compiler:" + varName
					+ " is not defined");

		return prodList;
	}
}
