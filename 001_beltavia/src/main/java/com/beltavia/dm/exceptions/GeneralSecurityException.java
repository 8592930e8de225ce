package com.beltavia.dm.exceptions;

/**
 * An identity's data cannot be read.
 */
public class GeneralSecurityException extends Exception
{
    private static final long serialVersionUID = 1L;

    public GeneralSecurityException(String message)
    {
        super(message);
    }
}
