/*
 * Reads an existing installation directory back into an ExistingInstallation. Both public entry
 * points parse app.xml, which fills the configuration map from valid CONFIGURATION_n entries and
 * sets the updatable flag from MODULE_NAME. parseInstallation also requires the .install4j
 * directory and reads the installation type and clients path from its response.varfile. It returns
 * a result only when the installation is updatable. The map and the flags are instance state: the
 * map is cleared on each app.xml parse, while the type, clients path and updatable flag keep
 * values from earlier calls. Every failure is logged and turned into a null return.
 */
package com.beltavia.i4j.tm;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Logger;
import com.beltavia.i4j.drtax.Constants;
import com.beltavia.tm.config.ExistingInstallation;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

public class InstallationParser {
	private static final String APOS_NOT_FOUND = "' not found";
	private final InstallerContext m_ctx;
	private final File m_installationDir;
	/**
	 * Keyed by the number after CONFIGURATION_ and passed to each returned ExistingInstallation.
	 */
	private final HashMap< Integer, ConfigurationInfo > m_configurations;
	private int m_installationType;
	private String m_clientInstPath;
	private boolean m_updatable;
	
	public InstallationParser( String installationDir, InstallerContext context ) {
		m_ctx = context;
		m_installationDir = new File( installationDir );
		m_configurations = new HashMap< Integer, ConfigurationInfo >();
		// Stays -1 until parseInstall4jDir reads the response file, which only parseInstallation
		// calls.
		m_installationType = -1;
		m_clientInstPath = null;
		m_updatable = false;
	}
	
	private File getInstallationDir() {
		return m_installationDir;
	}
	
	private void logMessage( String msg ) {
		Logger.getInstance().error( null, msg );
	}
	
	/**
	 * A lighter check for client installations: only app.xml must exist, the updatable flag is
	 * ignored, and the result is always created with false as the server flag.
	 */
	public ExistingInstallation parseClientInstallation() {
		File instDir = getInstallationDir();
		if( instDir.exists() && instDir.isDirectory() ) {
			File appXml = new File( instDir, "app.xml" );
			if( appXml.exists() ) {
				try {
					parseAppXml( appXml );
					ExistingInstallation retval = new ExistingInstallation( instDir, false );
					retval.setConfigurations( m_configurations );
					retval.setClientsInstallationPath( m_clientInstPath );
					return retval;
				}
				catch( Exception e ) {
					logMessage( e.getMessage() );
				}
			}
			else
				logMessage( "File '" + appXml.getAbsolutePath() + APOS_NOT_FOUND );
		}
		else
			logMessage( "Installation directory '" + instDir.getAbsolutePath() + APOS_NOT_FOUND );
		return null;
	}
	
	public ExistingInstallation parseInstallation() {
		File instDir = getInstallationDir();
		if( instDir.exists() && instDir.isDirectory() ) {
			File appXml = new File( instDir, "app.xml" );
			File install4jDir = new File( instDir, ".install4j" );
			// All three conditions must hold; otherwise each missing piece is logged separately in
			// the else branch.
			if( appXml.exists() && install4jDir.exists() && install4jDir.isDirectory() ) {
				try {
					parseAppXml( appXml );
					parseInstall4jDir( install4jDir );
					// m_updatable is set only while parsing app.xml, so an app.xml without
					// MODULE_NAME leaves the value from an earlier call on this instance, or false
					// for a fresh parser.
					if( m_updatable ) {
						// The server flag uses exact equality with the server type read from the
						// response file.
						ExistingInstallation retval = new ExistingInstallation( instDir, m_installationType == Constants.INSTALLATION_TYPE_SERVER );
						retval.setConfigurations( m_configurations );
						retval.setClientsInstallationPath( m_clientInstPath );
						return retval;
					}
					else
						logMessage( "Dr. Tax Installation in '" + instDir.getAbsolutePath() + "' is not updateable." );
				}
				catch( Exception e ) {
					logMessage( e.getMessage() );
				}
			}
			else {
				if( !appXml.exists() )
					logMessage( "File '" + appXml.getAbsolutePath() + APOS_NOT_FOUND );
				if( !install4jDir.exists() || !install4jDir.isDirectory() )
					logMessage( "Installer directory '" + install4jDir.getAbsolutePath() + APOS_NOT_FOUND );
			}
		}
		else
			logMessage( "Installation directory '" + instDir.getAbsolutePath() + APOS_NOT_FOUND );
		return null;
	}
	
	private void parseInstall4jDir( File install4jDir ) throws Exception {
		File responseFile = new File( install4jDir, "response.varfile" );
		if( responseFile.exists() && responseFile.isFile() ) {
			try( FileInputStream ps = new FileInputStream( responseFile ) ) {
				Properties props = new Properties();
				props.load( ps );
				// A missing InstallationType$Integer key makes parseInt throw
				// NumberFormatException, which the caller catches and logs like any other failure.
				m_installationType = Integer.parseInt( props.getProperty( "InstallationType$Integer" ) );
				if( m_installationType == Constants.INSTALLATION_TYPE_SERVER )
					m_clientInstPath = props.getProperty( "InstallationClientsPath" );
			}
		}
		else
			throw new Exception( "Installation response file '" + responseFile.getAbsolutePath() + APOS_NOT_FOUND );
	}
	
	private void parseAppXml( File appXml ) throws Exception {
		m_configurations.clear();
		Properties props = loadAppXml( appXml );
		// loadAppXml returns empty properties on read or parse errors, so those cases and a file
		// with no entries all end here.
		if( props == null || props.isEmpty() )
			throw new Exception( "Failed to load '" + appXml.getAbsolutePath() + "' file." );
		Enumeration< Object > i = props.keys();
		while( i.hasMoreElements() ) {
			String key = i.nextElement().toString();
			// Only digits may follow the underscore: e.g. CONFIGURATION_12 is split into key 12,
			// and a digit run too large for int makes valueOf throw. Invalid entries are dropped,
			// so keys can have gaps.
			if( key != null && key.matches( "CONFIGURATION_\\d+" ) ) {
				String conf = props.getProperty( key );
				String[] parts = key.split( "_" );
				Integer confKey = Integer.valueOf( parts[1] );
				ConfigurationInfo ci = new ConfigurationInfo( confKey, conf );
				if( ci.isValid() )
					m_configurations.put( confKey, ci );
			}
			else if( "MODULE_NAME".equals( key ) ) {
				String startupModule = props.getProperty( key );
				// Properties keys come in no fixed order, but only the single MODULE_NAME key
				// touches the flag, so the order does not change the result.
				if( Constants.getStandaloneModuleName( m_ctx ).equals( startupModule ) )
					m_updatable = true;
				else if( Constants.getServerModuleName( m_ctx ).equals( startupModule ) )
					m_updatable = true;
				else {
					m_updatable = false;
				}
			}
		}
	}
	
	private Properties loadAppXml( File appXml ) {
		// Both callers have already checked that the file exists; if it is missing here, the empty
		// result makes parseAppXml report a load failure.
		if( !appXml.exists() )
			return new Properties();
		Properties props = new Properties();
		try( InputStream in = new FileInputStream( appXml ) ) {
			props.loadFromXML( in );
		}
		catch (Throwable e) { 
			e.printStackTrace( System.err );
			return new Properties();
		}
		return props;
	}
}
