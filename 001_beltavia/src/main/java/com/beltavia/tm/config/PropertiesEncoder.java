package com.beltavia.tm.config;

public class PropertiesEncoder {
    private static final String cipherKey = "<CIPHER_KEY>";
    private static final String cipherIV = "<C_IV>";
    private static SalsaHelper cipher = new SalsaHelper(cipherIV);

    /**
     * Utility class, must not be instantiated.
     * 
     */
    private PropertiesEncoder() {
        throw new IllegalStateException("Attempt to instantiate utility class PropertiesEncoder");
    }

    /**
     * Encodes the given input with a hardcoded key.
     * 
     * @param plainText a plain textual text;
     * @return the coded text (Base64).
     */
    public static String encode(String plainText) {
        return cipher.encode(cipherKey, plainText);
    }

    /**
     * Decodes the given input with a hardcoded key.
     * 
     * @param encodedText a coded text
     * @return the decoded text (UTF-8).
     */
    public static String decode(String encodedText) {
        return cipher.decode(cipherKey, encodedText);
    }
}
