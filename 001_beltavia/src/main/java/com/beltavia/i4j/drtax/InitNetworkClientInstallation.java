/*
 * Prepares a network-client installation before the screens act on it. The client type in the
 * context picks the Desktop or Notebook path. Each path reads setup_configuration.xml from the
 * installer's media directory, records the installation type, selects the matching component and
 * stores the server URL from that file. Both paths end in initLocations, which reuses the
 * directory of a previous installation found in the install registry or falls back to the base
 * class defaults, and which also fills InstallationDataPath. A missing XML file or an unknown
 * client type ends the action with UserCanceledException; other failures are shown, logged and
 * become a false result.
 */
package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.install4j.api.context.InstallationComponentSetup;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.registry.InstallRegistry;
import com.install4j.runtime.installer.platform.UserInfo;
import com.beltavia.i4j.AbstractInitAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

public class InitNetworkClientInstallation extends AbstractInitAction {

	public InitNetworkClientInstallation()
	{
		super();
	}

	@Override
	public boolean install(InstallerContext context) throws UserCanceledException {
		String clientType = Constants.getClientType(context);
		
		// Without full admin rights the program group is switched off for either client type,
		// before the type is even checked.
		if ( ! UserInfo.hasFullAdminRights() )
		{
			context.setVariable("sys.programGroupDisabled", Boolean.TRUE);
		}

		if ( "Desktop".equals(clientType) )
		{
			return initDesktopClient(context);
		}
		else if ( "Notebook".equals(clientType) )
		{
			return initNotebookClient(context);
		}
		else
		{
			// Any value other than the two exact strings, including null, cancels the installation
			// and shows the value in brackets.
			throw new UserCanceledException("The CLIENT_TYPE is unknown ["+clientType+"]");
		}
	}
	
	@Override
	protected boolean isServerInstallation() {
		return false;
	}
	
	private boolean initDesktopClient(InstallerContext context) throws UserCanceledException
	{
		File mediaDir = Constants.getMediaDirectory(context);
		File setupXml = new File(mediaDir, "setup_configuration.xml");
		
		// Check if the XML file exist
		if ( ! setupXml.exists() )
		{
			// This is thrown before the try block, so it reaches the caller instead of being shown
			// as a dialog and turned into false below.
			throw new UserCanceledException("Setup XML file is not found in the same directory with installer");
		}
		
		try {
			ClientSetupConfiguration conf = new ClientSetupConfiguration(setupXml);
			
			// The directory named in the XML is resolved against the media directory, so moving
			// the installer away from it fails the check below with an IOException that the
			// handler catches.
			File netClientDir = new File(mediaDir, conf.getNetClientDir());
			
			if ( ! netClientDir.exists() )
				throw new IOException("Network client directory ["+netClientDir.getCanonicalPath()+"] not found. Did you move Client Setup?");

			// Select the installation type as Network Client
			context.setVariable("InstallationType", Constants.INSTALLATION_TYPE_THIN_CLIENT);
			// The canonical path is stored, so later steps get an absolute, normalized location
			// rather than one relative to the media directory.
			Constants.setNetworkClientPath(context, netClientDir.getCanonicalPath());
			selectComponent(context, "Desktop");
			return setServerInfo(context, conf);
		} catch (Throwable e) {
			Util.showErrorMessage(e.getMessage());
			Util.logError(e, "Unexpected exception - " + e.getMessage());
			return false;
		}
	}

	private boolean initNotebookClient(InstallerContext context) throws UserCanceledException
	{
		File mediaDir = Constants.getMediaDirectory(context);
		File setupXml = new File(mediaDir, "setup_configuration.xml");
		
		// Check if the XML file exist
		if ( ! setupXml.exists() )
		{
			throw new UserCanceledException("Setup XML file is not found in the same directory with installer");
		}
		
		try {
			ClientSetupConfiguration conf = new ClientSetupConfiguration(setupXml);
			
			// Select the installation type as Notebook Client
			context.setVariable("InstallationType", Constants.INSTALLATION_TYPE_CONNECTED_CLIENT);
			selectComponent(context, "Notebook");
			return setServerInfo(context, conf);
		} catch (Throwable e) {
			Util.showErrorMessage(e.getMessage());
			Util.logError(e, "Unexpected exception - " + e.getMessage());
			return false;
		}		
	}

	@SuppressWarnings("rawtypes")
	private void selectComponent(InstallerContext context, String name) {
		Iterator iterator = context.getInstallationComponents().iterator();
		while (iterator.hasNext())
		{
			InstallationComponentSetup component = (InstallationComponentSetup) iterator.next();
			boolean isSelected = name.equals(component.getName());
			component.setSelected(isSelected);
		}
	}

	private boolean setServerInfo(InstallerContext context, ClientSetupConfiguration conf) {
		// The URL is stored before the locations are set, and the result of initLocations becomes
		// the action's result.
		Constants.setServerUrl(context, conf.getUrl());

		return initLocations(context);
	}

	@Override
	protected boolean initLocations( InstallerContext context )
	{
		// Looks up a previous installation for this application id; a null or blank result counts
		// as a fresh install and leads to the defaults at the bottom.
		String appId = context.getApplicationId();
		String instDirPath = InstallRegistry.getInstallationDir(appId);
		
		if ( instDirPath != null && instDirPath.trim().length() > 0 )
		{
			File instDir = new File(instDirPath);
			
			context.setInstallationDirectory(instDir);
			
			try 
			{
				// Reads the data path saved by the earlier install so that a reinstall keeps its
				// data location. For example, a saved value of only spaces trims to length 0 and
				// the default data path is used instead.
				File varStorage = new File(instDir, ".install4j/variables.conf");
    			if ( varStorage.exists() )
    			{
    				Properties vars = new Properties();
    				try (FileInputStream fis = new FileInputStream(varStorage))
    			    {
    					vars.load(fis);
    			    }
    				
    				String dataPath = vars.getProperty("InstallationDataPath", "");
    				
    				if ( dataPath.trim().length() < 1 )
    				{
    					File dataPathFile = getDefaultDataPath(context);
    					context.setVariable("InstallationDataPath", dataPathFile.getAbsolutePath());
    				}
    				else
    				{
    					context.setVariable("InstallationDataPath", dataPath);
    				}
    			}
    			else
    			{
    				File dataPath = getDefaultDataPath(context);
    				context.setVariable("InstallationDataPath", dataPath.getAbsolutePath());
    			}
			}
			catch ( Exception ex )
			{
				// Any read failure is logged and falls back to the default data path, and the
				// method still returns true because the installation directory is already set.
				Util.logError(ex, "Exception when reading previous installation properties");
				File dataPath = getDefaultDataPath(context);
				context.setVariable("InstallationDataPath", dataPath.getAbsolutePath());
			}
			
			return true;
		}
		
		// the default installation path
		File f = getDefaultInstallationPath(context);
		context.setInstallationDirectory(f);
		
		f = getDefaultDataPath(context);
		context.setVariable("InstallationDataPath", f.getAbsolutePath());
		
		return true;
	}
}
