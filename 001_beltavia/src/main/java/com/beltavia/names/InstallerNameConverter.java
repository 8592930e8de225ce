/*
 * Resolves installer.name.<id>, where the id is the part before the first underscore, and passes
 * the id as {0}; a null name gives an empty string.
 */
package com.beltavia.names;

public class InstallerNameConverter extends AbstractModuleNameConverter {

    public InstallerNameConverter() {
        super("installer.name");
    }
    
    @Override
    public String getModuleName(String fullModuleName) {
        if (fullModuleName == null) {
            return "";
        }
        String name = getModuleId(fullModuleName);
        String type = null;
        String year = null;
        String key = getResourceKey(name, type, year);
        return getI18nString(key, name);
    }

}
