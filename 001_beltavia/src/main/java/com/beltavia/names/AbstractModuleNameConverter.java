/*
 * Base for install4j beans that turn an underscore-separated module name, id_year_type, into
 * localized text. Subclasses pick the parts they need, build a resource key from the prefix and
 * those parts, and format the resolved text with parts as arguments.
 */
package com.beltavia.names;

import com.install4j.api.beans.AbstractBean;

import java.text.MessageFormat;

public abstract class AbstractModuleNameConverter extends AbstractBean {
    
    protected AbstractModuleNameConverter(String prefix) {
        m_prefix = prefix;
    }

    public abstract String getModuleName(String fullModuleName);
    
    /**
     * The parts are joined with dots, and a null or empty type or year is skipped; prefix
     * module.name, name ZH and type X give module.name.ZH.X.
     */
    protected String getResourceKey(String name, String type, String year) {
        StringBuilder bld = new StringBuilder(m_prefix);
        if (bld.length() > 0) {
            bld.append('.');
        }
        bld.append(name);
        if (type != null && type.length() > 0) {
            if (bld.length() > 0) {
                bld.append('.');
            }
            bld.append(type);
        }
        if (year != null && year.length() > 0) {
            if (bld.length() > 0) {
                bld.append('.');
            }
            bld.append(year);
        }
        return bld.toString();
    }
    
    /**
     * The key is wrapped as an install4j i18n variable, ${i18n:key}, and resolved by the inherited
     * replaceVariables.
     */
    protected String getI18nString(String key) {
        String varKey = "${i18n:" + key + "}";
        return replaceVariables(varKey);
    }
    
    /**
     * With no arguments the text is returned as resolved. Otherwise it is a MessageFormat pattern
     * whose {0}, {1} and so on take the arguments in order.
     */
    protected String getI18nString(String key, Object... args) {
        if (args == null || args.length == 0) {
            return getI18nString(key);
        }
        String format = getI18nString(key);
        MessageFormat fmt = new MessageFormat(format);
        return fmt.format(args);
    }
    
    /**
     * The parts are taken by position after splitting on underscores, so ZH_7_X gives id ZH, year
     * 7 and type X. A name with fewer parts makes the year or type getter throw
     * ArrayIndexOutOfBoundsException.
     */
    protected String getModuleId(String moduleFullName) {
        String[] parts = moduleFullName.split("_");
        return parts[0];
    }
    
    protected String getModuleType(String moduleFullName) {
        String[] parts = moduleFullName.split("_");
        return parts[2];
    }
    
    protected String getModuleYear(String moduleFullName) {
        String[] parts = moduleFullName.split("_");
        return parts[1];
    }

    private final String m_prefix;
}
