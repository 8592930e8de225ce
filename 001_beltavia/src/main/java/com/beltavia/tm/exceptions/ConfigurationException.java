package com.beltavia.tm.exceptions;

/**
 * A configuration, manifest or module installation that cannot be read or is inconsistent.
 */
public class ConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message)
    {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
