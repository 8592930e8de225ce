/*
 * Reads and writes four per-application install settings (program directory, data directory,
 * clients directory and installation type) as install registry values. Each value's key is a fixed
 * prefix followed by the application id. One shared instance is created on the first
 * getPersistenseManager call. The directory setters store null as an empty string and the getters
 * turn an empty value back into null, so clearing a setting reads back as null.
 */
package com.beltavia.i4j.persistence;

import com.install4j.api.context.Context;
import com.install4j.runtime.installer.helper.registry.InstallRegistry;

public class PersistenseManager {
	    
    /**
     * Created lazily; the application id from the first context passed in is kept for every later
     * call, whatever context those later calls pass.
     */
    private static PersistenseManager instance = null;

    private static final String REGVAL_PREFIX_PGMS_DIR = "pgmsdir";
    private static final String REGVAL_PREFIX_DATA_DIR = "datadir";
    private static final String REGVAL_PREFIX_CLIENT_DIR = "clientdir";
    private static final String REGVAL_PREFIX_INST_TYPE = "insttype";

 
    private final String m_appId; 
	
    private PersistenseManager(String appId) {
		m_appId = appId;
	}
    
    public static PersistenseManager getPersistenseManager(Context ctx) {
    	if (instance == null) {
    		String appId = ctx.getApplicationId();	    	
	    	instance = new PersistenseManager(appId);
    	}
    	return instance;
    }
	
	public String getInstallationDir() {
		String tmp = InstallRegistry.getValue(REGVAL_PREFIX_PGMS_DIR+m_appId);
		if (tmp != null && tmp.length() == 0) {
			tmp = null;
		}
		return tmp;
	}	
	
	public void setInstallationDir(String instDir) {
		if (instDir==null) {
			instDir= "";
		}
		InstallRegistry.setValue(REGVAL_PREFIX_PGMS_DIR + m_appId, instDir);
	}
	
	public String getDataDir() {
		String tmp = InstallRegistry.getValue(REGVAL_PREFIX_DATA_DIR + m_appId);
		if (tmp != null && tmp.length() == 0) {
			tmp = null;
		}
		return tmp;
	}	
	
	public void setDataDir(String dataDir) {
		if (dataDir==null) {
			dataDir= "";
		}
		InstallRegistry.setValue(REGVAL_PREFIX_DATA_DIR + m_appId, dataDir);
	}
	
	public String getClientsDir() {
		String tmp = InstallRegistry.getValue(REGVAL_PREFIX_CLIENT_DIR + m_appId);
		if (tmp != null && tmp.length() == 0) {
			tmp = null;
		}
		return tmp;
	}	
	
	public void setClientsDir(String clientsDir) {
		if (clientsDir==null) {
			clientsDir= "";
		}
		InstallRegistry.setValue(REGVAL_PREFIX_CLIENT_DIR + m_appId, clientsDir);
	}
	
	public Integer getInstallationType() {
		Integer retval = null;
		String tmp = InstallRegistry.getValue(REGVAL_PREFIX_INST_TYPE + m_appId);
		if (tmp != null) {
			try {
				// Integer.decode also accepts hex and octal forms such as "0x10"; an empty or
				// non-numeric stored value yields null rather than an exception.
				retval = Integer.decode(tmp);
			} catch(NumberFormatException nfe) {
				retval = null;
			}
		}
		return retval;
	}
	
	public void setInstallationType(int instType) {
		InstallRegistry.setValue(REGVAL_PREFIX_INST_TYPE + m_appId, Integer.toString(instType));
	}
}
