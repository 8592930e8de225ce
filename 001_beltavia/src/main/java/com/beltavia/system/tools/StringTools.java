package com.beltavia.system.tools;

/**
 * Null-safe string helpers.
 */
public final class StringTools
{
    private StringTools()
    {
    }

    /**
     * Returns "" for null, otherwise the string itself.
     */
    public static String notNull(String str)
    {
        return str == null ? "" : str;
    }

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String str)
    {
        return str == null || str.length() == 0;
    }
}
