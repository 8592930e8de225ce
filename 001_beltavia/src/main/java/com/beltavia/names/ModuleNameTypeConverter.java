/*
 * Resolves key module.name.<id>.<type> from the first and third underscore parts, with id and type
 * as arguments; a name with fewer than three parts throws.
 */
package com.beltavia.names;

public class ModuleNameTypeConverter extends AbstractModuleNameConverter {

    public ModuleNameTypeConverter() {
        super("module.name");
    }

    @Override
    public String getModuleName(String fullModuleName) {
        if (fullModuleName == null) {
            return "";
        }
        String name = getModuleId(fullModuleName);
        String type = getModuleType(fullModuleName);
        String year = null;
        String key = getResourceKey(name, type, year);
        return getI18nString(key, name, type);
    }

}
