package com.beltavia.i4j;

import com.install4j.api.actions.AbstractInstallAction;

import java.text.MessageFormat;

/**
 * Default action base class that adds some useful methods.
 */
public abstract class DefaultInstallAction extends AbstractInstallAction
{
    /**
     * Retrieves a localized string ({@code i18n}) and performs variable replacement.
     * 
     * @param key
     *      The resource key.
     * 
     * @return
     *      The localized and variable substituted string.
     */
    protected String getI18nString(String key)
    {
        // The key is wrapped in i18n variable syntax so replaceVariables resolves the localized
        // message and any variables it contains in one step.
        String varKey = "${i18n:" + key + "}";
        return replaceVariables(varKey);
    }

    /**
     * Retrieves a localized string ({@code i18n}) and performs variable replacement using
     * messages in {@link MessageFormat} style.
     * 
     * @param key
     *      The resource key.
     *
     * @param args
     *      The arguments that are to be used in the {@link MessageFormat} message string.
     *      
     * @return
     *      The localized, format string and substituted variables string.
     */
    protected String getI18nString(String key, Object[] args)
    {
        // Without arguments the text is returned as is, so single quotes and braces in it are not
        // treated as MessageFormat syntax.
        if (args == null || args.length == 0)
        {
            return getI18nString(key);
        }
        String format = getI18nString(key);
        // Formatting runs after variable replacement, so placeholders left in the resolved text
        // are filled from args, e.g. {0} takes args[0].
        MessageFormat fmt = new MessageFormat(format);
        return fmt.format(args);
    }
}
