package com.beltavia.i4j.drtax;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.util.Date;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * On Windows, this ensures that the system preferences (registry nodes below HKEY_LOCAL_MACHINE\Software\Java Soft\Prefs) during the
 * installation have been successfully creted..
 *
 */
public class EnsureSystemPreferencesAction extends AbstractInstallAction {

    /** A key name that i suggest no-one else will ever use */
    private final static String KEY_NAME = "DummyNode-DrTax-Installer";

    /**
     * Write to the system preference as a dummy value and remove it again.
     * <p>
     * {@InheritDoc}
     */
    @Override
    public boolean install(final InstallerContext ctx) throws UserCanceledException {
	// Off Windows this does nothing and reports success.
	if (!Util.isWindows()) {
	    return true;
        }

        try{
            // Writing to the system root needs admin rights, so without them this returns false
            // rather than trying.
            if (!Util.hasFullAdminRights()){
                Util.logError(this, "EnsureSystemPreferencesAction has been called without Admin rights. This is a program error");
                return false;
            }

            Preferences systemPref = Preferences.systemRoot();

            String now = new Date().toString();
            // The timestamped value forces a real write. Flushing after both put and remove
            // creates the node and leaves no key behind. Only BackingStoreException is caught
            // here.
            systemPref.put(KEY_NAME, "Dummy Value " + now);
            systemPref.flush();
            systemPref.remove(KEY_NAME);
            systemPref.flush();
            return true;
        } catch (BackingStoreException e){
            Util.logError(this, "Faild to write to system preferences");
            Util.log(e);
            return false;
        }
    }
}
