package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Create the configuration.xml file and the app.xml for the modular updater
 *
 */
public class CreateDownloaderConfigurationAndAppXML extends AbstractInstallAction {

    private final static String SPACE_IS_NOT_DEFINED = " is not defined";
    private final static String VARIABLE_SPACE = "Variable ";

    /** Tag for the Update Downloader configuration. Base element in the xml file */
    protected static final String TAG_CONFIGURATION = "update-downloader-configuration";

    /** Attribute Name for encrypted Elements */
    protected static final String ATTR_ENCRYPTED = "encrypted";

    /** Tag which includes the location of the "lib" directory */
    protected static final String TAG_LIBROOT = "lib-location";

    /** Tag for Auto update parameters */
    protected static final String TAG_UPDATE = "update";

    /** Tag for the download directory */
    protected static final String TAG_DOWNLOAD_PATH = "download-path";

    /** Tag for the update server URL */
    protected static final String TAG_SERVERURL = "server-url";

    /** Tag Manifest adress part */
    protected static final String TAG_MANIFESTADDR = "manifest-addr";

    /** Tag for a proxy configuration */
    protected static final String TAG_PROXY = "proxy";

    /** Tag insed the Proxy configuration. the proxy Hostname */
    protected static final String TAG_PROXY_HOST = "host";

    /** Tag insed the Proxy configuration. the proxy port */
    protected static final String TAG_PROXY_PORT = "port";

    /** Tag insed the Proxy configuration. Proxy username */
    protected static final String TAG_PROXY_USER = "username";

    /** Tag insed the Proxy configuration. Proxy password */
    protected static final String TAG_PROXY_PASSWORD = "password";

    /** the configuration xml version */
    private static final String CONFIG_VERSION = "1";

    /**
     * Create the configuration.xml file and the app.xml
     * <p>
     * {@inheritDoc}
     */
    @Override
    public boolean install(final InstallerContext context) throws UserCanceledException {
	// Without the data path neither file has a location, so the install is aborted rather than
	// returning false.
	final String dataPath = Constants.getInstallationDataPath(context);
	if (dataPath == null) {
	    Util.logError(this, "Variable DataPath" + SPACE_IS_NOT_DEFINED);
	    throw new UserCanceledException("Variable InstallationDataPath" + SPACE_IS_NOT_DEFINED);
	}

	final String varModuleBase = "MODULE_BASE";
	final String varModuleType = "MODULE_TYPE";
	final String varModuleName = "MODULE_NAME";
	final String varStartupClass = "STARTUP_CLASS";

	// check if all required compiler variables are set
	final String moduleBase = context.getCompilerVariable(varModuleBase);
	// All four compiler variables are copied into app.xml, so any missing one aborts the install
	// before either file is written.
	if (moduleBase == null) {
	    Util.logError(this, VARIABLE_SPACE + varModuleBase + SPACE_IS_NOT_DEFINED);
	    throw new UserCanceledException(VARIABLE_SPACE + varModuleBase + SPACE_IS_NOT_DEFINED);
	}

	final String moduleType = context.getCompilerVariable(varModuleType);
	if (moduleType == null) {
	    Util.logError(this, VARIABLE_SPACE + varModuleType + SPACE_IS_NOT_DEFINED);
	    throw new UserCanceledException(VARIABLE_SPACE + varModuleType + SPACE_IS_NOT_DEFINED);
	}

	final String moduleName = context.getCompilerVariable(varModuleName);
	if (moduleName == null) {
	    Util.logError(this, VARIABLE_SPACE + varModuleName + SPACE_IS_NOT_DEFINED);
	    throw new UserCanceledException(VARIABLE_SPACE + varModuleName + SPACE_IS_NOT_DEFINED);
	}

	final String className = context.getCompilerVariable(varStartupClass);
	if (className == null) {
	    Util.logError(this, VARIABLE_SPACE + varStartupClass + SPACE_IS_NOT_DEFINED);
	    throw new UserCanceledException(VARIABLE_SPACE + varStartupClass + SPACE_IS_NOT_DEFINED);
	}

	final String configFileName = "configuration.xml";

	final File configFile = new File(dataPath, configFileName);
	final File libDir = new File(dataPath, "lib");

	try {
	    // An existing configuration.xml is kept as it is, so settings already in it survive a
	    // reinstall.
	    if (!configFile.exists()) {
		makeConfigurationFile(configFile, libDir);
	    } else {
		Util.logInfo(this, "Configuration file already exists, do not owerwrite it");
	    }
	    // Registered in both branches, so a configuration file that was already there is also
	    // removed on uninstall.
	    context.registerUninstallFile(configFile);

	    final File installDir = context.getInstallationDirectory();
	    final File appXml = new File(installDir, "app.xml");

	    // app.xml is a java.util.Properties XML file, not the DOM format used for
	    // configuration.xml, and it is always overwritten.
	    final Properties iniProps = new Properties();

	    try (final FileOutputStream fos = new FileOutputStream(appXml)) {
		// ACTIVE_CONFIGURATION "0" matches the suffix of the only entry written, CONFIGURATION_0.
		iniProps.setProperty("ACTIVE_CONFIGURATION", "0");
		iniProps.setProperty("CONFIGURATION_0", configFile.getCanonicalPath());

		iniProps.setProperty(varModuleBase, moduleBase);
		iniProps.setProperty(varModuleType, moduleType);
		iniProps.setProperty(varModuleName, moduleName);
		iniProps.setProperty(varStartupClass, className);

		iniProps.storeToXML(fos, "");
	    }

	    context.registerUninstallFile(appXml);
	} catch (final Throwable e) {
	    Util.logError(this, e.toString());
	    return false;
	}

	return true;
    }

    /**
     * create a new configuration file based on the supplied parameter
     *
     * @param configFile File where to write the configuration file
     * @param libDir Location of the "lib" directory
     * @throws IOException on Errors
     * @throws ParserConfigurationException Coan't create the configuration.xml file
     * @throws TransformerException Coan't create the configuration.xml file
     */
    private void makeConfigurationFile(final File configFile, final File libDir)
	    throws IOException, ParserConfigurationException, TransformerException {
        // build the configuration xml file
        Document doc = null;
        // The order of the appendChild calls below fixes the element order in the written file.
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement(TAG_CONFIGURATION);
        root.setAttribute("version", CONFIG_VERSION);

        root.appendChild(doc.createComment("Download destination directory"));
        Element tmp = doc.createElement(TAG_DOWNLOAD_PATH);
        // Written with an empty value so the element is present for the user to fill in.
        setTextValue(tmp, "");
        root.appendChild(tmp);

        root.appendChild(doc.createComment("Location of the Updatable Modules"));
        tmp = doc.createElement(TAG_LIBROOT);
        setTextValue(tmp, libDir.getCanonicalPath());
        root.appendChild(tmp);

        root.appendChild(doc.createComment("Autoupdate Server configuration Parameters"));
        final Element upd = doc.createElement(TAG_UPDATE);
        upd.appendChild(doc.createComment("Autoupdate Server Url"));
        tmp = doc.createElement(TAG_SERVERURL);
        // Default server URL and request part. They only reach new files, because an existing
        // configuration is never rewritten.
        setTextValue(tmp, "https://update-server.example");
        upd.appendChild(tmp);

        upd.appendChild(doc.createComment("Autoupdate Request part of the Url"));
        tmp = doc.createElement(TAG_MANIFESTADDR);
        setTextValue(tmp, "Manifest");
        upd.appendChild(tmp);

        root.appendChild(upd);

        // the proxy settigs
        final Element proxy = doc.createElement(TAG_PROXY);
        tmp = doc.createElement(TAG_PROXY_HOST);
        setTextValue(tmp, "");
        // Each element is built first, but its comment is appended before it, so every comment
        // precedes its element in the output.
        proxy.appendChild(doc.createComment("Proxy Server hostname"));
        proxy.appendChild(tmp);

        tmp = doc.createElement(TAG_PROXY_PORT);
        // The port defaults to 8080 even though the host is left empty.
        setTextValue(tmp, "8080");
        proxy.appendChild(doc.createComment("Proxy Server port number"));
        proxy.appendChild(tmp);

        tmp = doc.createElement(TAG_PROXY_USER);
        setTextValue(tmp, "");
        proxy.appendChild(doc.createComment("Proxy Server Username"));
        proxy.appendChild(tmp);

        tmp = doc.createElement(TAG_PROXY_PASSWORD);
        // The password is written as plain text, so the encrypted attribute is set to "false".
        tmp.setAttribute(ATTR_ENCRYPTED, "false");
        setTextValue(tmp, "");
        proxy.appendChild(doc.createComment("Proxy Server Password"));
        proxy.appendChild(tmp);

        root.appendChild(doc.createComment("Proxy Server Configuration"));
        root.appendChild(proxy);

        // The root is attached last, after its whole subtree has been built.
        doc.appendChild(root);

        // write the xml file
        final TransformerFactory factory = TransformerFactory.newInstance(
                "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl",
                getClass().getClassLoader());
        // The factory is named explicitly and loaded through this class's loader, so the JDK's
        // built-in implementation is used rather than whichever one the classpath supplies. An
        // empty value allows no protocol for external DTDs or stylesheets.
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");

        final Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Processor-specific key. INDENT "yes" alone does not set how many spaces each level is
        // indented.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

        final DOMSource domsrc = new DOMSource(doc);
        final StreamResult srs = new StreamResult(configFile);
        // The system id is set to the canonical path of the output file.
        srs.setSystemId(configFile.getCanonicalPath());
        transformer.transform(domsrc, srs);
    }

    /**
     * set the text valule of the supplied element. If the node allready contains a text node, the content will be replaced if not, a
     * new Textnode will be added.
     *
     * @param node The element
     * @param value The New value
     */
    private static void setTextValue(final Element node, final String value) {
	// Only the first Text child is reused; any later text children are left untouched. Freshly
	// created elements have no children, so every call from makeConfigurationFile appends a new
	// node.
	final NodeList children = node.getChildNodes();
	Text textNode = null;
	for (int i = 0; i < children.getLength(); i++) {
	    final Node item = children.item(i);
	    if (item instanceof Text) {
		textNode = (Text) item;
		break;
	    }
	}
	if (textNode == null) {
	    textNode = node.getOwnerDocument().createTextNode(value);
	    node.appendChild(textNode);
	} else {
	    textNode.setNodeValue(value);
	}
    }

}
