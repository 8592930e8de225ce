// Stands in for the installed application's loader (bin/TmLoader.jar, class com.beltavia.tm.loader.Bootstrap)
// that i4j/tm/InstallationUpdater starts to update or start an installation.
package com.beltavia.tm.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * {@code Bootstrap -active_configuration:<key> [-update_all] [-update_from <dir>]}, run in an installation
 * folder: reads app.xml there (java.util.Properties XML) and exits 0 when CONFIGURATION_<key> names an
 * existing configuration file (or a server URL, rmi: / https:, as i4j/tm/ConfigurationInfo accepts it),
 * else 1 (also for a bad command line or an -update_from folder that does not exist).
 */
public final class Bootstrap {
    private Bootstrap() {
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /** The exit code main gives: 0 completed, 1 failed. */
    public static int run(String[] args) {
        String key = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-active_configuration:"))
                key = args[i].substring("-active_configuration:".length());
            else if (args[i].equals("-update_from") && i + 1 < args.length) {
                if (!new File(args[++i]).isDirectory())
                    return fail("-update_from: no folder " + args[i]);
            } else if (!args[i].equals("-update_all"))
                return fail("unknown argument " + args[i]);
        }
        if (key == null || !key.matches("\\d+"))
            return fail("missing -active_configuration:<key>");
        Properties app = new Properties();
        try (InputStream in = new FileInputStream("app.xml")) {
            app.loadFromXML(in);
        } catch (Exception e) {
            return fail("cannot read " + new File("app.xml").getAbsolutePath() + ": " + e);
        }
        String cfg = app.getProperty("CONFIGURATION_" + key);
        if (cfg == null)
            return fail("app.xml has no CONFIGURATION_" + key);
        if (!cfg.startsWith("rmi:") && !cfg.startsWith("https:") && !new File(cfg).isFile())
            return fail("configuration not found: " + cfg);
        System.out.println("TmLoader: configuration " + key + " (" + cfg + ") ok");
        return 0;
    }

    private static int fail(String message) {
        System.err.println("TmLoader: " + message);
        return 1;
    }
}
