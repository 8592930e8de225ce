/*
 * Looks up localized text by wrapping a key as an install4j ${i18n:key} variable and resolving it,
 * optionally filling MessageFormat placeholders from arguments.
 */
package com.beltavia.i4j;

import com.install4j.api.actions.AbstractInstallAction;

import java.text.MessageFormat;

public abstract class DefaultInstallAction extends AbstractInstallAction {
    
    protected String getI18nString(String key) {
        String varKey = "${i18n:" + key + "}";
        return replaceVariables(varKey);
    }
    
    protected String getI18nString(String key, Object[] args) {
        // With no arguments the text is returned as is, braces and quotes untouched.
        if (args == null || args.length == 0) {
            return getI18nString(key);
        }
        String format = getI18nString(key);
        MessageFormat fmt = new MessageFormat(format);
        return fmt.format(args);
    }
}
