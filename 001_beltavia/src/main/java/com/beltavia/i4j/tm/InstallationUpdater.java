/*
 * Updates and starts existing installations from within the installer. updateTaxManager accepts
 * only local configurations on non-server installations. It extracts the given module zip into
 * that configuration's library tree when the module is newer than the newest installed version
 * folder. updateConfiguration and startConfiguration both launch a separate JVM that runs the
 * loader jar with the configuration key. The first passes update flags, waits and maps the exit
 * code to UpdateStatus; the second returns right after starting. For server installations both
 * switch to the client configuration and run from the apps folder under the clients path.
 */
package com.beltavia.i4j.tm;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Logger;
import com.beltavia.i4j.drtax.Constants;
import com.beltavia.tm.config.ExistingConfiguration;
import com.beltavia.tm.config.UpdateStatus;
import com.beltavia.tm.model.IModuleChanger;
import com.beltavia.updater.Module2;
import com.beltavia.updater.ZipExtractorHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class InstallationUpdater implements IModuleChanger {
	private static final String STARTUP_CLASS  = "com.beltavia.tm.loader.Bootstrap";
	/**
	 * A relative path, so every launch must set the working directory to a folder that contains
	 * bin.
	 */
	private static final String CLASS_PATH     = "bin" + File.separator + "TmLoader.jar";
	private static final String ACTIVE_CONFIGURATION = "-active_configuration:";
	private static final String UPDATE_ALL = "-update_all";
	private static final String UPDATE_FROM = "-update_from";
	/**
	 * Added to every launch, after the java executable and before -cp.
	 */
	private static final String[] JVM_PARAMS = new String[]{
		"-Xmx512m",
		"-Dsun.java2d.noddraw=true",
		"-Dsun.java2d.opengl=false",
		"-Dsun.java2d.d3d=false",
		"-Dsun.java2d.metal=false" };
	private final InstallerContext m_context;
	
	public InstallationUpdater( InstallerContext ctx ) {
		m_context = ctx;
	}
	
	private final InstallerContext getInstallerContext() {
		return m_context;
	}

	/**
	 * update files of Tax Manager into Tax Manager local cache folder. That cache folder is only local, so it exists only for ClassicClient mode.
	 * @param cfgInfo - configuration to update
	 * @param tmModule - Module descriptor of installing module
	 * @param tmZip - File with Tax Manager
	 * @param cfg - existing configuration
	 * @return true if successful
	 */
	public boolean updateTaxManager( ConfigurationInfo cfgInfo, Module2 tmModule, File tmZip, ExistingConfiguration cfg ) {
		// Only LOCAL entries go on; RMI and REST entries point at a server and are refused.
		switch( cfgInfo.getConfigurationType() ) {
			case LOCAL:
				break;
			case REST:
			case RMI:
				Logger.getInstance().error( null, "Updating existing server installations from the installer is not supported" );
				return false;
		}
		// Even a local entry is refused when the existing installation is a server installation.
		if( cfg.isServerInstallation() ) {
			Logger.getInstance().error( null, "Updating existing server installations from the installer is not supported" );
			return false;
		}
		return updateTaxManagerLocal( cfgInfo, tmModule, tmZip );
	}

	/**
	 * start the Tax Manager and update cache of that module
	 */
	public UpdateStatus updateConfiguration( ConfigurationInfo cfgInfo, ExistingConfiguration cfg ) {
		File workDir = cfg.getInstallationPath();
		if( cfg.isServerInstallation() ) {
			// For server installations the cfgInfo passed in is replaced, so the key sent to the
			// loader comes from the client configuration.
			cfgInfo = cfg.getClientConfigurationInfo( m_context );
			workDir = new File( cfg.getClientsInstallationPath(), "apps" );
		}
        // Runs the loader on the same Java runtime as the installer.
        String javaPath = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        
        ArrayList< String > arguments = new ArrayList< String >();
        
        arguments.add( javaPath );
        arguments.addAll(Arrays.asList(JVM_PARAMS));
        arguments.add("-cp");
        arguments.add( CLASS_PATH );
        arguments.add( STARTUP_CLASS );
        // e.g. configuration key 1 gives the argument -active_configuration:1.
        arguments.add( ACTIVE_CONFIGURATION + Integer.toString( cfgInfo.getKey() ) );
        arguments.add( UPDATE_ALL );
        
		// When installing from media, the media directory follows -update_from as an extra
		// argument.
		if( Constants.isCDInstalltion( getInstallerContext() ) ) {
	    	File mediaDir  = Constants.getMediaDirectory( getInstallerContext() );
        	arguments.add( UPDATE_FROM );
        	arguments.add( mediaDir.getAbsolutePath() );
        }

        // CLASS_PATH is relative, so the child JVM resolves it against workDir.
        // The loader's output goes to the installer's own, so no full pipe can stop it.
        ProcessBuilder bld = new ProcessBuilder( arguments ).redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.INHERIT );
        bld.directory( workDir );
        try {
            Process process = bld.start();
            // Blocks until the child exits: exit code 0 means Completed, 2 means Cancelled, and
            // any other code, or an IOException from start, ends as Failed.
            int status = process.waitFor();
            switch( status ) {
            	case 0: 
            		return UpdateStatus.Completed;
            	case 2:
            		return UpdateStatus.Cancelled;
            	default:            		
            		break;
            }
        } catch( IOException e ) {
            Logger.getInstance().log( e );
        }
        catch( InterruptedException e ) {
        	// An interrupt of the waiting installer thread is reported as Cancelled; the child
        	// process is not stopped here.
        	return UpdateStatus.Cancelled;
        }
		return UpdateStatus.Failed;
	}

	private boolean updateTaxManagerLocal( ConfigurationInfo cfgInfo, Module2 tmModule, File tmZip ) {
		// 1. first of all find latest installed module
	    File destinationDir = tmModule.getInstallationRootDir( cfgInfo.getLibPath().getAbsolutePath() );
	    File moddir = destinationDir.getParentFile();
	    String installedVersion = getLatestVersion( moddir );
	    
	    // 2. compare it with the version of the passed module
	    if( tmModule.isNewer( installedVersion ) ) {
	    	// 3. module is newer than installed one, so update it
		    return extractModule( tmZip, destinationDir );
	    }
	    // Nothing newer to extract.
	    return true;
	}
	
	private String getLatestVersion( File moddir ) {
	    // listFiles returns null when moddir is missing or is not a directory; that is treated as
	    // no version installed.
	    File[] versions = moddir.listFiles( new DirectoryFiler() );
	    File chosenFile = null;
	    
	    if( versions != null ) {
		    for( File dir : versions ) {
		    	// Keeps the highest name according to Constants.compareVersions; on a tie the
		    	// folder listed first is kept.
		    	if( chosenFile == null )
		    		chosenFile = dir;
		    	else if( Constants.compareVersions( chosenFile.getName(), dir.getName() ) < 0 )
		    		chosenFile = dir;
		    }
	    }
	    // With no version folders, "0.0.0" is what the module's version is compared against.
	    if( chosenFile == null )
	    	return "0.0.0";
	    return chosenFile.getName();
	}
	
	public boolean extractModule( File moduleZip, File moduleDir ) {
	    try {
	    	// Creates the destination and its parents first. Only IOException is caught, so other
	    	// exceptions reach the caller.
	    	if( !moduleDir.exists() )
	    		moduleDir.mkdirs();
	        ZipExtractorHelper.extractZipFileToDirectory( getInstallerContext()
	        	, moduleZip
	        	, moduleDir );
	    }
	    catch( IOException e ) {
	        Util.logError( this, e.toString() );
	        return false;
	    }
		return true;
	}
	
	/**
	 * Starts the loader without update flags and returns without waiting; an IOException from
	 * start goes to the caller.
	 */
	public void startConfiguration( ExistingConfiguration cfg ) throws IOException {
		File workDir = cfg.getInstallationPath();
		ConfigurationInfo cfgInfo = cfg.getConfigInfo();
		if( cfg.isServerInstallation() ) {
			cfgInfo = cfg.getClientConfigurationInfo( m_context );
			workDir = new File( cfg.getClientsInstallationPath(), "apps" );
		}
		
        String javaPath = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        
        ArrayList< String > arguments = new ArrayList< String >();
        
        arguments.add( javaPath );
        arguments.addAll(Arrays.asList(JVM_PARAMS));
        arguments.add("-cp");
        arguments.add( CLASS_PATH );
        arguments.add( STARTUP_CLASS );
        arguments.add( ACTIVE_CONFIGURATION + Integer.toString( cfgInfo.getKey() ) );
        
        ProcessBuilder bld = new ProcessBuilder( arguments );
        bld.directory( workDir );
		bld.start();
	}
}
