package com.beltavia.tm.config;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 (RFC 4648, with padding) for the cipher keys and the encrypted texts.
 */
public final class Base64
{
    private Base64()
    {
    }

    /**
     * Encodes the UTF-8 bytes of text.
     */
    public static String encodeString(String text)
    {
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text)
    {
        return java.util.Base64.getDecoder().decode(text);
    }
}
