/*
 * Resolves module.name.<id> for the part before the first underscore and passes the id as {0}. The
 * rest of the name is ignored, and null gives an empty string.
 */
package com.beltavia.names;

public class ModuleNameConverter extends AbstractModuleNameConverter {

    public ModuleNameConverter() {
        super("module.name");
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
