/*
 * Registry, one per process, that maps an application type key to an ApplicationType, creating the
 * type on the first get for that key. getInstance binds the registry to the context passed on the
 * first call and ignores the contexts of later calls. Only the "System.Mandatory" key yields a
 * mandatory type, and the USE_MODULE_TYPE key is refused. getSelectedComponents lists the
 * mandatory type's components first, then those of every other type in HashMap order.
 */
package com.beltavia.tm.config;

import com.install4j.api.context.InstallerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApplicationTypes extends HashMap<String, ApplicationType> {
    public static final String LEGACY = "Legacy";
    public static final String MANDATORY = "System.Mandatory";
    public static final String HIDDEN = "Special.Hidden";
    public static final String MWST = "Mwst.Assistant";
    public static final String LA = "L";
    public static final String TAXCALC = "T";
    public static final String USE_MODULE_TYPE = "USE.Module.Type";

    /**
     * Set once by getInstance while holding the class lock.
     */
    private static ApplicationTypes instance = null;

    /**
     * Marked transient so that it is left out when this HashMap subclass is serialized.
     */
    private final transient InstallerContext m_ctx;

    private ApplicationTypes(InstallerContext ctx) {
        m_ctx = ctx;
    }

    /**
     * ctx is used only on the first call; later calls return the existing registry whatever
     * context they pass.
     */
    public static synchronized ApplicationTypes getInstance(InstallerContext ctx) {
        if (instance == null) {
            instance = new ApplicationTypes(ctx);
        }
        return instance;
    }

    // creates and registers the application type on first access
    @Override
    public ApplicationType get(Object key) {
        // Checks and creation happen only on a miss, so a key that is already present is returned
        // without any checks.
        ApplicationType type = super.get(key);
        if (type == null) {
            if (!(key instanceof String)) throw new IllegalArgumentException("key is not a String");
            String strKey = (String) key;
            // This literal equals USE_MODULE_TYPE; that key must never become a registered type.
            if ("USE.Module.Type".equals(strKey)) throw new IllegalArgumentException("Application type should be extracted from the Module type");
            if ("System.Mandatory".equals(strKey)) {
                type = new ApplicationType(m_ctx, strKey, true);
            } else {
                type = new ApplicationType(m_ctx, strKey);
            }
            put(strKey, type);
        }
        return type;
    }

    @Override
    public boolean isEmpty() {
        if (!super.isEmpty()) {
            for (ApplicationType appType : values()) {
                if (!appType.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    public List<InstallationComponent> getSelectedComponents() {
        ArrayList<InstallationComponent> retval = new ArrayList<>();
        // get creates the mandatory type if it is missing, so the result always begins with that
        // type's components.
        ApplicationType mandatory = get("System.Mandatory");
        retval.addAll(mandatory.getSelectedComponents());
        for (ApplicationType at : values()) {
            // This identity check skips the mandatory type so that its components are not added a
            // second time.
            if (at == mandatory) continue;
            retval.addAll(at.getSelectedComponents());
        }
        return retval;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
