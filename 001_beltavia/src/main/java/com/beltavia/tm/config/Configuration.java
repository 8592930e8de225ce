/*
 * Builds, writes and reads the XML configuration file of an installation. newConfiguration and
 * newServerConfiguration first build a complete DOM in memory and then hand it to
 * writeConfiguration. Database values come from an IDbConfiguration, while proxy, metaserver and
 * installation-type values come from the installer context. writeConfiguration serializes the DOM
 * as indented UTF-8 XML over the target file. The server variant builds the same client document
 * and then appends a server-parameters block to the same root. Passwords pass through
 * setEncryptedTextValue, which uses the one static cipher shared by every call, and
 * loadConfiguration only parses an existing file back into a Document without interpreting its
 * values.
 */
package com.beltavia.tm.config;

import com.install4j.api.context.InstallerContext;
import com.beltavia.i4j.drtax.Constants;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Configuration
{
    /**
     * Literal text used for boolean settings and for the value of the encrypted attribute.
     */
    private static final String         TRUE                        = "true";
    private static final String         FALSE                       = "false";
    private static final String         TAG_CONFIGURATION           = "configuration";
    private static final String         TAG_DBCONNECTION            = "db-connection";
    private static final String         TAG_SKIN                    = "skin";
    private static final String         TAG_DBURL                   = "db-url";
    /**
     * Same tag name as TAG_PROXY_USER, just as TAG_DBPASSWORD equals TAG_PROXY_PASSWORD. These
     * elements differ only by their parent, db-connection or proxy, so any lookup by name must
     * start from the right parent element.
     */
    private static final String         TAG_DBUSER                  = "username";
    private static final String         TAG_DBPASSWORD              = "password";
    private static final String         ATTR_ENCRYPTED              = "encrypted";
    private static final String         TAG_AUTOUPDATE_MODE         = "update-mode";
    /**
     * Visible outside the class, unlike most tag names here, as is the protected
     * form-metaserver-url tag below.
     */
    public static final String          TAG_LIBROOT                 = "lib-location";
    private static final String         TAG_UPDATE                  = "update";
    private static final String         TAG_SERVERURL               = "server-url";

    private static final String         TAG_PROXY                   = "proxy";

    private static final String         TAG_PROXY_HOST              = "host";
    private static final String         TAG_PROXY_PORT              = "port";
    private static final String         TAG_PROXY_USER              = "username";
    private static final String         TAG_PROXY_PASSWORD          = "password";
    private static final String         TAG_AUTHORIZATION           = "authorization";
    private static final String         TAG_AUTH_PROVIDER           = "provider";
    protected static final String       TAG_FORMMETASERVERURL       = "form-metaserver-url";
    private static final String         TAG_MAX_OPENED_DOCUMENTS    = "max-opened-documents";
    private static final String         TAG_DRLEX_SERVER_URL        = "drlex-server-url";
    private static final String         TAG_ID                      = "id";
    private static final String         TAG_MASS_DELETE             = "mass-delete";
    private static final String         TAG_BACKUP_ON_DELETE        = "backup-before-mass-delete";
    private static final String         TAG_COMPLETED_DOCS_READONLY = "set-completed-docs-to-readonly";
    private static final String         TAG_PAGE_SIZE               = "fetch-page-size";
    private static final String         TAG_SHOW_SECURITY_STEP      = "show-security-step";
    private static final String         TAG_SHOW_COMMENT            = "show-comment";
    private static final String         TAG_COMPARE_CLERKS          = "compare-clerks";
    private static final String         TAG_MANDATORY_NAME_FOR_CLERKS = "mandatory-name-for-clerks";
    private static final String         TAG_ENFORCE_SECURITY        = "enforce-security";
    private static final String         TAG_HIDE_FULL_ACCESS_SECURITY = "hide-full-access-security";
    private static final String         TAG_SERVER_PARAMETERS       = "server-parameters";
    private static final String         TAG_DB_FOLDER               = "db-data-folder";
    private static final String         TAG_REGISTRY_PORT           = "rmi-registry-port";
    private static final String         TAG_REMOBJECT_PORT          = "rmi-objects-port";
    private static final String         TAG_RMI_HOST                = "rmi-server-host";
    private static final String         TAG_HEARTBEAT_INTERVAL      = "heartbeat-interval";
    private static final String         TAG_MAX_VERSIONS            = "max-doc-versions";
    private static final String         TAG_PROTOCOL                = "protocol";
    private static final String         TAG_OCR_ON_IMAGE_DOCUMENTS  = "ocr-on-image-documents";
    private static final String         TAG_IMAGE_DOCUMENT_RECOGNITION = "image-document-recognition";
    private static final String         TAG_AUTO_DELETE_ATTACHMENTS = "auto-delete-attachments";
    private static final String         TAG_ENABLE_SNAPSHARE        = "enable-snapshare";
    private static final String         TAG_NOTES_PROTECTED         = "protect-notes";
    private static final String         TAG_JRE_VERSION             = "jre-version";
    
    /**
     * Written as the version attribute of every newly built root element, through getVersion.
     */
    private static final int            configFileVersion           = 32;
    private static final String         cipherKey                   = "CIPHER_KEY_PLACEHOLDER";
    private static final String         cipherIV                    = "95_-46";
    /**
     * Created once when the class loads and shared by every setEncryptedTextValue call. The key is
     * not held by the helper; it is passed on each encode call instead.
     */
    private static SalsaHelper          cipher                      = new SalsaHelper(cipherIV);
    private static final int            DEF_MAX_OPENED_DOCUMENTS    = 5;
    private static final String         DEF_ID                      = "Default";
    /**
     * Default fetch-page-size values. The server value is used when the low bit of the
     * installation type is set, and the local value is used otherwise.
     */
    private static final int            DEF_PAGE_SIZE_LOCAL         = 500;
    private static final int            DEF_PAGE_SIZE_SERVER        = 100;
    private static final int            DEF_VERSIONS_TO_KEEP        = 5;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Configuration()
    {

    }

    public static void newConfiguration(File configFile, IDbConfiguration dbConf, String libPath,
        InstallerContext ctx) throws TransformerException, ParserConfigurationException,
        FactoryConfigurationError
    {
        // The document is built completely before anything is written, so a failure while reading
        // dbConf or the context leaves configFile untouched.
        Document doc = makeEmptyConfiguration(dbConf, libPath, ctx);
        writeConfiguration(configFile, doc);
    }

    public static void newServerConfiguration(File configFile, IDbConfiguration dbConf,
        String libPath, InstallerContext ctx, int orientDbPort, int rmiPort, int objPort)
        throws Exception
    {
        // orientDbPort is passed on but not used by the builder. The builder throws for the
        // OrientDB skin before anything reaches the file.
        Document doc = makeEmptyServerConfiguration(dbConf, libPath, ctx, orientDbPort, rmiPort,
            objPort);
        writeConfiguration(configFile, doc);
    }

    public static Document loadConfiguration(File configFile) throws Exception
    {
        // The checks run in this order (null, missing path, directory) so each case gets its own
        // message before the parser is ever involved.
        if (configFile == null)
        {
            throw new Exception("Configuration file is null");
        }
        if (!configFile.exists())
        {
            throw new Exception("Configuration file '" + configFile.getAbsolutePath()
                + "' does not exist.");
        }
        if (configFile.isDirectory())
        {
            throw new Exception("Configuration. Path '" + configFile.getAbsolutePath()
                + "' is not a file");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this feature on, any DOCTYPE declaration in the file makes parse fail instead of
        // loading the file. If the factory does not support the feature, setFeature itself throws
        // ParserConfigurationException.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        DocumentBuilder docbuilder = factory.newDocumentBuilder();
        // Syntax errors in the file surface here as exceptions from parse. Callers read the
        // returned DOM themselves.
        return docbuilder.parse(configFile);
    }

    private static void writeConfiguration(File configFile, Document doc)
        throws TransformerFactoryConfigurationError, TransformerException
    {
        // The JDK's built-in XSLTC factory is requested by class name through this class's loader,
        // so newInstance does not pick up whatever other transformer factory happens to be on the
        // classpath.
        TransformerFactory factory = TransformerFactory.newInstance(
            "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl",
            Configuration.class.getClassLoader());
        // These JAXP access properties are set on the factory before newTransformer, so they apply
        // to the transformer created from it.
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This indent-width key is specific to the Xalan-based transformer. If it is rejected, the
        // error is ignored and the file is still indented because INDENT is on, just with the
        // transformer's default width.
        try
        {
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        }
        catch (Throwable e)
        {
        }
        DOMSource domsrc = new DOMSource(doc);
        StreamResult srs = new StreamResult(configFile);
        // Replaces the URI-form system id that the File constructor set with the plain absolute
        // path.
        srs.setSystemId(configFile.getAbsolutePath());
        // Writes straight over configFile; no temporary copy is made first.
        transformer.transform(domsrc, srs);
    }

    /**
     * Generates an empty configuration document
     */
    public static Document makeEmptyConfiguration(IDbConfiguration dbConf, String libPath,
            InstallerContext ctx)
            throws ParserConfigurationException, FactoryConfigurationError
    {
        // The root is built detached and its children are appended in the order they will appear
        // in the file, each preceded by a comment node describing it. The root is attached to the
        // document only at the end.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement(TAG_CONFIGURATION);
        root.setAttribute("version", Integer.toString(getVersion()));
        root.appendChild(doc.createComment("Configuration ID (must me alpanumeric)"));
        Element tmp = doc.createElement(TAG_ID);
        setTextValue(tmp, DEF_ID);
        root.appendChild(tmp);

        root.appendChild(doc.createComment("Database connection Parameters"));
        Element dbc = doc.createElement(TAG_DBCONNECTION);

        dbc.appendChild(doc.createComment("Database Skin. Supported Values are: H2, PostgreSQL and MSSQL"));
        tmp = doc.createElement(TAG_SKIN);
        // Skin, URL and user are taken unchanged from dbConf; only the password goes through
        // encryption.
        setTextValue(tmp, dbConf.getSkinName());
        dbc.appendChild(tmp);

        dbc.appendChild(doc.createComment("Database connection string"));
        tmp = doc.createElement(TAG_DBURL);
        setTextValue(tmp, dbConf.getDbUrl());
        dbc.appendChild(tmp);

        dbc.appendChild(doc.createComment("DB User name"));
        tmp = doc.createElement(TAG_DBUSER);
        setTextValue(tmp, dbConf.getDbUser());
        dbc.appendChild(tmp);

        dbc.appendChild(doc.createComment("DB User Password"));
        tmp = doc.createElement(TAG_DBPASSWORD);
        // Besides the encoded text, the element gets encrypted="true", which marks its value as
        // encoded.
        setEncryptedTextValue(tmp, dbConf.getDbPassword());
        dbc.appendChild(tmp);

        root.appendChild(dbc);
        root.appendChild(doc.createComment("Automatic update mode: 0-Manual update, 1-Update installed, 2-Update all"));
        tmp = doc.createElement(TAG_AUTOUPDATE_MODE);
        setTextValue(tmp, "1");
        root.appendChild(tmp);
        root.appendChild(doc.createComment("Location of the Tax Modules (Shared directory)"));
        tmp = doc.createElement(TAG_LIBROOT);
        setTextValue(tmp, libPath);
        root.appendChild(tmp);

        root.appendChild(doc.createComment("Autoupdate Server configuration Parameters"));

        Element upd = doc.createElement(TAG_UPDATE);
        upd.appendChild(doc.createComment("Autoupdate Server Url"));
        tmp = doc.createElement(TAG_SERVERURL);
        setTextValue(tmp, "https://update.example/");
        upd.appendChild(tmp);
        root.appendChild(upd);

        Element proxy = doc.createElement(TAG_PROXY);
        tmp = doc.createElement(TAG_PROXY_HOST);
        // notNull turns a missing host into an empty string, because trim would throw on null.
        // User and password also go through notNull, but only the host is trimmed.
        String proxyHost = notNull(Constants.getProxyHost(ctx)).trim();
        setTextValue(tmp, proxyHost);
        proxy.appendChild(doc.createComment("Proxy Server hostname"));
        proxy.appendChild(tmp);
        tmp = doc.createElement(TAG_PROXY_PORT);
        // The int port from the context is written as decimal text, for example 8080 becomes
        // "8080".
        setTextValue(tmp, Integer.toString(Constants.getProxyPort(ctx)));
        proxy.appendChild(doc.createComment("Proxy Server port number"));
        proxy.appendChild(tmp);
        tmp = doc.createElement(TAG_PROXY_USER);
        setTextValue(tmp, notNull(Constants.getProxyUser(ctx)));
        proxy.appendChild(doc.createComment("Proxy Server Username"));
        proxy.appendChild(tmp);
        tmp = doc.createElement(TAG_PROXY_PASSWORD);
        // Encrypted like the database password; a null proxy password is turned into an empty
        // string before encoding.
        setEncryptedTextValue(tmp, notNull(Constants.getProxyPassword(ctx)));
        proxy.appendChild(doc.createComment("Proxy Server Password"));
        proxy.appendChild(tmp);
        root.appendChild(doc.createComment("Proxy Server Configuration"));
        root.appendChild(proxy);

        Element auth = doc.createElement(TAG_AUTHORIZATION);
        Element param = doc.createElement(TAG_AUTH_PROVIDER);
        setTextValue(param, "Simple");
        auth.appendChild(doc.createComment("Authorization provider name: Simple, Autologin-AD etc."));

        auth.appendChild(param);
        root.appendChild(doc.createComment("Authorization provider"));
        root.appendChild(auth);
        tmp = doc.createElement(TAG_FORMMETASERVERURL);
        // Written exactly as returned; unlike the proxy values, it does not go through notNull.
        setTextValue(tmp, Constants.getFormMetaServerUrl(ctx));
        root.appendChild(doc.createComment("Global Form Metaserver URL"));
        root.appendChild(tmp);
        tmp = doc.createElement(TAG_MAX_OPENED_DOCUMENTS);
        setTextValue(tmp, Integer.toString(DEF_MAX_OPENED_DOCUMENTS));
        root.appendChild(doc.createComment("Maximal number of simultaneously opened documents"));
        root.appendChild(tmp);
        tmp = doc.createElement(TAG_DRLEX_SERVER_URL);
        setTextValue(tmp, "");
        root.appendChild(doc.createComment("Custom DrLex server URL"));
        root.appendChild(tmp);

        tmp = doc.createElement(TAG_MASS_DELETE);
        setTextValue(tmp, FALSE);
        root.appendChild(doc.createComment("Allow delete of multiple documents"));
        root.appendChild(tmp);

        tmp = doc.createElement(TAG_BACKUP_ON_DELETE);
        setTextValue(tmp, TRUE);
        root.appendChild(doc.createComment("Enforce Backup before multiple document deletion"));
        root.appendChild(tmp);

        tmp = doc.createElement(TAG_COMPLETED_DOCS_READONLY);
        setTextValue(tmp, TRUE);
        root.appendChild(doc.createComment("Mark completed documents as readonly"));
        root.appendChild(tmp);

        // bit 1 of the installation type marks a server installation
        boolean isServer = (Constants.getInstallationType(ctx) & 1) != 0;
        // Worked example: installation type 3 has the low bit set, so the page size is 100; type 2
        // does not, so it is 500.
        tmp = doc.createElement(TAG_PAGE_SIZE);
        if (isServer)
        {
            setTextValue(tmp, Integer.toString(DEF_PAGE_SIZE_SERVER));
        }
        else
        {
            setTextValue(tmp, Integer.toString(DEF_PAGE_SIZE_LOCAL));
        }
        root.appendChild(doc.createComment("Page Size for fetching lists from DB"));
        root.appendChild(tmp);

        tmp = doc.createElement(TAG_SHOW_COMMENT);
        setTextValue(tmp, TRUE);
        root.appendChild(doc.createComment("Show comments on document opening"));
        root.appendChild(tmp);
        
        
        tmp = doc.createElement(TAG_ENFORCE_SECURITY);
        setTextValue(tmp, FALSE);
        root.appendChild(doc.createComment("Use groups of current user as default security settings for new mandants instead of full-access mode"));
        root.appendChild(tmp);

        tmp = doc.createElement(TAG_SHOW_SECURITY_STEP);
        setTextValue(tmp, FALSE);
        root.appendChild(doc.createComment("Show security step when creating new documents"));
        root.appendChild(tmp);
        
        tmp = doc.createElement(TAG_HIDE_FULL_ACCESS_SECURITY);
        setTextValue(tmp, FALSE);
        root.appendChild(doc.createComment("Hide option to set security to the full-access for non-admin users"));
        root.appendChild(tmp);
        
        tmp = doc.createElement(TAG_MAX_VERSIONS);
        // The default written here is 5. The range given in the comment is not checked anywhere in
        // this method.
        setTextValue(tmp, Integer.toString(DEF_VERSIONS_TO_KEEP));
        root.appendChild(doc.createComment("Maximal number of document versions to keep 0..50"));
        root.appendChild(tmp);

        tmp = doc.createElement(TAG_COMPARE_CLERKS);
        setTextValue(tmp, TRUE);
        root.appendChild(doc.createComment("Compare clerks on quit declaration"));
        root.appendChild(tmp);

        tmp = doc.createElement(TAG_MANDATORY_NAME_FOR_CLERKS);
        setTextValue(tmp, TRUE);
        root.appendChild(doc.createComment("Mandatory name for clerk and client manager"));
        root.appendChild(tmp);
        
        tmp = doc.createElement(TAG_OCR_ON_IMAGE_DOCUMENTS);
        setTextValue(tmp, FALSE);
        root.appendChild(doc.createComment("Enable OCR on image documents for full text search"));
        root.appendChild(tmp);
        
        tmp = doc.createElement(TAG_IMAGE_DOCUMENT_RECOGNITION);
        setTextValue(tmp, TRUE);
        root.appendChild(doc.createComment("Enable OCR-based (image) document type recognition"));
        root.appendChild(tmp);

        tmp = doc.createElement(TAG_AUTO_DELETE_ATTACHMENTS);
        setTextValue(tmp, FALSE);
        root.appendChild(doc.createComment("Automatically delete attachments"));
        root.appendChild(tmp);
        
        tmp = doc.createElement(TAG_ENABLE_SNAPSHARE);
        setTextValue(tmp, TRUE);
        root.appendChild(doc.createComment("Enable connection to the Snap.Share server"));
        root.appendChild(tmp);

        tmp = doc.createElement(TAG_NOTES_PROTECTED);
        setTextValue(tmp, FALSE);
        root.appendChild(doc.createComment("Mandant/Document notes can be changed/deleted only by the owner or Administrator"));
        root.appendChild(tmp);
        
        tmp = doc.createElement(TAG_JRE_VERSION);
        setTextValue(tmp, "0");
        root.appendChild(doc.createComment("JRE Version to use for the Dr. Tax Client. 0 - means use default"));
        root.appendChild(tmp);
                
        // Attaching the root last is what lets makeEmptyServerConfiguration find it through
        // getDocumentElement.
        doc.appendChild(root);
        return doc;
    }

    /**
     * Maps null to an empty string so values from the installer context can be trimmed and written
     * without a null check.
     */
    private static String notNull(String str)
    {
        return str == null ? "" : str;
    }

    private static Document makeEmptyServerConfiguration(IDbConfiguration dbConf, String libPath,
        InstallerContext ctx, int orientDbPort, int rmiPort, int objPort) throws Exception
    {
        // Starts from the full client document, so a server file holds every client setting plus
        // one server-parameters element.
        Document doc = makeEmptyConfiguration(dbConf, libPath, ctx);
        Element root = doc.getDocumentElement();

        // add server specific parameters

        Element srvParams = doc.createElement(TAG_SERVER_PARAMETERS);
        // Exact, case-sensitive match on the skin name. It runs after the client part has been
        // built, so that work is discarded when this throws.
        if ("OrientDB".equals(dbConf.getSkinName()))
        {
            throw new Exception("OrientDB database is not supported anymore");
        }
        srvParams.appendChild(doc.createComment("Database Data Folder"));
        Element tmp = doc.createElement(TAG_DB_FOLDER);
        // The data-folder element gets no text node at all, whereas rmi-server-host below gets one
        // whose value is empty.
        srvParams.appendChild(tmp);
        srvParams.appendChild(doc.createComment("Server access Port"));
        Element tmp1 = doc.createElement(TAG_REGISTRY_PORT);
        // rmiPort is written to the registry port and objPort to the remote-objects port, both as
        // decimal text.
        setTextValue(tmp1, Integer.toString(rmiPort));
        srvParams.appendChild(tmp1);
        srvParams.appendChild(doc.createComment("RMI Remote Objects Port"));
        tmp1 = doc.createElement(TAG_REMOBJECT_PORT);
        setTextValue(tmp1, Integer.toString(objPort));
        srvParams.appendChild(tmp1);
        srvParams.appendChild(doc.createComment("RMI server Host (for multihomed servers)"));
        tmp1 = doc.createElement(TAG_RMI_HOST);
        setTextValue(tmp1, "");
        srvParams.appendChild(tmp1);

        srvParams.appendChild(doc.createComment("Heartbeat interval in millisconds. Default is 10000"));
        tmp1 = doc.createElement(TAG_HEARTBEAT_INTERVAL);
        setTextValue(tmp1, "10000");
        srvParams.appendChild(tmp1);
        
        srvParams.appendChild(doc.createComment("Client/Server protocol: can be 'rmi' or 'https'"));
        tmp1 = doc.createElement(TAG_PROTOCOL);
        // New server files default to the https protocol.
        setTextValue(tmp1, "https");
        srvParams.appendChild(tmp1);
        
        // Appended after every client setting, so it becomes the root's last child.
        root.appendChild(srvParams);        
        return doc;
    }

    /**
     * Returns the version of the configuration file
     */
    private static int getVersion()
    {
        return configFileVersion;
    }

    /**
     * Replaces the value of the first Text child, or appends a new text node when there is none.
     * Comments and any later text nodes are left as they are. Because CDATASection extends Text, a
     * CDATA child also counts as the first text node. For example, an element holding "a" ends up
     * holding "b" after a call with "b", and an empty element gains one text node.
     */
    static void setTextValue(Element node, String value)
    {
        NodeList children = node.getChildNodes();
        Text textNode = null;
        for (int i = 0; i < children.getLength(); i++)
        {
            Node item = children.item(i);
            if (item instanceof Text)
            {
                textNode = (Text) item;
                break;
            }
        }
        if (textNode == null)
        {
            // create a new text node

            textNode = node.getOwnerDocument().createTextNode(value);
            node.appendChild(textNode);
        }
        else
        {
            textNode.setNodeValue(value);
        }
    }

    /**
     * Sets the attribute first and then stores the encoded text from the shared cipher and fixed
     * key. A repeat call on the same element replaces the text, and the attribute stays "true".
     */
    static void setEncryptedTextValue(Element node, String value)
    {
        node.setAttribute(ATTR_ENCRYPTED, TRUE);
        setTextValue(node, cipher.encode(cipherKey, value));
    }
}
