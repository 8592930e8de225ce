/*
 * Holds two client setup settings, a server URL and a relative network client directory, and moves
 * them between the installer context and a setup XML file. One constructor takes them from the
 * context; the other parses an existing file and fails with SAXException on any structural
 * problem. saveConfiguration writes them back as a version 2 document, so reading a version 1
 * file, which stored name and port, and saving it yields the url form.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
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
import org.xml.sax.SAXException;

public class ClientSetupConfiguration
{
	private static final String TAG_SETUP             = "setup";
	private static final String TAG_SERVER_CONNECTION = "server-connection";
	private static final String TAG_NET_CLIENT_DIR    = "net-client";
	private static final String ATTR_VERSION          = "version";
	private static final String ATTR_NAME             = "name";
	private static final String ATTR_PORT             = "port";
	private static final String ATTR_PATH             = "relpath";
	private static final String ATTR_URL              = "url";
	/**
	 * Highest file version understood; files with version 1 or 2 are read, and saving always
	 * writes this one.
	 */
	private static final int    VERSION               = 2;
	
	private String m_netClientDir;
	private String m_serverUrl;
	
	public ClientSetupConfiguration (InstallerContext ctx)
	{ 
		m_serverUrl = Constants.getServerUrl(ctx);
		// Kept relative, two levels up: a directory name netclient becomes ../../netclient.
		m_netClientDir = "../../" + Constants.getNetClientDirName(ctx);
	}
	
	public ClientSetupConfiguration (File configFile) throws 
	  ParserConfigurationException, FactoryConfigurationError, SAXException, IOException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With this feature set, any document that declares a DOCTYPE is refused during parsing.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder docbuilder = factory.newDocumentBuilder();
		Document doc = docbuilder.parse(configFile);
		
		parseDocument(doc);
	}
	
	private void parseDocument(Document doc) throws SAXException
	{
		Element root = doc.getDocumentElement();
		if ( !TAG_SETUP.equals(root.getNodeName()) )
			throw new SAXException("Invalid XML structure: root element is named incorrectly ["+root.getNodeName()+"]");
		
		// A missing version attribute reads as an empty string, so parseInt throws
		// NumberFormatException rather than SAXException.
		int version = Integer.parseInt(root.getAttribute(ATTR_VERSION));
		if ( version < 1 )
			throw new SAXException("Invalid configuration version:  ["+version+"]");
		if ( version > VERSION )
			throw new SAXException("Configuration file version is wrong expected version - "+VERSION+", file version - "+version);
		NodeList list = root.getElementsByTagName(TAG_SERVER_CONNECTION);
		if ( list!=null && list.getLength()==1 )
		{
			Element con = (Element) list.item(0);
			switch (version)
			{
				case 1:
				{
					// version 1 stored server name and port instead of a url
					String srv = con.getAttribute(ATTR_NAME);
					String port = con.getAttribute(ATTR_PORT);						
					String url = "https://"+srv+":"+port;
					// Without both, the url stays empty and is refused below.
					if ( srv.length() > 0 && port.length() > 0 )
						con.setAttribute(ATTR_URL, url);						
				}
				case VERSION:
					break;
				default:
					throw new SAXException ("Unsupported version of the configuration file - "+version);	
			}
			final String url = con.getAttribute(ATTR_URL);
			if(url != null && url.length() >= 1)
				m_serverUrl = url;
			else
				throw new SAXException("server connection: url attribute is missing or empty");
			// The net-client element must also appear exactly once with a non-empty relpath, and
			// it is found anywhere below the root.
			list = root.getElementsByTagName(TAG_NET_CLIENT_DIR);
			if(list != null && list.getLength() == 1)
			{
				Element netClient = (Element) list.item(0);
				final String path = netClient.getAttribute(ATTR_PATH);
				if(path != null && path.length() >= 1)
					m_netClientDir = path;
				else
					throw new SAXException("network client: relpath attribute is missing or empty");
			}
			else
				throw new SAXException("Configuration contains 0 or more then one "+TAG_NET_CLIENT_DIR+" tag");  
		}
		else
			throw new SAXException("Configuration contains 0 or more then one "+TAG_SERVER_CONNECTION+" tag");
	}
	
	public String getUrl()
	{ return m_serverUrl; }

	public String getNetClientDir()
	{ return m_netClientDir; }
	
	/**
	 * Builds a fresh document: a setup root with the current version, a server-connection element
	 * with the url, and a net-client element with relpath. It then writes it as indented UTF-8 XML
	 * to the given file.
	 */
	public void saveConfiguration (File setupXml) throws
	  ParserConfigurationException, FactoryConfigurationError, TransformerException
	{
		
		Document doc = null ;
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("setup");
		root.setAttribute("version", Integer.toString(VERSION));
		
		Element tmp = doc.createElement("server-connection");
		tmp.setAttribute("url", getUrl());
		root.appendChild(tmp);
		tmp = doc.createElement(TAG_NET_CLIENT_DIR);
		tmp.setAttribute(ATTR_PATH, getNetClientDir());
		root.appendChild(tmp);

		doc.appendChild(root);
		
		// Names the JDK's internal XSLTC factory class, loaded through this class's loader,
		// instead of the default lookup; the two empty properties then allow no protocols for
		// external DTDs or stylesheets.
		TransformerFactory tf = TransformerFactory.
		  newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", 
		    getClass().getClassLoader());
		
		tf.setAttribute ("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
		tf.setAttribute ("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
		
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty("encoding", "utf-8");
		transformer.setOutputProperty("method", "xml");
		transformer.setOutputProperty("indent", "yes");
		
		DOMSource domsrc = new DOMSource (doc);
		
		StreamResult srs = new StreamResult (setupXml);
		srs.setSystemId(setupXml.getAbsolutePath());
		
		transformer.transform(domsrc, srs);
	}
	
	/**
	 * The first Text child found gets the new value; if there is none, a new text node is
	 * appended.
	 */
	static void setTextValue (Element node, String value)
	{
		NodeList children = node.getChildNodes();
		Text textNode = null;
		for ( int i=0; i<children.getLength(); i++ )
		{
			Node item = children.item(i);
			if ( item instanceof Text )
			{
				textNode = (Text)item;
				break;
			}
		}
		
		if ( textNode==null )
		{
			textNode = node.getOwnerDocument().createTextNode(value);
			node.appendChild(textNode);
		}
		else
			textNode.setNodeValue(value);
	}
}
