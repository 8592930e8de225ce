package com.beltavia.i4j;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.runtime.installer.platform.UserInfo;
import com.beltavia.i4j.drtax.Constants;
import com.beltavia.i4j.persistence.PersistenseManager;

import java.io.File;

/**
 * Base Class for all "Init" action for separate screens.
 * 
 */
public abstract class AbstractInitAction extends AbstractInstallAction {

	/** Folder on "Shared" for install Drtax client for all Mac's users */
	private static final String USERS_SHARED = "/Users/Shared";

	/** Directory for application installations on UNIX OS*/
	private static final String OPT = "/opt/";

	/** Directory for application installations on Mac OS*/
	private static final String APPLICATIONS = "/Applications/";

	/** JVM system property holding the user's home directory */
	private static final String USER_HOME = "user.home";

    /**
     * Initialize Installation/Data/Client locations
     * 
     * @param context current context
     * @return <code>true</code> if procedure was successful (should be always)
     */
    protected boolean initLocations(InstallerContext context) {

        PersistenseManager pm = PersistenseManager.getPersistenseManager(context);

        // check useful variables
        Integer oldInstType = pm.getInstallationType();
        // False when no earlier installation type was stored, so a first install never reuses
        // stored directories, nor does a switch to another installation type.
        boolean sameInstType = oldInstType != null && oldInstType.intValue() == Constants.getInstallationType(context);

        // check installation path
        String customInstDirPath = (String)context.getVariable("CustomizedProgramPath");
        String instDirPath = pm.getInstallationDir();

        // Precedence for each location: a value passed on the command line, then the stored
        // directory of an earlier install of the same type, then the platform default.
        if (customInstDirPath != null) {
            // installation dir came in from command line
            File instDir = new File(customInstDirPath);
            context.setInstallationDirectory(instDir);
        } else if (instDirPath != null && sameInstType) {
            // re-install
            File instDir = new File(instDirPath);
            context.setInstallationDirectory(instDir);
        } else {
            File f = getDefaultInstallationPath(context);
            context.setInstallationDirectory(f);
        }

        // check data path
        String customDataDirPath = (String) context.getVariable("CustomizedDataPath");
        String dataDir = pm.getDataDir();

        if (customDataDirPath != null) {
            // data dir came in from command line
            context.setVariable("InstallationDataPath", customDataDirPath);
        } else if (dataDir != null && sameInstType) {
            // re-install
            context.setVariable("InstallationDataPath", dataDir);
        } else {
            // Must run after the installation directory is set, because the Unix default data path
            // is derived from it.
            File f = getDefaultDataPath(context);
            context.setVariable("InstallationDataPath", f.getAbsolutePath());
        }

        // check clients path (only when installation type has bit 1 set)
        if ((Constants.getInstallationType(context) & Constants.INSTALLATION_TYPE_SERVER) != 0) {

            // Reached only when the installation type is odd, e.g. 1 or 3 but not 2. Otherwise
            // InstallationClientsPath is left as it was.
            String customisedClientsDirPath = (String) context.getVariable("CustomizedClientPath");
            String clientsDir = pm.getClientsDir();

            if (customisedClientsDirPath != null) {
                // clients dir came in from command line
                context.setVariable("InstallationClientsPath", customisedClientsDirPath);
            } else if (clientsDir != null && sameInstType) {
                // re-install
                context.setVariable("InstallationClientsPath", clientsDir);
            } else {
                File f = getDefaultClientPath(context);
                context.setVariable("InstallationClientsPath", f.getAbsolutePath());
            }
        }

        // No branch reports failure, so this is always true.
        return true;
    }

    /**
     * @return whether this is a server installation
     */
    protected abstract boolean isServerInstallation();

    /**
     * Get default installation path
     * 
     * @param ctx current context
     * @return File instance for calculated default installation path
     */
    protected File getDefaultInstallationPath(InstallerContext ctx)
    {
        if(Util.isWindows()){
            File f = WinFileSystem.getProgramFilesDirectory();
            return new File(f, Constants.getDefaultInstallationPath(ctx));
        }

        if (Util.isMacOS()) {
            // Mac specific
            if (UserInfo.hasFullAdminRights()) {
                // Admin users install into /Applications. Others install below their home
                // directory because they cannot write there.
                return new File(APPLICATIONS, Constants.getDefaultInstallationPath(ctx));
            } else {
                return new File(System.getProperty(USER_HOME), Constants.getDefaultInstallationPath(ctx));
            }
        }

        // Unix
        if (UserInfo.hasFullAdminRights()) {
            // Admin users get /opt/<default>. Others get <home>/<default>.
            return new File(OPT, Constants.getDefaultInstallationPath(ctx));
        } else {
            return new File(System.getProperty(USER_HOME), Constants.getDefaultInstallationPath(ctx));
        }
    }

    /**
     * Calculate and get default data path
     * 
     * @param context current context
     * @return calculated File instance for default data path
     */
    protected File getDefaultDataPath(InstallerContext context)
    {
        File folder = null;

        // Vista and later use the roaming APPDATA folder. Older Windows falls through to the Unix
        // rule below.
        if (Util.isAtLeastWindowsVista()) {
            folder = WinFileSystem.getSpecialFolder(SpecialFolder.APPDATA, true);
            folder = new File(folder, Constants.getDefaultDataPath(context));
            return folder;
        }

        if (Util.isMacOS()) {
            // below the user's home directory
            folder = new File(System.getProperty(USER_HOME), Constants.getDefaultDataPath(context));
            return folder;
        }

        // data folder for UNIX - two levels up from the installation directory
        folder = context.getInstallationDirectory();
        // The installation directory needs at least two parent levels, e.g. /opt/a/b gives
        // /opt/<data>.
        folder = folder.getParentFile().getParentFile();
        folder = new File(folder, Constants.getDefaultDataPath(context));
        return folder;
    }

    /**
     * Default client folder, chosen by the same platform order as the data folder, but shared on
     * Mac.
     */
    protected File getDefaultClientPath(InstallerContext context){
        
        File folder = null;

        if (Util.isWindows()) {
            String osver = System.getProperty("os.version");
            int dot = osver.indexOf('.');
            // Takes the major part of os.version, e.g. "6.1" gives 6 and "10.0" gives 10. Version
            // 6 and above means Vista or later.
            int verMajor = Integer.parseInt(dot > 0 ? osver.substring(0, dot) : osver);
            if (verMajor >= 6) {
                folder = WinFileSystem.getSpecialFolder(SpecialFolder.APPDATA, true);
                folder = new File(folder, Constants.getDefaultClientPath(context));
                return folder;
            }
        }

        if (Util.isMacOS()) {
            // /Users/Shared
            folder = new File(USERS_SHARED, Constants.getDefaultClientPath(context));
            return folder;
        }

        // Unix - two levels up from the installation directory
        folder = context.getInstallationDirectory();
        // Same two-level rule as the data path, e.g. /opt/a/b gives /opt/<clients>.
        folder = folder.getParentFile().getParentFile();
        folder = new File(folder, Constants.getDefaultClientPath(context));
        return folder;
    }
}
