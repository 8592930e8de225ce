/*
 * Resolves key module.name.<id>.<type>, leaving the year out of the key but passing id, type and
 * year as {0}, {1} and {2}.
 */
package com.beltavia.names;

public class ModuleNameTypeYearConverter extends AbstractModuleNameConverter {

    public ModuleNameTypeYearConverter() {
        super("module.name");
    }

    @Override
    public String getModuleName(String moduleFullName) {
        if (moduleFullName == null) {
            return "";
        }
        String name = getModuleId(moduleFullName);
        String type = getModuleType(moduleFullName);
        String year = getModuleYear(moduleFullName);
        // Type M with year 5 replaces the short year with a fixed range string before formatting.
        if ("M".equals(type) && "5".equals(year)) {
            year = "2001-2009";
        }
        String key = getResourceKey(name, type, null);
        return getI18nString(key, name, type, year);
    }

}
