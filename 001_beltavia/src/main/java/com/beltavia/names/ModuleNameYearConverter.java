/*
 * Resolves key module.name.<id>, with the id as {0} and the year, the second underscore part, as
 * {1}. A name without that part throws.
 */
package com.beltavia.names;

public class ModuleNameYearConverter extends AbstractModuleNameConverter {

    public ModuleNameYearConverter() {
        super("module.name");
    }

    @Override
    public String getModuleName(String fullModuleName) {
        if (fullModuleName == null) {
            return "";
        }
        String name = getModuleId(fullModuleName);
        String type = null;
        String year = getModuleYear(fullModuleName);
        String key = getResourceKey(name, type, null);
        return getI18nString(key, name, year);
    }

}
