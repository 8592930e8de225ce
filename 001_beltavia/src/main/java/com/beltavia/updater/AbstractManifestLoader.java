/*
 * Works out the comma-separated list of modules the installer will install and makes sure each
 * listed module has an entry in the AllModuleDefinitions map. getModuleList reads a module list
 * XML document either from a file on the installation media or from a POST to the mirror server's
 * GetModules endpoint. If neither yields a document, it falls back to compiler variables. The
 * mirror server URL is fetched once by GET from AutoupdateUrl plus GetServer and cached in the
 * installer context until resetMirrorServer clears it. Each HTTP connection uses the proxy
 * settings from the installer context.
 */
package com.beltavia.updater;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.beltavia.i4j.drtax.Constants;
import com.beltavia.i4j.IOTools;
import com.beltavia.tm.config.AllModuleDefinitions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class AbstractManifestLoader
{
	private final static String UTF_8 = "UTF-8";
    private final static String ERROR_SPACE = "Error ";
	/**
	 * Installer context that every Constants lookup reads and writes; the cached mirror URL and
	 * the saved mandatory module list live there, not in this object.
	 */
	private final InstallerContext				m_ctx;

	/**
	 * Element and attribute names for the manifest XML, made available to subclasses; none of them
	 * is read in this class.
	 */
	protected static final String TAG_MANIFEST = "manifest";
    protected static final String TAG_MODULES = "modules";
    protected static final String TAG_MODULE = "module";
    protected static final String TAG_PRODUCTS = "products";
    protected static final String TAG_PRODUCT = "product";
    protected static final String TAG_YEAR = "year";
    protected static final String TAG_TYPE = "type";
    protected static final String TAG_VERSION = "version";
    protected static final String TAG_PROPERTY = "property";
    protected static final String TAG_ARCH = "architecture";
    protected static final String TAG_LANGUAGE = "language";
    protected static final String TAG_DEPENDS = "depends";

    protected static final String ATTR_NAME = "name";
    protected static final String ATTR_VALUE = "value";
    protected static final String ATTR_URL = "relativeUrl";
    protected static final String ATTR_SEVERITY = "severity";
    protected static final String ATTR_RELEASED = "released";
    protected static final String ATTR_LENGTH = "length";
    protected static final String ATTR_TYPE = "type";
    protected static final String ATTR_YEAR = "year";

    /**
     * File name searched under the media's Data/modules directory by loadCDModuleList.
     */
    private static final String MODULE_LIST_FILE = "ProductModuleList.xml";

    protected static final String ATTR_COMMENT = "comment";
    protected static final String ATTR_MANDATORY = "mandatory";
    protected static final String ATTR_SERVER = "server";

	/**
	 * Proxy authenticator class
	 */
	protected static class ProxyAuthenticator extends Authenticator
	{
		private String m_userName;
		private char[] m_password;

		/**
		 * A null password becomes an empty array, so getPasswordAuthentication never passes null
		 * to PasswordAuthentication, whose constructor copies the array.
		 */
		public ProxyAuthenticator(String proxyUser, String proxyPwd)
		{
			super();
			m_userName = proxyUser;
			if (proxyPwd != null)
			{
				m_password = proxyPwd.toCharArray();
			}
			else
			{
				m_password = new char[0];
			}
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication()
		{
			// Only the proxy gets the credentials, no other host that asks.
			if (getRequestorType() != RequestorType.PROXY)
			{
				return null;
			}
			return new PasswordAuthentication(m_userName, m_password);
		}
	}

	protected AbstractManifestLoader(InstallerContext context)
	{
		m_ctx = context;
	}

	protected InstallerContext getInstallerContext()
	{
		return m_ctx;
	}

	/**
	 * Returns one fixed token per platform; Windows is tested first, then macOS, and any other
	 * system falls through to the last value.
	 */
	protected String getArchitectureList()
	{
		if (Util.isWindows())
			return "x86";
		else if (Util.isMacOS())
			return "ppc";
		else
			return "i386";
	}

	protected String getModuleList() throws Exception
    {
        // Bit 1 of the installation type marks a server installation
        boolean isServer = (Constants.getInstallationType(m_ctx) & 1) != 0;
        // Chooses the module list source: media installs read only the local file, all others only
        // the web service; neither path falls back to the other.
        boolean isCD = Constants.isCDInstalltion(m_ctx);

        Document doc = null;

        if (isCD)
            doc = loadCDModuleList();
        else
            doc = loadWebModuleList(Constants.getUpdaterProductId(m_ctx));

        ModuleListParser modlist = null;
        if (doc != null)
            modlist = new ModuleListParser(doc);

        String mandatory;
        String optional;

        // A null document, whether from a missing file or a failed or rejected download, leads to
        // the compiler variable branch below.
        if (modlist != null)
        {
            mandatory = modlist.getMandatorySimpleList(isServer);
            optional = modlist.getOptionalSimpleList(isServer);
            
            // Save it for use in Dynamic variables
            Constants.setMandatoryModulesList(m_ctx, mandatory);
        }
        else
        {
            String varPrefix = "Standalone";
            if (isServer)
                varPrefix = "Server";

            String varName = varPrefix + "MandatoryModules";
            // Variable names depend on the install kind, e.g. a server install reads
            // ServerMandatoryModules and ServerOptionalModules. The mandatory list is saved before
            // the optional variable is checked, so it stays saved even if that check throws.
            mandatory = m_ctx.getCompilerVariable(varName);
            if (mandatory == null)
                throw new Exception("Variable compiler:" + varName + " is not defined");
            Constants.setMandatoryModulesList(m_ctx, mandatory);

            varName = varPrefix + "OptionalModules";
            optional = m_ctx.getCompilerVariable(varName);
            if (optional == null)
                throw new Exception("Variable compiler:" + varName + " is not defined");
        }
        
        // Add the Server Installer if its a server installation
        if (isServer)
        {
            // A missing ServerInstallerModule is only logged, so the install goes on without it.
            // Otherwise it is appended: mandatory "core" becomes "core,srv", and an empty
            // mandatory list becomes just "srv".
            String serverInstallerModule = m_ctx.getCompilerVariable("ServerInstallerModule");
            
            if (serverInstallerModule == null)
            {
                Util.logError(this, "Variable 'ServerInstallerModule' is not defined");
            }
            else
            {
                if (mandatory.length() > 0)
                    mandatory += "," + serverInstallerModule;
                else
                    mandatory = serverInstallerModule;
                
                // Save it for use in Dynamic variables
                Constants.setMandatoryModulesList(m_ctx, mandatory);
            }
        }

        
        // Make sure that the mandatory modules are set as type System.Mandatory
        Map<String, AllModuleDefinitions.ModuleDefinition> modules = AllModuleDefinitions.modules();
        
        // Each mandatory name that is defined and marked toInstall gets a fresh System.Mandatory
        // definition written back into the map, keeping its toInstall flag; names not yet defined
        // are added as mandatory and to be installed.
        String[] mandModList = mandatory.split(",");
        for (String modName : mandModList)
        {
            AllModuleDefinitions.ModuleDefinition def = null;
                            
            if (modules.containsKey(modName))
            {
                def = modules.get(modName);
                if ("System.Mandatory".equals(def.appType) == false && def.toInstall)
                {
                    Util.logInfo(this, "Changing Type of module " + modName + " to MANDATORY");
                    def = new AllModuleDefinitions.ModuleDefinition("System.Mandatory", def.toInstall);
                    modules.put(modName, def);
                }
            }
            else
            {
                def = new AllModuleDefinitions.ModuleDefinition("System.Mandatory", true);
                modules.put(modName, def);
            }
        }
        
        
        // Make sure that ALL modules from the list are defined
        String[] optModList = optional.split(",");
        // Optional names already in the map keep their existing definition; only unknown names are
        // added, as Special.Hidden and to be installed.
        for (String modName : optModList)
        {
            AllModuleDefinitions.ModuleDefinition def = null;
            
            if (!modules.containsKey(modName))
            {
                Util.logInfo(this, "Module '"+modName+"' was not defined in AllModuleDefinitions, adding it as hidden module");
                def = new AllModuleDefinitions.ModuleDefinition("Special.Hidden", true);
                modules.put(modName, def);
            }
        }
        
        // Return module list
        if (mandatory.length() > 0 && optional.length() > 0)
            return mandatory + "," + optional;
        else
            return mandatory + optional;
    }

	/**
	 * Load modules list - if possible, or return NULL
	 */
	private Document loadWebModuleList(String productId)
    {
        // Every failure, including a missing mirror URL or a non-200 reply, ends in a logged error
        // and a null return, which sends getModuleList to its fallback.
        try
        {
            URL updUrl = getModuleListURL();
            if (updUrl == null)
            {
                Util.logError(this, "Error constructing Autoupdate Url");
                return null;
            }
            
            InputStream in = getUrlInputStream(updUrl, productId);
            
            // Load XML
            return loadXml(in);
        }
        catch  (Throwable e)
        {
            // Ignore ... we loading modules list from web is "soft"
            Util.logError(this, "Error loading modules list - "+e.toString());
            return null;
        }
    }

	/**
	 * Sends the productId POST and returns the response body only for HTTP 200; any other status
	 * becomes an IOException such as "Error 404 - Not Found". On the https branch, non-IO
	 * throwables are rewrapped so callers see only IOException.
	 */
	private InputStream getUrlInputStream(URL url, String productId) throws IOException
	{
		Proxy proxy = getProxy();

		if (url.getProtocol().equals("https"))
		{
			try
			{
				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(proxy);
				prepareModuleListConnection(connection, productId);
				// getResponseCode comes after prepareModuleListConnection has written and closed
				// the request body, because HttpURLConnection allows no further writing once the
				// response has been read.
				int status = connection.getResponseCode();

				if (status == HttpURLConnection.HTTP_OK)
				{
					return new BufferedInputStream(connection.getInputStream());
				}

				throw new IOException(ERROR_SPACE + status + " - " + connection.getResponseMessage());
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Throwable t)
			{
				throw new IOException(t.toString());
			}
		}
		HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
		prepareModuleListConnection(connection, productId);
		int status = connection.getResponseCode();

		if (status == HttpURLConnection.HTTP_OK)
		{
			return new BufferedInputStream(connection.getInputStream());
		}

		throw new IOException(ERROR_SPACE + status + " - " + connection.getResponseMessage());
	}

	/**
	 * Same status handling as getUrlInputStream, but it sends a plain GET with no body, used to
	 * ask for the mirror server address.
	 */
	private InputStream getUrlInputStreamMirrorServer(URL url) throws IOException
	{
		Proxy proxy = getProxy();

		if (url.getProtocol().equals("https"))
		{
			try
			{
				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(proxy);
				prepareGetMirrorConnection(connection);
				int status = connection.getResponseCode();

				if (status == HttpURLConnection.HTTP_OK)
				{
					return new BufferedInputStream(connection.getInputStream());
				}

				throw new IOException(ERROR_SPACE + status + " - " + connection.getResponseMessage());
			}
			catch (IOException e)
			{
				throw e;
			}
			catch (Throwable t)
			{
				throw new IOException(t.toString());
			}
		}
		HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
		prepareGetMirrorConnection(connection);
		int status = connection.getResponseCode();

		if (status == HttpURLConnection.HTTP_OK)
		{
			return new BufferedInputStream(connection.getInputStream());
		}

		throw new IOException(ERROR_SPACE + status + " - " + connection.getResponseMessage());
	}

	/**
	 * All request settings must be made before connect, because HttpURLConnection rejects changes
	 * to them once the connection is open.
	 */
	private void prepareGetMirrorConnection(HttpURLConnection connection) throws IOException
	{
		connection.setDoOutput(false);
		connection.setDoInput(true);
		connection.setRequestMethod("GET");
		connection.setRequestProperty("Accept", "text/plain");
		connection.setRequestProperty("Cache-Control", "no-cache");
    	
		connection.connect();
	}

	private void prepareModuleListConnection(HttpURLConnection connection, String productId) throws IOException
    {
		// setDoOutput(true) is required so getOutputStream can be used for the form-encoded body
		// written after connect.
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Accept", "*/*");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("Cache-Control", "no-cache");
    	
		connection.connect();

		OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
    	
        // An empty prefix gives a body with exactly one pair, e.g. productId "A B" is sent as
        // "productId=A+B".
        writeParameter(wr, "", "productId", productId);
    	
        wr.flush();
        wr.close();
    }

	/**
	 * Both commands are appended straight to a base URL without adding a separator, so each base
	 * must already end with one.
	 */
	private final static String GET_MODULES_CMD = "GetModules";
	private final static String GET_MIRROR_CMD = "GetServer";

	/**
	 * Reads the whole GET response as UTF-8 text and treats it as the mirror base URL. It adds a
	 * trailing slash, so "host/path" becomes "host/path/", and caches it so later calls skip the
	 * request.
	 */
	private String downloadMirrorServerUrl() throws IOException
	{
		String strUrl = Constants.getAutoupdateUrl(getInstallerContext());

		if (strUrl == null)
			throw new MalformedURLException("Variable compiler:AutoupdateUrl is not defined");

		URL url = new URL(strUrl + GET_MIRROR_CMD);
		InputStream in = getUrlInputStreamMirrorServer(url);
		String mirrorUrl = IOTools.copyStreamToString(in, UTF_8);

		if (!mirrorUrl.endsWith("/"))
		{
			mirrorUrl += "/";
		}

		Util.logInfo(null, "Using mirror: "+mirrorUrl);
		
		Constants.setMirrorserverUrl(getInstallerContext(), mirrorUrl);

		return mirrorUrl;
	}

	/**
	 * Returns the cached mirror URL when one is set, otherwise downloads and caches it; a failed
	 * download throws IOException and caches nothing.
	 */
	public String getMirrorServerUrl() throws IOException
	{
		String mirrorUrl = Constants.getMirrorServerUrl(getInstallerContext());

		if (mirrorUrl == null)
			mirrorUrl = downloadMirrorServerUrl();

		return mirrorUrl;
	}

	/**
	 * Clearing the cached value makes the next getMirrorServerUrl call request the mirror address
	 * again.
	 */
	protected void resetMirrorServer()
	{
		Constants.setMirrorserverUrl(getInstallerContext(), null);
	}
	
    protected URL getModuleListURL() throws IOException {
        String strUrl = getMirrorServerUrl();
        
        if (strUrl == null)
            throw new IOException("Failed to get mirror server");

        // The result is the mirror base followed directly by GetModules, relying on the trailing
        // slash added in downloadMirrorServerUrl.
        return new URL(strUrl + GET_MODULES_CMD);
    }

	/**
	 * Load modules list from the installation media, or return NULL
	 */
	private Document loadCDModuleList() throws IOException
	{
		// The list is expected at <media>/Data/modules/ProductModuleList.xml; a missing path or a
		// directory of that name returns null without logging.
		File mediaDir = Constants.getMediaDirectory(getInstallerContext());
		File dataDir = new File(mediaDir, "Data");
		File modulesDir = new File(dataDir, "modules");
		File modListFile = new File(modulesDir, MODULE_LIST_FILE);

		if (!modListFile.exists() || !modListFile.isFile())
			return null;
		
		// try-with-resources closes the file even when parsing throws; parse errors are logged and
		// turned into null.
		try (FileInputStream fis = new FileInputStream(modListFile))
		{
    		// Load XML
    		return loadXml(fis);
		}
        catch  (Exception e)
        {
            // Ignore ... we loading modules list from CD is "soft"
            Util.logError(this, "Error loading modules list - "+e.toString());
            return null;
        }		
	}

	protected Proxy getProxy()
	{
		// With no proxy host configured, connections go direct; otherwise an HTTP proxy on the
		// configured host and port is used for both http and https URLs.
		if (Constants.getProxyHost(getInstallerContext()) != null)
		{
			Proxy proxy = null;
			String proxyHost = Constants.getProxyHost(getInstallerContext());
			int proxyPort = Constants.getProxyPort(getInstallerContext());
			InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
			proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
			String proxyUser = Constants.getProxyUser(getInstallerContext());
			String proxyPwd = Constants.getProxyPassword(getInstallerContext());

			if (proxyUser != null && proxyUser.length() > 0)
			{
				// Authenticator.setDefault is process-wide, so these credentials answer every
				// later proxy authentication request in the JVM. The authenticator is set only
				// when a non-empty user name is configured.
				Authenticator.setDefault(new ProxyAuthenticator(proxyUser, proxyPwd));
			}
			return proxy;
		}
		return Proxy.NO_PROXY;
	}

    private Document loadXml(InputStream is) throws ParserConfigurationException, SAXException, IOException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this feature set, any DOCTYPE in the input makes parse throw SAXException; a parser
        // that does not support the feature makes setFeature throw ParserConfigurationException.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder docbuilder = factory.newDocumentBuilder();
        
        return docbuilder.parse(is);
    }
    
    /**
     * Writes one form pair as prefix, key, "=" and value, with key and value URL-encoded as UTF-8;
     * callers pass "&" or similar as prefix to join pairs. A null value makes URLEncoder throw
     * NullPointerException.
     */
    protected void writeParameter(OutputStreamWriter wr, String prefix, String key, String value) throws IOException
    {
        StringBuilder buf = new StringBuilder();
        buf.append(prefix);
        buf.append(URLEncoder.encode(key, UTF_8));
        buf.append("=");
        buf.append(URLEncoder.encode(value, UTF_8));

        wr.write(buf.toString());
    }
}
