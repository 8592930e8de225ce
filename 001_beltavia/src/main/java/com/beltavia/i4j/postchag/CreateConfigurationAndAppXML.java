/*
 * Installer action that writes two files: configuration.xml in the installation data path, and
 * app.xml in the installation directory, which points at it. install first checks that the data
 * path and the compiler variables MODULE_BASE, MODULE_TYPE, MODULE_NAME and STARTUP_CLASS are
 * defined, and cancels the installation when any is missing. It then has makeConfigurationFile
 * build and save the configuration document before writing app.xml. Both files are registered so
 * the uninstaller removes them.
 */
package com.beltavia.i4j.postchag;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.beltavia.i4j.drtax.Constants;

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

public class CreateConfigurationAndAppXML extends AbstractInstallAction {
	
	private static final String SPACE_IS_NOT_DEFINED = " is not defined";
	private static final String VARIABLE_SPACE = "Variable ";
	private static final String CONFIG_VERSION = "1";
	
	private static final String TAG_CONFIGURATION = "postchag-configuration";
	private static final String TAG_SERVERURL = "server-url";
	private static final String TAG_LIBLOCATION = "lib-location";
	private static final String TAG_PROXY_HOST = "proxy-host";
	private static final String TAG_PROXY_PORT = "proxy-port";
	private static final String TAG_PROXY_USER = "proxy-username";
	private static final String TAG_PROXY_PASSWORD = "proxy-password";
	private static final String ATTR_ENCRYPTED = "encrypted";

	/**
	 * Missing inputs raise UserCanceledException, which stops the installation; failures while
	 * writing the files are only logged and reported by returning false.
	 */
	public boolean install(InstallerContext context)                                      
			throws UserCanceledException {
		
        String dataPath = Constants.getInstallationDataPath(context);   
        if (dataPath == null) {
        	Util.logError(this, "Variable DataPath is not defined");
        	throw new UserCanceledException("Variable InstallationDataPath is not defined");
        }
        String varModuleBase = "MODULE_BASE";
        String varModuleType = "MODULE_TYPE";
        String varModuleName = "MODULE_NAME";
        String varStartupClass = "STARTUP_CLASS";
        
        String moduleYear=context.getCompilerVariable(varModuleBase);   
        if (moduleYear == null) {
        	Util.logError(this, VARIABLE_SPACE+ varModuleBase + SPACE_IS_NOT_DEFINED);
        	throw new UserCanceledException(VARIABLE_SPACE+ varModuleBase + SPACE_IS_NOT_DEFINED);
        }
        
        String moduleType=context.getCompilerVariable(varModuleType); 
        if (moduleType == null) {
        	Util.logError(this, VARIABLE_SPACE+ varModuleType + SPACE_IS_NOT_DEFINED);
        	throw new UserCanceledException(VARIABLE_SPACE+ varModuleType + SPACE_IS_NOT_DEFINED);
        }
        
        String moduleName=context.getCompilerVariable(varModuleName);   
        if (moduleName == null) {
        	Util.logError(this, VARIABLE_SPACE+ varModuleName + SPACE_IS_NOT_DEFINED);
        	throw new UserCanceledException(VARIABLE_SPACE+ varModuleName + SPACE_IS_NOT_DEFINED);
        }
        
        String className=context.getCompilerVariable(varStartupClass);   
        if (className == null) {
        	Util.logError(this, VARIABLE_SPACE+ varStartupClass + SPACE_IS_NOT_DEFINED);
        	throw new UserCanceledException(VARIABLE_SPACE+ varStartupClass + SPACE_IS_NOT_DEFINED);
        }
        
        String configFileName = "configuration.xml";
        
        // The lib folder is not created here; only its canonical path is written into the
        // configuration.
        File configFile = new File(dataPath, configFileName);
        File libDir = new File(dataPath, "lib");
        
        try {
			makeConfigurationFile(configFile, libDir);
	        // Registered right after it is written, so it is removed on uninstall even if writing
	        // app.xml fails afterwards.
	        context.registerUninstallFile(configFile);
	        
	        File installDir = context.getInstallationDirectory();
	        File appXml = new File(installDir, "app.xml");
	        // app.xml is written in the java.util.Properties XML format. ACTIVE_CONFIGURATION 0
	        // selects the CONFIGURATION_0 entry, which holds the canonical path of the
	        // configuration file, and the four compiler variables are copied under their own
	        // names.
	        Properties iniProps = new Properties();
	        
	        try(FileOutputStream fos = new FileOutputStream(appXml)) {
	        	iniProps.setProperty("ACTIVE_CONFIGURATION", "0");
	        	iniProps.setProperty("CONFIGURATION_0",
                        configFile.getCanonicalPath());
	        	iniProps.setProperty("MODULE_BASE",moduleYear);
	        	iniProps.setProperty("MODULE_TYPE",moduleType);
	        	iniProps.setProperty("MODULE_NAME",moduleName);
	        	iniProps.setProperty("STARTUP_CLASS",className);
	        	iniProps.storeToXML(fos, "");
	        }
	        
	        context.registerUninstallFile(appXml);
	        
			return true;
		} catch (Throwable e) {
			Util.logError(this, e.toString());
			return false;
		}
	}
	
	/**
	 * Builds the configuration document in memory and saves it to configFile, overwriting any
	 * existing file. The root element carries version 1, and each setting element under it is
	 * preceded by a descriptive XML comment. The proxy host, user and password start empty, the
	 * port defaults to 8080, and the password is marked as not encrypted.
	 */
	private void makeConfigurationFile(File configFile, File libDir) throws IOException, ParserConfigurationException, TransformerException {
		// Document erzeugen
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root, tmp;
        
        root = doc.createElement(TAG_CONFIGURATION);
        root.setAttribute("version", CONFIG_VERSION);
        
        root.appendChild(doc.createComment("Update Server Url"));
        tmp = doc.createElement(TAG_SERVERURL);
        // A fixed update server URL is written; it is not taken from any installer variable.
        setTextValue(tmp, "https://updates.example");
        root.appendChild(tmp);
        
        root.appendChild(doc.createComment("Location of dynamic Modules (writable folder)"));
        tmp = doc.createElement(TAG_LIBLOCATION);
        setTextValue(tmp, libDir.getCanonicalPath());
        root.appendChild(tmp);
        
        tmp = doc.createElement(TAG_PROXY_HOST);
        setTextValue(tmp, "");
        root.appendChild(doc.createComment("Proxy Server hostname"));
        root.appendChild(tmp);
        
        tmp = doc.createElement(TAG_PROXY_PORT);
        setTextValue(tmp, "8080");
        root.appendChild(doc.createComment("Proxy Server port number"));
        root.appendChild(tmp);
        
        tmp = doc.createElement(TAG_PROXY_USER);
        setTextValue(tmp, "");
        root.appendChild(doc.createComment("Proxy Server Username"));
        root.appendChild(tmp);
        
        tmp = doc.createElement(TAG_PROXY_PASSWORD);
        tmp.setAttribute(ATTR_ENCRYPTED, "false");
        setTextValue(tmp, "");
        root.appendChild(doc.createComment("Proxy Server Password"));
        root.appendChild(tmp);
        
        doc.appendChild(root);
        
     // Transormer erzeugen und Document speichern
        TransformerFactory tf = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", this.getClass().getClassLoader());
        // Empty strings allow no protocol, so the transformer fetches no external DTDs or
        // stylesheets.
        tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tf.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        DOMSource domsrc = new DOMSource(doc);
        StreamResult srs = new StreamResult(configFile);
        srs.setSystemId(configFile.getCanonicalPath());
        transformer.transform(domsrc, srs);
	}
	
	/**
	 * Sets the element's text by reusing its first Text child (a CDATA section counts, since it
	 * extends Text) or by appending a new text node when there is none; any other text children
	 * are left untouched. The elements in this class are freshly created, so a new node is always
	 * appended for them.
	 */
	private static void setTextValue(Element node, String value) {
		NodeList children = node.getChildNodes();
		Text textNode = null;
		for (int i=0; i<children.getLength(); i++) {
			Node item = children.item(i);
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
