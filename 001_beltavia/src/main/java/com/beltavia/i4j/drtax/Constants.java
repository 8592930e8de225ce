package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.beltavia.i4j.drtaxupgrade.FolderContent;
import com.beltavia.tm.config.ExistingInstallation;
import com.beltavia.updater.Module2;
import com.beltavia.updater.UpdateManifest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Utility class that holds the names of the install4j variables being used
 * and accessors for them
 */
@SuppressWarnings ({"JavaDoc"})
public final class Constants {
    // All members are static. Getters treat an unset or wrongly typed variable as absent and fall
    // back to a default chosen per getter, except the plain casts, which throw instead. Throwing
    // in the constructor also stops instantiation through reflection with setAccessible.
    private Constants ()
            throws InstantiationException
    {
        throw new InstantiationException("Attempt to instantiate Constants class");
    }

    /**
     * Installation types (installation variation)
     */
    public static final int INSTALLATION_TYPE_CLIENT = 0; // Installing only functionality available to the client
    // The type values are bit flags tested with &. CLIENT and STANDALONE_CLIENT are both 0, so
    // neither can be found by a bit test and the two cannot be told apart.
    public static final int INSTALLATION_TYPE_SERVER = 1; // Installing server
    public static final int INSTALLATION_TYPE_STANDALONE_CLIENT = 0; // Client including db
    public static final int INSTALLATION_TYPE_CONNECTED_CLIENT = 2; // Client with possible server connection
    public static final int INSTALLATION_TYPE_THIN_CLIENT = 4; // Client only, no database, no server installation, only binaries => remote server only!

    /**
     * Variables that stores the installation type
     */
    public static final String VAR_INSTALLATION_TYPE = "InstallationType";
    public static final String VAR_INSTALLATION_DATA_PATH = "InstallationDataPath";
    public static final String VAR_INSTALLATION_CLIENTS_PATH = "InstallationClientsPath";
    public static final String VAR_NETWORK_CLIENT_PATH = "NetworkClientPath";
    public static final String VAR_SERVER_PORT = "ServerPort";
    public static final String VAR_DB_TYPE = "DBType";
    public static final String VAR_SERVER_URL = "RemoteServerUrl";
    public static final String VAR_SQL_SERVER_HOST = "SqlServerHostName";
    public static final String VAR_SQL_SERVER_INSTANCE = "SqlServerInstanceName";
    public static final String VAR_SQL_SERVER_DATABASE = "SqlServerDatabaseName";
    public static final String VAR_SQL_SERVER_USER = "SqlServerUserName";
    public static final String VAR_SQL_SERVER_PASSWORD = "SqlServerPassword";
    public static final String VAR_SQL_SERVER_PORT = "SqlServerPort";
    public static final String VAR_SQL_SERVER_USE_PORT = "SqlServerUsePort";

    public static final String VAR_POSTGRESQL_HOST = "PostgreSQLHostName";
    public static final String VAR_POSTGRESQL_PORT = "PostgreSQLPort";
    public static final String VAR_POSTGRESQL_DATABASE = "PostgreSQLDatabaseName";
    public static final String VAR_POSTGRESQL_USER = "PostgreSQLUserName";
    public static final String VAR_POSTGRESQL_PASSWORD = "PostgreSQLPassword";

    public static final String VAR_SHOW_PROXY_SCREEN = "ProxyScreenFlag";
    public static final String VAR_PROXY_HOST = "ProxyHost";
    public static final String VAR_PROXY_PORT = "ProxyPort";
    public static final String VAR_PROXY_USER = "ProxyUser";
    public static final String VAR_PROXY_PASSWORD = "ProxyPassword";

    public static final String VAR_ADVANCED_MODE = "AdvancedSelectionMode";
    public static final String VAR_UPDATE_MANIFEST = "UpdateManifest";
    public static final String VAR_COMPONENTS_LIST = "ComponentsList";
    public static final String VAR_SUBINSTALLER_FILE = "SubInstallerFile";
    public static final String VAR_SUBINSTALLER_DIR = "SubInstallerDir";
    public static final String VAR_SHOW_NP_MODULES_SCREEN = "ShowNpModulesScreen";
    public static final String VAR_SHOW_JP_MODULES_SCREEN = "ShowJpModulesScreen";
    public static final String VAR_SHOW_MWST_MODULES_SCREEN = "ShowMwstModulesScreen";
    public static final String VAR_SHOW_LA_MODULES_SCREEN = "ShowLaModulesScreen";
    public static final String VAR_SHOW_TAXCALC_MODULES_SCREEN = "ShowTaxCalcModulesScreen";
    public static final String VAR_APPLICATION_FOLDER_NAME = "APPLICATION_FOLDER";
    public static final String VAR_SERVER_INSTALLER_PREFIX = "SERVER_INSTALLER_PREFIX";
    public static final String VAR_NET_CLIENT_DIR = "NET_CLIENT_DIR";
    public static final String VAR_CLIENT_TYPE = "CLIENT_TYPE";
    public static final String VAR_STD_MOD_NAME = "STANDALONE_MODULE_NAME";
    public static final String VAR_STD_MOD_TYPE = "STANDALONE_MODULE_TYPE";
    public static final String VAR_STD_MOD_BASE = "STANDALONE_MODULE_BASE";
    public static final String VAR_SRV_MOD_NAME = "SERVER_MODULE_NAME";
    public static final String VAR_SRV_MOD_TYPE = "SERVER_MODULE_TYPE";
    public static final String VAR_SRV_MOD_BASE = "SERVER_MODULE_BASE";

    public static final String VAR_AUTOUPDATE_URL = "AutoupdateUrl";
    public static final String VAR_IS_CD_INSTALLATION = "IsCDInstallation";
    public static final String VAR_MODULES_TEMP_DIR = "modules.download.directory";
    public static final String VAR_EXPRESS_INSTALLER = "ExpressInstaller";
    public static final String VAR_EXISTING_INSTALLATIONS_LIST = "ExistingInstallationsList";
    public static final String VAR_INSTALLATION_UPDATE_MODE = "IsUpdatingExistingInstallations";
    public static final String VAR_FORM_META_SERVER_URL = "FormMetaServerUrl";
    public static final String VAR_PRODUCT_ID = "PRODUCT_ID";
    public static final String VAR_UPD_PRODUCT_ID = "UPD_PRODUCT_ID";
    public static final String VAR_MANDATORY_MODULES_LIST = "MandatoryModulesList";
    // Private, so the mirror URL is reached only through getMirrorServerUrl and
    // setMirrorserverUrl.
    private static final String VAR_DRTUS_MIRROR_URL = "DrTusMirrorUrl";
    public static final String VAR_UPGRADE_TYPE = "UpgradeType";
    public static final String VAR_UPGRADE_VERSION = "UpgradeVersion";

    /* install4j system variables */
    public static final String VAR_PROGRAM_GROUP_DISABLED = "sys.programGroupDisabled";
    // The private names from here down to sys.mediaFile are only read, through the getters below.
    // None of them has a setter.
    private static final String VAR_PROGRAM_GROUP_NAME = "sys.programGroupName";
    private static final String VAR_PROGRAM_GROUP_ALLUSERS = "sys.programGroupAllUsers";
    private static final String VAR_CREATE_DESKTOP_ICON = "createDesktopLinkAction";
    private static final String VAR_CREATE_QUICK_LAUNCH_ICON = "createQuicklaunchIconAction";
    private static final String VAR_MEDIA_DIRECTORY = "sys.mediaDir";
    private static final String VAR_MEDIA_FILE = "sys.mediaFile";
    public static final String VAR_INSTALLATION_DIR = "sys.installationDir";

    /** Database type H2 */
    public static final String DB_TYPE_H2 = "H2";
    /** Database type Postgres server */
    public static final String DB_TYPE_POSTGRES_SERVER = "PostgreSQL Server";
    /** Database type SQL Server */
    public static final String DB_TYPE_MSSQL = "MSSQL";

    /** Client type DESKTOP */
    public static final String CLIENT_DESKTOP = "Desktop";
    /** Client type NOTEBOOK */
    public static final String CLIENT_NOTEBOOK = "Notebook";

    /** List of all supported DB types */
    private static HashMap<String, String> dbTypes = new HashMap<String, String>();

    /** Default server port */
    public static final int DEFAULT_SERVER_PORT = 14673;
    /** Default PostrgeSQL server port */
    public static final int DEFAULT_POSTGRESQL_PORT = 5432;

    /** Default name for setup XML file */
    public static final String SETUP_XML_FILE_NAME = "setup_configuration.xml";
    /** Variables storage */
    public static final String VARIABLES_STORAGE_FILE = ".install4j/variables.conf";

    /** Standard non server installation path */
    public static final String APPS_FOLDER = "apps";

    /** Standard server installation path */
    public static final String SERVER_FOLDER = "server";

    /** Default data installation path */
    public static final String DATA_FOLDER = "data";

    /** Default client installation path */
    public static final String CLIENT_FOLDER = "client";

    static
    {
        // Only the keys are read, by isValidDbType. A new database type must be added here as well
        // as declared above, or setDBType rejects it and getDBType ignores it.
        dbTypes.put(Constants.DB_TYPE_H2, Constants.DB_TYPE_H2);
        dbTypes.put(Constants.DB_TYPE_POSTGRES_SERVER, Constants.DB_TYPE_POSTGRES_SERVER);
        dbTypes.put(Constants.DB_TYPE_MSSQL, Constants.DB_TYPE_MSSQL);
    }

    /**
     * Get the installation type
     * @param ctx install4j context
     * @return value of installation type
     */
    public static int getInstallationType(Context ctx)
    {
        // Precondition: InstallationType must hold an Integer. When it is unset, the unboxing on
        // return throws NullPointerException, and any other type throws ClassCastException.
        // getDefaultInstallationPath always depends on this, and getDBType depends on it on its
        // fallback path.
        Integer value = (Integer) ctx.getVariable(Constants.VAR_INSTALLATION_TYPE);
        return value;
    }

    /**
     * Get the data path
     * @param ctx install4j context
     * @return value of data path
     */
    public static String getInstallationDataPath(InstallerContext ctx)
    {
        // This is a plain cast: it gives null when unset and throws ClassCastException for a
        // non-String value.
        return (String) ctx.getVariable(Constants.VAR_INSTALLATION_DATA_PATH);
    }

    /**
     * Set installation data path
     * @param ctx
     * @param dataFolder
     */
    public static void setInstallationDataPath(InstallerContext ctx, File dataFolder)
    {
        // Stored as an absolute path, so later reads do not depend on the working directory.
        // dataFolder must not be null.
        ctx.setVariable(Constants.VAR_INSTALLATION_DATA_PATH, dataFolder.getAbsolutePath());
    }

    /**
     * Set installation folder
     * @param ctx install4j context
     * @param installationDir installation folder to set
     */
    public static void setInstallationDir(InstallerContext ctx, File installationDir)
    {
        // This overwrites install4j's sys.installationDir with an absolute path. installationDir
        // must not be null.
        ctx.setVariable(Constants.VAR_INSTALLATION_DIR, installationDir.getAbsolutePath());
    }

    /**
     * Get upgrade type
     * @param ctx
     * @return
     */
    public static FolderContent getUpgradeType(InstallerContext ctx)
    {
        Object tmp = ctx.getVariable(Constants.VAR_UPGRADE_TYPE);
        // Anything but an Integer, including an unset variable, reads as NotSupported. An Integer
        // is decoded by FolderContent.fromInt.
        if (tmp instanceof Integer)
            return FolderContent.fromInt(((Integer) tmp).intValue());
        return FolderContent.NotSupported;
    }

    /**
     * Set upgrade type
     * @param ctx
     * @param upgradeType
     */
    public static void setUpgradeType(InstallerContext ctx, FolderContent upgradeType)
    {
        // getUpgradeType decodes the stored value only when it is an Integer.
        ctx.setVariable(Constants.VAR_UPGRADE_TYPE, upgradeType.getVal());
    }

    /**
     * Returns application folder name
     * @param ctx install4j context
     * @return application folder name
     */
    public static String getApplicationFolderName(InstallerContext ctx)
    {
        // The compiler variable takes precedence. When it is undefined, the runtime sys.shortName
        // is used, which may itself be null.
        Object value = ctx.getCompilerVariable(Constants.VAR_APPLICATION_FOLDER_NAME);
        if (value instanceof String)
            return (String) value;
        else
        {
            value = ctx.getVariable("sys.shortName");
            return (String) value;
        }
    }

    /**
     * Get the server port number
     * @param ctx install4j context
     * @return value
     */
    public static int getServerPort(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_SERVER_PORT);

        // When unset this gives 0, not DEFAULT_SERVER_PORT, so callers must treat 0 as no port.
        if (value instanceof Integer)
            return ((Integer) value).intValue();
        else
            return 0;
    }

    /**
     * Set server port number
     * @param ctx
     * @param port port number
     */
    public static void setServerPort(InstallerContext ctx, int port)
    {
        ctx.setVariable(Constants.VAR_SERVER_PORT, port);
    }

    /**
     * Get the database type
     * @param ctx install4j context
     * @return value of database type
     */
    public static String getDBType(Context ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_DB_TYPE);

        // An unset, non-String or unsupported stored value is ignored rather than reported, and
        // the default below is used instead.
        if ((value instanceof String))
        {
            String dbType = (String) value;
            if (isValidDbType(dbType))
                return dbType;
        }

        // Only the server bit is tested, so a type combining it with another flag, e.g. 3, still
        // counts as a server and defaults to PostgreSQL. Every other type defaults to H2.
        boolean isServer = (Constants.getInstallationType(ctx) & Constants.INSTALLATION_TYPE_SERVER) != 0;

        return (isServer) ?  Constants.DB_TYPE_POSTGRES_SERVER :  Constants.DB_TYPE_H2;
    }

    /**
     * Stores the database type
     * @param ctx install4j context
     * @param dbType name of the database type name
     */
    public static void setDBType(InstallerContext ctx, String dbType)
    {
        // An unsupported type, including null, leaves the variable unchanged and is reported
        // through Util.fatalError.
        if (isValidDbType(dbType))
            ctx.setVariable(Constants.VAR_DB_TYPE, dbType);
        else
            Util.fatalError(new IllegalArgumentException("Unsupported database type - [" + dbType + "]"));
    }

    /**
     * Verifies that provided db type is supported
     * @param dbType database type name
     * @return true if the database type is supported
     */
    public static boolean isValidDbType(String dbType)
    {
        // Matching is exact and case-sensitive against the three DB_TYPE constants. null gives
        // false.
        return dbTypes.containsKey(dbType);
    }

    /**
     * Returns the server url
     * @param ctx install4j context
     * @return server url string
     */
    public static String getServerUrl(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_SERVER_URL);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Set server url
     * @param ctx install4j context
     * @param url
     */
    public static void setServerUrl(InstallerContext ctx, String url)
    {
        ctx.setVariable(Constants.VAR_SERVER_URL, url);
    }

    /**
     * Get sql server host name
     * @param ctx install4j context
     * @return sql sever hostname
     */
    public static String getSqlServerHostName(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_SQL_SERVER_HOST);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Set sql server hostname
     * @param ctx install4j context
     * @param hostname sql hostname to set
     */
    public static void setSqlServerHostName(InstallerContext ctx, String hostname)
    {
        ctx.setVariable(Constants.VAR_SQL_SERVER_HOST, hostname);
    }

    /**
     * Get sql server instance
     * @param ctx install4j context
     * @return instance name
     */
    public static String getSqlServerInstance(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_SQL_SERVER_INSTANCE);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Set sql server instance
     * @param ctx install4j context
     * @param instance instance name to set
     */
    public static void setSqlServerInstance(InstallerContext ctx, String instance)
    {
        ctx.setVariable(Constants.VAR_SQL_SERVER_INSTANCE, instance);
    }

    /**
     * Get sql server port
     * @param ctx install4j context
     * @return sql server port
     */
    public static int getSqlServerPort(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_SQL_SERVER_PORT);
        // When unset this gives 1433. The PostgreSQL getter falls back to DEFAULT_POSTGRESQL_PORT
        // and the server port getter to 0, so each port has its own fallback.
        if (value instanceof Integer)
            return ((Integer) value).intValue();
        else
            return 1433;
    }

    /**
     * Set sql server port
     * @param ctx install4j context
     * @param port port number to set
     */
    public static void setSqlServerPort(InstallerContext ctx, int port)
    {
        ctx.setVariable(Constants.VAR_SQL_SERVER_PORT, port);
    }

    /**
     * Get flag if the sql server port is used or instance name
     * @param ctx install4j context
     * @return flag value
     */
    public static boolean isSqlServerUsingPort(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_SQL_SERVER_USE_PORT);
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        else
            return false;
    }

    /**
     * Set sql server type
     * @param ctx install4j context
     * @param usePort boolean value
     */
    public static void setSqlServerUsingPort(InstallerContext ctx, boolean usePort)
    {
        ctx.setVariable(Constants.VAR_SQL_SERVER_USE_PORT, usePort);
    }

    /**
     * Get sql server database
     * @param ctx install4j context
     * @return database name
     */
    public static String getSqlServerDatabase(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_SQL_SERVER_DATABASE);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Set sql server database
     * @param ctx install4j context
     * @param dbname database name
     */
    public static void setSqlServerDatabase(InstallerContext ctx, String dbname)
    {
        ctx.setVariable(Constants.VAR_SQL_SERVER_DATABASE, dbname);
    }

    /**
     * Get sql user name
     * @param ctx install4j context
     * @return username
     */
    public static String getSqlServerUserName(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_SQL_SERVER_USER);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Set sql username
     * @param ctx install4j context
     * @param username username value
     */
    public static void setSqlServerUserName(InstallerContext ctx, String username)
    {
        ctx.setVariable(Constants.VAR_SQL_SERVER_USER, username);
    }

    /**
     * Get sql password
     * @param ctx install4j context
     * @return password
     */
    public static String getSqlServerPassword(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_SQL_SERVER_PASSWORD);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Set sql password
     * @param ctx install4j context
     * @param password value
     */
    public static void setSqlServerPassword(InstallerContext ctx, String password)
    {
        ctx.setVariable(Constants.VAR_SQL_SERVER_PASSWORD, password);
    }

    /**
     * Get the value for the create program group
     * @param ctx install4j context
     * @return value
     */
    public static boolean getCreateProgramGroup(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_PROGRAM_GROUP_DISABLED);

        if (value instanceof Boolean)
            return !((Boolean) value).booleanValue();
        else
            return false;
    }

    /**
     * Returns Program group name
     * @param ctx install4j context
     * @return program group name
     */
    public static String getProgramGroupName(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_PROGRAM_GROUP_NAME);

        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Returns "create program group for all users"
     * @param ctx install4j context
     * @return flag value
     */
    public static boolean getProgramGroupAllUsers(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_PROGRAM_GROUP_ALLUSERS);

        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        else
            return false;
    }

    /**
     * Return "create desktop icon"
     * @param ctx install4j context
     * @return flag value
     */
    public static boolean getCreateDesktopIcon(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_CREATE_DESKTOP_ICON);

        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        else
            return false;
    }

    /**
     * Returns "create QuickLaunch icon"
     * @param ctx install4j context
     * @return flag value
     */
    public static boolean getCreateQuickLaunchIcon(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_CREATE_QUICK_LAUNCH_ICON);

        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        else
            return false;
    }

    /**
     * Get the media directory
     * @param ctx install4j context
     * @return media folder
     */
    public static File getMediaDirectory(InstallerContext ctx)
    {
        // sys.mediaDir must be set, because new File(null) throws NullPointerException.
        String value = (String) ctx.getVariable(Constants.VAR_MEDIA_DIRECTORY);

        return new File(value);
    }

    /**
     * Returns media extensions
     * @param ctx iintall4j context
     * @return file extension
     */
    public static String getMediaExtension(InstallerContext ctx)
    {
        String value = (String) ctx.getVariable(Constants.VAR_MEDIA_FILE);
        // sys.mediaFile must be set and must contain a dot. Without a dot, lastIndexOf returns -1
        // and substring throws StringIndexOutOfBoundsException. The result keeps the dot and only
        // the last dot counts, e.g. "setup.exe" gives ".exe" and "a.tar.gz" gives ".gz".
        int lastDot = value.lastIndexOf('.');

        return value.substring(lastDot);
    }

    /**
     * Returns installation folder
     * @param ctx install4j context
     * @return installation folder
     */
    public static File getInstallationDir(InstallerContext ctx)
    {
        // Returns null when the variable is unset, whereas getMediaDirectory throws in that case.
        String value = (String) ctx.getVariable(Constants.VAR_INSTALLATION_DIR);
        if (value != null)
            return new File(value);
        else
            return null;
    }

    /**
     * Get the server installer prefix from the compile variables
     * @param ctx install4j context
     * @return prefix value
     */
    public static String getServerInstallerPrefix(InstallerContext ctx)
    {
        String prefix = ctx.getCompilerVariable(Constants.VAR_SERVER_INSTALLER_PREFIX);

        // An empty value is treated like an undefined one. Unlike getNetClientDirName and
        // getClientType, this also dumps all variables to the log before reporting the error.
        if (prefix != null && prefix.length() >= 1)
            return prefix;
        else
        {
            Util.dumpVariables(ctx);
            Util.logError(ctx, "Compiler variable " + Constants.VAR_SERVER_INSTALLER_PREFIX + " is not defined");
            Util.fatalError(new NullPointerException("Compiler variable " + Constants.VAR_SERVER_INSTALLER_PREFIX + " is not defined"));
            // null is returned only if Util.fatalError returns.
            return null;
        }
    }

    /**
     * Compare versions
     * @param version1
     * @param version2
     * @return int 1 if version1 is greated 0 if equal and -1 if version 2 is greated
     */
    public static int compareVersions(String version1, String version2)
    {
        // Both versions are split on every non-digit character, so "1.10" against "1.9" compares
        // 10 with 9 and returns 1, a numeric rather than a textual order. Trailing separators
        // leave no parts behind ("1.2-beta" becomes 1 and 2). A leading or doubled separator
        // yields an empty part, and parseInt then throws NumberFormatException, as it does for any
        // part beyond the int range.
        String[] first_parts = version1.split("[^\\d]");
        String[] second_parts = version2.split("[^\\d]");

        // Only the parts both versions have are compared, so "1.2" and "1.2.3" count as equal and
        // the result is 0.
        for (int i = 0; (i < first_parts.length) && (i < second_parts.length); i++)
        {
            if (Integer.parseInt(first_parts[i]) < Integer.parseInt(second_parts[i]))
                return -1;
            if (Integer.parseInt(first_parts[i]) > Integer.parseInt(second_parts[i]))
                return 1;
        }

        return 0;
    }

    /**
     * Get the show proxy screen variable storage
     * @param ctx install4j context
     * @return proxy screen flag
     */
    public static boolean getShowProxyScreen(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_SHOW_PROXY_SCREEN);

        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        else
            return false;
    }

    /**
     * Set the show proxy screen variable storage
     * @param ctx install4j context
     * @param value flag value
     */
    public static void setShowProxyScreen(InstallerContext ctx, boolean value)
    {
        ctx.setVariable(Constants.VAR_SHOW_PROXY_SCREEN, value);
    }

    /**
     * Gets the proxy host
     * @param ctx install4j context
     * @return host address
     */
    public static String getProxyHost(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_PROXY_HOST);
        if (value instanceof String)
        {
            String retval = (String) value;
            // An empty host is reported as null, the same as an unset one, so callers need to test
            // only for null.
            return retval.length() > 0 ? retval : null;
        }
        return null;
    }

    /**
     * Set proxy host
     * @param ctx install4j context
     * @param host value
     */
    public static void setProxyHost(InstallerContext ctx, String host)
    {
        ctx.setVariable(Constants.VAR_PROXY_HOST, host);
    }

    /**
     * Gets the proxy port
     * @param ctx install4j context
     * @return port number
     */
    public static int getProxyPort(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_PROXY_PORT);

        if (value instanceof Integer)
            return ((Integer) value).intValue();
        else
            return 0;
    }

    /**
     * Set proxy port
     * @param ctx install4j context
     * @param port value
     */
    public static void setProxyPort(InstallerContext ctx, int port)
    {
        ctx.setVariable(Constants.VAR_PROXY_PORT, port);
    }

    /**
     * Get proxy user
     * @param ctx install4j context
     * @return username
     */
    public static String getProxyUser(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_PROXY_USER);
        if (value instanceof String)
        {
            String retval = (String) value;
            // As with the host, an empty user name comes back as null.
            return retval.length() > 0 ? retval : null;
        }
        return null;
    }

    /**
     * Set proxy username
     * @param ctx install4j context
     * @param username value
     */
    public static void setProxyUser(InstallerContext ctx, String username)
    {
        ctx.setVariable(Constants.VAR_PROXY_USER, username);
    }

    /**
     * Get proxy password
     * @param ctx install4j context
     * @return password value
     */
    public static String getProxyPassword(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_PROXY_PASSWORD);
        // Unlike the host and the user, an empty password comes back as "". Only an unset or
        // non-String value gives null.
        if (value instanceof String)
            return (String) value;
        else
            return null;
    }

    /**
     * Set proxy password
     * @param ctx install4j context
     * @param password value
     */
    public static void setProxyPassword(InstallerContext ctx, String password)
    {
        ctx.setVariable(Constants.VAR_PROXY_PASSWORD, password);
    }

    /**
     * Gets the client installation path
     * @param ctx install4j context
     * @return client installation path
     */
    public static String getInstallationClientsPath(InstallerContext ctx)
    {
        return (String) ctx.getVariable(Constants.VAR_INSTALLATION_CLIENTS_PATH);
    }

    /**
     * Set client installation path
     * @param ctx install4j context
     * @param clientsPath path value to set
     */
    public static void setInstallationClientsPath(InstallerContext ctx, String clientsPath)
    {
        ctx.setVariable(Constants.VAR_INSTALLATION_CLIENTS_PATH, clientsPath);
    }

    /**
     * Get the name of the directory with client installation files
     * @param ctx install4j context
     * @return name of the dir
     */
    public static String getNetClientDirName(InstallerContext ctx)
    {
        String name = ctx.getCompilerVariable(Constants.VAR_NET_CLIENT_DIR);

        if (name != null && name.length() >= 1)
            return name;
        else
        {
            Util.logError(ctx, "Compiler variable " + Constants.VAR_NET_CLIENT_DIR + " is not defined");
            Util.fatalError(new NullPointerException("Compiler variable " + Constants.VAR_NET_CLIENT_DIR + " is not defined"));
            return null;
        }
    }

    /**
     * Get the directory with client installation files
     * @param ctx install4j context
     * @return the directory
     */
    public static File getNetClientDir(InstallerContext ctx)
    {
        // The clients path is read first. When it is unset, File takes the null parent as absent,
        // and the result is just the directory name, relative to the working directory. A missing
        // NET_CLIENT_DIR is reported through Util.fatalError in getNetClientDirName.
        return new File(Constants.getInstallationClientsPath(ctx), Constants.getNetClientDirName(ctx));
    }

    /**
     * Get client type constant
     * @param ctx install4j context
     * @return client type (desktop or notebook)
     */
    public static String getClientType(InstallerContext ctx)
    {
        String name = ctx.getCompilerVariable(Constants.VAR_CLIENT_TYPE);

        // The value is not checked against CLIENT_DESKTOP or CLIENT_NOTEBOOK; any non-empty string
        // is returned.
        if (name != null && name.length() >= 1)
            return name;
        else
        {
            Util.logError(ctx, "Compiler variable " + Constants.VAR_CLIENT_TYPE + " is not defined");
            Util.fatalError(new NullPointerException("Compiler variable " + Constants.VAR_CLIENT_TYPE + " is not defined"));
            return null;
        }
    }

    /**
     * Get network client installation path
     * @param ctx install4j context
     * @return network client path
     */
    public static String getNetworkClientPath(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_NETWORK_CLIENT_PATH);
        if (value instanceof String)
            return (String) value;
        else
            return null;
    }

    /**
     * Set network client path
     * @param ctx install4j context
     * @param path path value to set
     */
    public static void setNetworkClientPath(InstallerContext ctx, String path)
    {
        ctx.setVariable(Constants.VAR_NETWORK_CLIENT_PATH, path);
    }

    /**
     * Get advanced selectoin flag
     * @param ctx install4j context
     * @return flag selection
     */
    public static boolean isAdvancedSelectionMode(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_ADVANCED_MODE);
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        else
            return false;
    }

    /**
     * Set advanced selection flag
     * @param ctx install4j context
     * @param mode flag selection
     */
    public static void setAdvancedSelectionMode(InstallerContext ctx, boolean mode)
    {
        ctx.setVariable(Constants.VAR_ADVANCED_MODE, mode);
    }

    /**
     * Gets update manifest from context
     * @param ctx install4j context
     * @return updater Manifest
     */
    public static UpdateManifest getManifest(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_UPDATE_MANIFEST);
        if (value instanceof UpdateManifest)
            return (UpdateManifest) value;
        else
            return null;
    }

    /**
     * Set update manifest file
     * @param ctx install4j context
     * @param manifest update manifest
     */
    public static void setManifest(InstallerContext ctx, UpdateManifest manifest)
    {
        ctx.setVariable(Constants.VAR_UPDATE_MANIFEST, manifest);
    }

    /**
     * Gets mirror server url from context
     * @param ctx install4j context
     * @return Mirror server url
     */
    public static String getMirrorServerUrl(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_DRTUS_MIRROR_URL);
        if (value instanceof String)
            return (String) value;
        else
            return null;
    }

    /**
     * Set mirror server url
     * @param ctx install4j context
     * @param mirrorServerUrl mirror server url
     */
    public static void setMirrorserverUrl(InstallerContext ctx, String mirrorServerUrl)
    {
        ctx.setVariable(Constants.VAR_DRTUS_MIRROR_URL, mirrorServerUrl);
    }

    /**
     * get components list
     * @param ctx install4j context
     * @return component list
     */
    public static List<Object> getComponentList(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_COMPONENTS_LIST);
        // Only an ArrayList is returned as stored. It is the same object, so changes to it change
        // the context variable. Any other value, including another List implementation, yields a
        // new empty list that is not stored, so additions to it are lost.
        if (value instanceof ArrayList)
            return (ArrayList<Object>) value;
        else
            return new ArrayList<Object>();
    }

    // Any List is accepted here, but getComponentList reads back only an ArrayList.
    public static void setComponentList(InstallerContext ctx, List<Module2> list)
    {
        ctx.setVariable(Constants.VAR_COMPONENTS_LIST, list);
    }

    public static String getSubinstaller(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_SUBINSTALLER_FILE);
        if (value instanceof String)
            return (String) value;
        else
            return null;
    }

    public static void setSubinstaller(InstallerContext ctx, String path)
    {
        ctx.setVariable(Constants.VAR_SUBINSTALLER_FILE, path);
    }

    public static String getSubinstallerDir(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_SUBINSTALLER_DIR);
        if (value instanceof String)
            return (String) value;
        else
            return null;
    }

    public static void setSubinstallerDir(InstallerContext ctx, String path)
    {
        ctx.setVariable(Constants.VAR_SUBINSTALLER_DIR, path);
    }

    /**
     * Is set the show NP modules screen variable
     * @param ctx install4j context
     * @return selection flag
     */
    public static boolean isShowNPModulesScreen(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_SHOW_NP_MODULES_SCREEN);

        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        else
            return false;
    }

    /**
     * Set NP modules screen variable
     * @param ctx install4j context
     * @param selected flag
     */
    public static void setShowNPModulesScreen(InstallerContext ctx, boolean selected)
    {
        ctx.setVariable(Constants.VAR_SHOW_NP_MODULES_SCREEN, selected);
    }

    /**
     * Is set the show JP modules screen variable
     * @param ctx install4j context
     * @return selection flag
     */
    public static boolean isShowJPModulesScreen(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_SHOW_JP_MODULES_SCREEN);

        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        else
            return false;
    }

    /**
     * Set JP modules screen variable
     * @param ctx install4j context
     * @param selected flag
     */
    public static void setShowJPModulesScreen(InstallerContext ctx, boolean selected)
    {
        ctx.setVariable(Constants.VAR_SHOW_JP_MODULES_SCREEN, selected);
    }

    /**
     * Is set the show MWST modules screen variable
     * @param ctx install4j context
     * @return selection flag
     */
    public static boolean isShowMwstModulesScreen(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_SHOW_MWST_MODULES_SCREEN);

        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        else
            return false;
    }

    /**
     * Set MWST modules screen variable
     * @param ctx install4j context
     * @param selected flag
     */
    public static void setShowMwstModulesScreen(InstallerContext ctx, boolean selected)
    {
        ctx.setVariable(Constants.VAR_SHOW_MWST_MODULES_SCREEN, selected);
    }

    /**
     * Is set the show LA modules screen variable
     * @param ctx install4j context
     * @return selection flag
     */
    public static boolean isShowLaModulesScreen(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_SHOW_LA_MODULES_SCREEN);

        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        else
            return false;
    }

    /**
     * Set LA modules screen variable
     * @param ctx install4j context
     * @param selected flag
     */
    public static void setShowLaModulesScreen(InstallerContext ctx, boolean selected)
    {
        ctx.setVariable(Constants.VAR_SHOW_LA_MODULES_SCREEN, selected);
    }

    /**
     * Is set the show tax calculator modules screen variable
     * @param ctx install4j context
     * @return selection flag
     */
    public static boolean isShowTaxCalcModulesScreen(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_SHOW_TAXCALC_MODULES_SCREEN);

        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        else
            return false;
    }

    /**
     * Set tax calculator modules screen variable
     * @param ctx install4j context
     * @param selected flag
     */
    public static void setShowTaxCalcModulesScreen(InstallerContext ctx, boolean selected)
    {
        ctx.setVariable(Constants.VAR_SHOW_TAXCALC_MODULES_SCREEN, selected);
    }

    /**
     * Returns Autoupdate url from context
     * @param ctx install4j context
     * @return Autoupdate url
     */
    public static String getAutoupdateUrl(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_AUTOUPDATE_URL);
        if (value instanceof String)
        {
            String url = (String) value;
            // The slash is appended only to a value already held in the runtime variable, e.g.
            // "a/b" becomes "a/b/" and an empty string "/".
            if (!url.endsWith("/"))
                url = url + '/';
            return url;
        }
        else
        {
            // On first use the compiler variable is copied into the runtime variable, which may
            // be null, and read back through the branch above, so it gets its trailing slash too.
            String url = ctx.getCompilerVariable(Constants.VAR_AUTOUPDATE_URL);
            ctx.setVariable(Constants.VAR_AUTOUPDATE_URL, url);
            return url == null ? null : getAutoupdateUrl(ctx);
        }
    }

    /**
     * Get flag if this installation is started from CD/ISO image
     * @param ctx install4j context
     * @return boolean value isCd flag
     */
    public static boolean isCDInstalltion(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_IS_CD_INSTALLATION);
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        else
            return false;
    }

    /**
     * Set CD installation flag
     * @param ctx install4j context
     * @param cdFlag flag value
     */
    public static void setCDInstallation(InstallerContext ctx, boolean cdFlag)
    {
        ctx.setVariable(Constants.VAR_IS_CD_INSTALLATION, cdFlag);
    }

    /**
     * Gets default installation path
     * @param ctx install4j context
     * @return installation path
     */
    public static String getDefaultInstallationPath(InstallerContext ctx)
    {
        // Paths are joined with '/': an application folder "App" gives "App/server" for a server
        // and "App/apps" otherwise. A null folder name becomes the text "null" through string
        // concatenation. This uses the same server bit test as getDBType.
        if ((getInstallationType(ctx) & Constants.INSTALLATION_TYPE_SERVER) != 0)
            return getApplicationFolderName(ctx) + "/" + SERVER_FOLDER;
        else
            return getApplicationFolderName(ctx) + "/" + APPS_FOLDER;
    }

    /**
     * Get default path for application data
     * @param ctx install4j context
     * @return data path
     */
    public static String getDefaultDataPath(InstallerContext ctx)
    {
        return getApplicationFolderName(ctx) + "/" + DATA_FOLDER;
    }

    /**
     * Get default path for client installation
     * @param ctx install4j context
     * @return client path
     */
    public static String getDefaultClientPath(InstallerContext ctx)
    {
        return getApplicationFolderName(ctx) + "/" + CLIENT_FOLDER;
    }

    /**
     * Returns downloaded files directory
     * @param ctx install4j context
     * @return downloaded files dir
     */
    public static File getDownloadDirectory(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_MODULES_TEMP_DIR);
        if (value instanceof String)
            return new File((String) value);
        else
            return null;
    }

    /**
     * Sets download directory for modules
     * @param ctx install4j context
     * @param downloadDir download directory
     */
    public static void setDownloadDirectory(InstallerContext ctx, File downloadDir)
    {
        // A null directory clears the variable, after which getDownloadDirectory returns null.
        if (downloadDir != null)
            ctx.setVariable(Constants.VAR_MODULES_TEMP_DIR, downloadDir.getAbsolutePath());
        else
            ctx.setVariable(Constants.VAR_MODULES_TEMP_DIR, null);
    }

    /**
     * Returns true if this is express installation
     * @param ctx install4j context
     * @return flag for express installer variable
     */
    public static boolean isExpressInstaller(InstallerContext ctx)
    {
        /*
            The compiler variable holds either a number or a boolean string.
            A non-zero number marks an express installer.
         */
        boolean retval = false;
        String expressFlag = ctx.getCompilerVariable(Constants.VAR_EXPRESS_INSTALLER);
        if (expressFlag == null)
            expressFlag = "0";

        boolean useBoolean = false;
        try
        {
            // Examples: "1" and "-3" give true and "0" gives false. "true" in any letter case
            // gives true. "yes", " 1" and an undefined variable all give false.
            int val = Integer.parseInt(expressFlag);
            retval = (val == 0 ? false : true);
        }
        catch (java.lang.NumberFormatException e)
        {
            useBoolean = true;
        }
        // Fallback to boolean check
        if (useBoolean)
            retval = Boolean.parseBoolean(expressFlag);

        return retval;
    }

    /**
     * get list with existing installation for upgrade
     * @param ctx install4j context
     * @return list
     */
    public static List<ExistingInstallation> getExistingInstallations(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_EXISTING_INSTALLATIONS_LIST);
        // Any List is returned as stored, so callers share the context's list and can modify it.
        // The unchecked cast does not check the element type. The empty fallback list is not
        // stored.
        if (value instanceof List)
            return (List<ExistingInstallation>) value;
        else
            return new ArrayList<ExistingInstallation>();
    }

    /**
     * Sets list of existing instalaltions to upgrade
     * @param ctx install4j context
     * @param existingInstallations list of existing installations
     */
    public static void setExistingInstallations(InstallerContext ctx, List<ExistingInstallation> existingInstallations)
    {
        // null clears the variable, after which getExistingInstallations returns a new empty list.
        if (existingInstallations != null)
            ctx.setVariable(Constants.VAR_EXISTING_INSTALLATIONS_LIST, existingInstallations);
        else
            ctx.setVariable(Constants.VAR_EXISTING_INSTALLATIONS_LIST, null);
    }

    /**
     * Get update existing installation mode flag
     * @param ctx install4j context
     * @return true if it is upgrade installation
     */
    public static boolean isInstallationUpdateMode(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_INSTALLATION_UPDATE_MODE);

        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        else
            return false;
    }

    /**
     * Sets update upgrade mode
     * @param ctx install4j context
     * @param updateMode flag value
     */
    public static void setInstallationUpdateMode(InstallerContext ctx, boolean updateMode)
    {
        ctx.setVariable(Constants.VAR_INSTALLATION_UPDATE_MODE, updateMode);
    }

    /**
     * Gets form meta server url
     * @param ctx istall4j context
     * @return url
     */
    public static String getFormMetaServerUrl(InstallerContext ctx)
    {
        // This reads a compiler variable, not a runtime one, and gives "" when it is undefined.
        Object value = ctx.getCompilerVariable(Constants.VAR_FORM_META_SERVER_URL);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Returns product id from compile variables
     * @param ctx install4j context
     * @return product id
     */
    public static String getLicenseProductId(InstallerContext ctx)
    {
        Object value = ctx.getCompilerVariable(Constants.VAR_PRODUCT_ID);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     *
     * @param ctx
     * @return updater product id
     */
    public static String getUpdaterProductId(InstallerContext ctx)
    {
        Object value = ctx.getCompilerVariable(Constants.VAR_UPD_PRODUCT_ID);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Get the standalone module name from compiler variable
     * @param ctx install4j context
     * @return standalone module name
     */
    public static String getStandaloneModuleName(InstallerContext ctx)
    {
        Object value = ctx.getCompilerVariable(Constants.VAR_STD_MOD_NAME);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Get the standalone module dependency type from compiler variable
     * @param ctx install4j context
     * @return type name
     */
    public static String getStandaloneModuleType(InstallerContext ctx)
    {
        Object value = ctx.getCompilerVariable(Constants.VAR_STD_MOD_TYPE);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Get the standalone module base name from compiler variable
     * @param ctx install4j context
     * @return base name
     */
    public static String getStandaloneModuleBase(InstallerContext ctx)
    {
        Object value = ctx.getCompilerVariable(Constants.VAR_STD_MOD_BASE);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Get the server module name from compiler variable
     * @param ctx install4j context
     * @return server module name
     */
    public static String getServerModuleName(InstallerContext ctx)
    {
        Object value = ctx.getCompilerVariable(Constants.VAR_SRV_MOD_NAME);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Get the server module dependency type from compiler variable
     * @param ctx install4j context
     * @return type name
     */
    public static String getServerModuleType(InstallerContext ctx)
    {
        Object value = ctx.getCompilerVariable(Constants.VAR_SRV_MOD_TYPE);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Get the server module base name from compiler variable
     * @param ctx install4j context
     * @return base name
     */
    public static String getServerModuleBase(InstallerContext ctx)
    {
        Object value = ctx.getCompilerVariable(Constants.VAR_SRV_MOD_BASE);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Returns list of mandatory modules
     * @param ctx install4j context
     * @return string suffixed to search mandatory modules
     */
    public static String getMandatoryModulesList(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_MANDATORY_MODULES_LIST);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Sets list of mandatory modules
     * @param ctx install4j context
     * @param mandatoryModulesList mandatory modules list
     */
    public static void setMandatoryModulesList(InstallerContext ctx, String mandatoryModulesList)
    {
        // null is stored as "", so this setter never leaves null in the variable.
        if (mandatoryModulesList != null)
            ctx.setVariable(Constants.VAR_MANDATORY_MODULES_LIST, mandatoryModulesList);
        else
            ctx.setVariable(Constants.VAR_MANDATORY_MODULES_LIST, "");
    }

    /**
     * Get postgres sql server host name
     * @param ctx install4j context
     * @return postgresql server hostname
     */
    public static String getPostgresServerHostName(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_POSTGRESQL_HOST);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Set postgres sql server hostname
     * @param ctx install4j context
     * @param hostname sql hostname to set
     */
    public static void setPostgresServerHostName(InstallerContext ctx, String hostname)
    {
        ctx.setVariable(Constants.VAR_POSTGRESQL_HOST, hostname);
    }

    /**
     * Gets Postgres server port
     * @param ctx install4j context
     * @return port number
     */
    public static int getPostgresServerPort(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_POSTGRESQL_PORT);
        if (value instanceof Integer)
            return ((Integer) value).intValue();
        else
            return DEFAULT_POSTGRESQL_PORT;
    }

    /**
     * Set Postgres server port
     * @param ctx install4j context
     * @param port port number to set
     */
    public static void setPostgresServerPort(InstallerContext ctx, int port)
    {
        ctx.setVariable(Constants.VAR_POSTGRESQL_PORT, port);
    }

    /**
     * Get Postgres server database
     * @param ctx install4j context
     * @return database name
     */
    public static String getPostgresServerDatabase(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_POSTGRESQL_DATABASE);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Set Postgres server database
     * @param ctx install4j context
     * @param dbname database name
     */
    public static void setPostgresServerDatabase(InstallerContext ctx, String dbname)
    {
        ctx.setVariable(Constants.VAR_POSTGRESQL_DATABASE, dbname);
    }

    /**
     * Get postgres server user name
     * @param ctx install4j context
     * @return username
     */
    public static String getPostgresServerUserName(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_POSTGRESQL_USER);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Set postgres server username
     * @param ctx install4j context
     * @param username username value
     */
    public static void setPostgresServerUserName(InstallerContext ctx, String username)
    {
        ctx.setVariable(Constants.VAR_POSTGRESQL_USER, username);
    }

    /**
     * Gets postgres server password
     * @param ctx install4j context
     * @return password
     */
    public static String getPostgresServerPassword(InstallerContext ctx)
    {
        Object value = ctx.getVariable(Constants.VAR_POSTGRESQL_PASSWORD);
        if (value instanceof String)
            return (String) value;
        else
            return "";
    }

    /**
     * Set postgres server password
     * @param ctx install4j context
     * @param password value
     */
    public static void setPostgresServerPassword(InstallerContext ctx, String password)
    {
        ctx.setVariable(Constants.VAR_POSTGRESQL_PASSWORD, password);
    }
}
