/*
 * Classifies one numbered configuration entry by its path and decides whether it can be used. The
 * constructor stores the key and path and then runs parseConfiguration at once, so type, validity
 * and library path are fixed when construction returns. Paths starting with "rmi:" or "https:" are
 * accepted without touching the file system. Every other path is treated as a local configuration
 * file: it is loaded as XML and is valid only if its first lib-location element names an existing
 * directory. Failures are logged through the install4j logger instead of thrown, which leaves the
 * instance invalid.
 */
package com.beltavia.i4j.tm;

import com.install4j.runtime.installer.helper.Logger;
import com.beltavia.tm.config.Configuration;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ConfigurationInfo {
	private static final String RMI_PREFIX = "rmi:";
	private static final String REST_PREFIX = "https:";
	
	private final int m_key;
	private final String m_path;
	private ConfigurationType m_confType;
	private boolean m_valid;
	private String m_libPath;
	
	public ConfigurationInfo( int key, String path ) {
		m_key = key;
		m_path = path;
		m_confType = null;
		m_valid = false;
		m_libPath = "";
		parseConfiguration();
	}
	
	private void parseConfiguration() {
		if( getPath().startsWith( RMI_PREFIX ) ) {
			m_confType = ConfigurationType.RMI;
			m_valid = true;
			return;
		}
		// Checked after the RMI prefix; a path starting with "http:" fails both checks and falls
		// through to the local-file branch.
		if( getPath().startsWith( REST_PREFIX ) ) {
			m_confType = ConfigurationType.REST;
			m_valid = true;
			return;
		}
		// The type is set to LOCAL before loading, so a local entry that fails to load still
		// reports LOCAL, with isValid false.
		m_confType = ConfigurationType.LOCAL;
		try {
			Document doc = Configuration.loadConfiguration( new File( getPath() ) );
			m_libPath = getLibraryRootPath( doc );
			File test = new File( m_libPath );
			if( !test.exists() || !test.isDirectory() )
				throw new Exception( "Directory '" + test.getAbsolutePath() + "' not found" );
			m_valid = true;
		}
		catch( Exception e ) {
			logMessage( e.getMessage() );
		}
	}
	
	private String getLibraryRootPath( Document doc ) throws Exception {
		Element libRootPath = getRootParameter( doc, "lib-location" );
		return getTextValue( libRootPath );
	}
	
	private Element getRootParameter( Document doc, String tagName ) throws Exception {
		NodeList list = getDocumentRoot(doc).getElementsByTagName( tagName );
		if( list.getLength() < 1 )
			throw new Exception( "Configuration is corrupt, node <" + tagName + "> is missing" );
		// getElementsByTagName searches all descendants in document order, so only the first
		// lib-location found anywhere under the root is used.
		return (Element)list.item( 0 );
	}
	
	private Element getDocumentRoot( Document doc ) {
		return doc.getDocumentElement();
	}
	
	/**
	 * Returns the value of the first direct Text child only, e.g. lib-location holding C:\lib
	 * gives "C:\lib". CDATA sections are Text nodes and count too; an element with no text child
	 * yields "".
	 */
	private static String getTextValue( Element node ) {
		NodeList children = node.getChildNodes();
		Text textNode = null;
		for( int i = 0; i < children.getLength(); i++ ) {
			Node item = children.item( i );
			if( item instanceof Text ) {
				textNode = (Text)item;
				break;
			}
		}
		if( textNode != null )
			return textNode.getNodeValue();
		return "";
	}
	
	public int getKey() {
		return m_key;
	}
	
	public String getPath() {
		return m_path;
	}
	
	public ConfigurationType getConfigurationType() {
		return m_confType;
	}
	
	public boolean isValid() {
		return m_valid;
	}
	
	public File getLibPath() {
		return new File( m_libPath );
	}
	
	private void logMessage( String msg ) {
		Logger.getInstance().error( null, msg );
	}
	
}
