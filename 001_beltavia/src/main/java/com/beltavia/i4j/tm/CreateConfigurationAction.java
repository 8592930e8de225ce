/*
 * An install4j action that writes the runtime configuration for a new installation. It creates a
 * configuration XML and module descriptor files under the installation data path, then writes
 * app.xml as an XML properties file into the installation directory. install reads the
 * installation type first and returns early for thin clients. It then resolves four compiler
 * variables, the remote server URL for connected clients, and a database configuration chosen by
 * the DB type string. A missing required variable cancels the installer with
 * UserCanceledException, while an unknown database type or a failure while writing files is logged
 * and reported by returning false. Every file it writes is registered for removal on uninstall.
 */
package com.beltavia.i4j.tm;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.beltavia.i4j.drtax.Constants;
import com.beltavia.tm.config.H2DbConfiguration;
import com.beltavia.tm.config.IDbConfiguration;
import com.beltavia.tm.config.MsSqlDbConfiguration;
import com.beltavia.tm.config.PostgreSqlDbConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * An "Create Configuration" action to set TM properties that are created at this installation
 */
public class CreateConfigurationAction extends AbstractInstallAction {
	private static final String SPACE_IS_NOT_DEFINED = " is not defined";
	private static final String VARIABLE_SPACE = "Variable ";

	private static final String DEF_DBNAME = "DrTaxDB";
	private static final String DEF_DBUSER = "sa";
	private static final String DEF_DBPASSWORD = "Administrator";
	
	/**
	 * Set through the bean property below; when true, install reads the variable names with a
	 * type-specific prefix.
	 */
	private boolean m_useInstallationTypePrefix = false; // by default installation type prefix is off

	public boolean isUseInstallationTypePrefix() {
		return m_useInstallationTypePrefix;
	}

	public void setUseInstallationTypePrefix( boolean useInstallationTypePrefix ) {
		this.m_useInstallationTypePrefix = useInstallationTypePrefix;
	}
	
	/**
	 * Returns true on success and also for thin clients, where nothing is created; returns false
	 * on an unknown database type or a write failure.
	 */
	@SuppressWarnings("resource")
	public boolean install( InstallerContext context ) throws UserCanceledException {
		// check we are running at Client installation Or Server mode
		int instType = Constants.getInstallationType( context );
		// at InstallOnce installation there is no need to create additional installation of TM
		if( instType == Constants.INSTALLATION_TYPE_THIN_CLIENT )
			return true;
		// where to store configuration files
		String dataPath = Constants.getInstallationDataPath( context );
		// The data path is needed before anything is created, so a null path aborts the whole
		// installer rather than only this action.
		if( dataPath == null ) {
			Util.logError( this, "Variable DataPath is not defined" );
			throw new UserCanceledException( "Variable InstallationDataPath is not defined" );
		}
		
		// get values to Loader. Check it has Server prefix or Standalone prefix or not.
		String varModuleBase = "MODULE_BASE";
		String varModuleType = "MODULE_TYPE";
		String varModuleName = "MODULE_NAME";
		String varStartupClass = "STARTUP_CLASS";
		
		// Server and standalone builds share this action: with prefixing on, a type with the
		// server bit reads e.g. SERVER_MODULE_BASE, and any other type reads
		// STANDALONE_MODULE_BASE.
		if( isUseInstallationTypePrefix() ) {
			// IF : We have Virtual install type - Server or Standalone, in files that depend on type we need to change names of Variables!
			String prefix = "STANDALONE_";
			if( (instType & Constants.INSTALLATION_TYPE_SERVER) != 0 )
				prefix = "SERVER_";
			// modify names
			varModuleBase = prefix + varModuleBase;
			varModuleType = prefix + varModuleType;
			varModuleName = prefix + varModuleName;
			varStartupClass = prefix + varStartupClass;
		}
		
		// Each of the four values is mandatory, and the first missing one is logged and cancels
		// the installer. The plain unprefixed names are still used as keys when the values go into
		// app.xml.
		String moduleBase = context.getCompilerVariable( varModuleBase );
		if( moduleBase == null ) {
			Util.logError( this, VARIABLE_SPACE + varModuleBase + SPACE_IS_NOT_DEFINED );
			throw new UserCanceledException( VARIABLE_SPACE + varModuleBase + SPACE_IS_NOT_DEFINED );
		}
		String moduleType = context.getCompilerVariable( varModuleType );
		if( moduleType == null ) {
			Util.logError( this, VARIABLE_SPACE + varModuleType + SPACE_IS_NOT_DEFINED );
			throw new UserCanceledException( VARIABLE_SPACE + varModuleType + SPACE_IS_NOT_DEFINED );
		}
		String moduleName = context.getCompilerVariable( varModuleName );
		if( moduleName == null ) {
			Util.logError( this, VARIABLE_SPACE + varModuleName + SPACE_IS_NOT_DEFINED );
			throw new UserCanceledException( VARIABLE_SPACE + varModuleName + SPACE_IS_NOT_DEFINED );
		}
		String className = context.getCompilerVariable( varStartupClass );
		if( className == null ) {
			Util.logError( this, VARIABLE_SPACE + varStartupClass + SPACE_IS_NOT_DEFINED );
			throw new UserCanceledException( VARIABLE_SPACE + varStartupClass + SPACE_IS_NOT_DEFINED );
		}
		
		String serverUrl = "";
		// Only the exact connected-client type needs a server URL, and an empty URL is rejected
		// the same way as a missing one.
		if( instType == Constants.INSTALLATION_TYPE_CONNECTED_CLIENT ) {
			// client asks for server url
			serverUrl = Constants.getServerUrl( context );
			if( serverUrl.length() < 1 ) {
				Util.logError( this, "Variable \"RemoteServerUrl\" is not defined or is empty" );
				throw new UserCanceledException( "Variable \"RemoteServerUrl\" is not defined or is empty" );
			}
		}
		
		// check whether installation is client-server or not
		String configFileName = "configuration.xml";
		// The server bit selects server.xml, so any combined type that includes it also gets
		// server.xml; all other types get configuration.xml.
		if( (instType & Constants.INSTALLATION_TYPE_SERVER) != 0 )
			configFileName = "server.xml";
		
		// now init configuration
		File configFile = new File( dataPath, configFileName );
		File libFile = new File( dataPath, "lib" );
		File dbPath = new File( dataPath, "db" );
		// Creates db, and the data path itself if it is missing, before the configuration is
		// written.
		dbPath.mkdirs();
		
		// Repeats the server-bit test on a fresh read of the type; it decides between a server and
		// a client configuration and whether a server descriptor is written.
		final boolean isServer = (Constants.getInstallationType( context ) & Constants.INSTALLATION_TYPE_SERVER) != 0;
		
		String dbType = Constants.getDBType(context);
		IDbConfiguration dbConf = null;
		int srvPort = 0;
		if( isServer) {
			// Only server installations read a port; for clients srvPort stays 0 and is never
			// passed on.
			srvPort = Constants.getServerPort(context );
		}
		// Matching is exact and case-sensitive, so any other value, e.g. "Postgres", leaves dbConf
		// null and is handled below. A null dbType would make the switch throw
		// NullPointerException.
		switch( dbType ) {
			case "MSSQL":
				// libFile is dataPath/lib, so its parent is the data path itself; the SQL Server
				// configuration gets that path as its first argument.
				dbConf = new MsSqlDbConfiguration( libFile.getParentFile().getAbsolutePath()
						, Constants.getSqlServerHostName( context )					
					, Constants.getSqlServerInstance( context )
					, Constants.getSqlServerPort( context )
					, Constants.isSqlServerUsingPort( context )
					, Constants.getSqlServerDatabase( context )
					, Constants.getSqlServerUserName( context )
					, Constants.getSqlServerPassword( context ) );
				break;
			case "H2":
				// we should enable h2 local mode
				dbConf = new H2DbConfiguration( Constants.getInstallationDataPath( context )
						, DEF_DBNAME
						, DEF_DBUSER
						, DEF_DBPASSWORD );
				break;
			case "PostgreSQL Server":
				dbConf = new PostgreSqlDbConfiguration( Constants.getPostgresServerHostName( context )
						, Constants.getPostgresServerPort( context )
						, Constants.getPostgresServerDatabase( context )
						, Constants.getPostgresServerUserName( context )
						, Constants.getPostgresServerPassword( context ) );
				break;
		}
		if( dbConf == null ) {
			Util.logError( this, "Database type is unknown [" + dbType + "]" );
			return false;
		}

		// first of all - configuration.xml
		try {
			// Server configurations take three extra integers (0, the server port, 0); client
			// configurations take only the file, the database configuration, the lib path and the
			// context.
			if( isServer ) {
				com.beltavia.tm.config.Configuration.newServerConfiguration( configFile
						, dbConf
						, libFile.getAbsolutePath()
						, context
						, 0
						, srvPort
						, 0 );
			}
		
			else {
				com.beltavia.tm.config.Configuration.newConfiguration( configFile, dbConf, libFile.getAbsolutePath(), context );
			}
			// Registered only after the configuration call returns, so a failed write leaves
			// nothing registered for uninstall.
			context.registerUninstallFile( configFile );
		
			// save descriptor of client module to lib\ClientMainModule.dat
			com.beltavia.tm.bootstrap.impl.AbstractLauncher.saveClientDescriptor( libFile, "$module:DrTaxCore2:1:S" );
			// save descriptor of server module to lib\ServerMainModule.dat when starting install as server
			context.registerUninstallFile( new File( libFile, "ClientMainModule.dat" ) );
			// The client descriptor is written for every installation that gets this far; server
			// installations also get the server module descriptor.
			if( isServer ) {
				com.beltavia.tm.bootstrap.impl.AbstractLauncher.saveServerDescriptorFile( libFile, "$module:DrTaxServerCore2:1:S" );
				context.registerUninstallFile( new File( libFile, "ServerMainModule.dat" ) );
			}
			
		}
		catch( Throwable e1 ) {
			// Any Throwable, errors from the configuration library included, becomes a logged
			// failure and a false result for the installer.
			Util.logError( this, e1.toString() );
			return false;
		}
		
		// second - app.xml
		File installDir = context.getInstallationDirectory();
		File appXml = new File( installDir, "app.xml" );
		// TM saves its properties into app.xml in XML format ...
		Properties iniProps = new Properties();
		
		// The stream is opened before any property is set, so app.xml is created or truncated even
		// if storing it fails later.
		try( FileOutputStream fos = new FileOutputStream( appXml ) ) {
			// A connected client gets two entries and makes entry 1, the server URL, active. Entry
			// 0 keeps the local configuration file, and the cache folder points at lib. Every
			// other type gets a single active entry 0.
			if( instType == Constants.INSTALLATION_TYPE_CONNECTED_CLIENT ) {
				iniProps.setProperty( "ACTIVE_CONFIGURATION", "1" );
				iniProps.setProperty( "CONFIGURATION_0", configFile.getCanonicalPath() );
				iniProps.setProperty( "CONFIGURATION_1", serverUrl );
				iniProps.setProperty( "LOCAL_CACHE_FOLDER", libFile.getCanonicalPath() );
			}
			else {
				// server-client variant setup, or Debug server-client
				iniProps.setProperty( "ACTIVE_CONFIGURATION", "0" );
				iniProps.setProperty( "CONFIGURATION_0", configFile.getCanonicalPath() );
			}
		
			iniProps.setProperty( "MODULE_BASE", moduleBase );
			iniProps.setProperty( "MODULE_TYPE", moduleType );
			iniProps.setProperty( "MODULE_NAME", moduleName );
			iniProps.setProperty( "STARTUP_CLASS", className );
		
			// Exact equality: only the plain server type gets the log folder entry, not a combined
			// type that contains the server bit.
			if( instType == Constants.INSTALLATION_TYPE_SERVER )
				iniProps.setProperty( "SERVER_LOG_FOLDER", "logs" );
		
			// InstallationParser reads this file back with loadFromXML and scans it for the
			// CONFIGURATION_n keys written above.
			iniProps.storeToXML( fos, "" );

			context.registerUninstallFile( appXml );
		}
		catch( Throwable e1 ) {
			Util.logError( this, e1.toString() );
			return false;
		}
		return true;
	}
}
