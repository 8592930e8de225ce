package com.beltavia.tm.config;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Utility class for Salsa encoding.
 * 
 */
public class SalsaHelper {
    private byte[] m_iv;

    public SalsaHelper(String ivstring) {
        m_iv = Base64.encodeString(ivstring).getBytes();
    }

    /**
     * Decodes the given text with the given key.
     * 
     * @param plainKey not encoded key
     * @param codedText a coded text
     * @return the decoded text.
     */
    public String decode(String plainKey, String codedText) {
        String decodedText = "";
        try {
            Salsa20Engine cipher = new Salsa20Engine();
            cipher.init(false, getKey(plainKey));
            byte[] encoded = Base64.decode(codedText);
            byte[] decoded = new byte[encoded.length];
            cipher.processBytes(encoded, 0, encoded.length, decoded, 0);
            decodedText = new String(decoded, StandardCharsets.UTF_8);
            return decodedText;
        }
        catch (Throwable e) {
            throw new RuntimeException("Impossible to decode the given text with the given key. Exception: "
                    + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Encodes the given text with the given key.
     * 
     * @param plainKey not encoded key
     * @param plainText a not encoded text;
     * @return the coded text.
     */
    public String encode(String plainKey, String plainText) {
        String encodedText = "";
        try {
            Salsa20Engine cipher = new Salsa20Engine();
            cipher.init(true, getKey(plainKey));
            byte[] cleartext = plainText.getBytes(StandardCharsets.UTF_8);
            byte[] encoded = new byte[cleartext.length];
            cipher.processBytes(cleartext, 0, cleartext.length, encoded, 0);
            encodedText = Base64.encode(encoded);
            return encodedText;
        }
        catch (Throwable e) {
            throw new RuntimeException("Impossible to encode the given text with the given key. Exception: "
                    + e.getLocalizedMessage(), e);
        }
    }

    // //////////////////////////////////////////////////////////
    // Methodes privees
    // //////////////////////////////////////////////////////////

    private ParametersWithIV getKey(String plainKey) {
        byte[] keypart = Base64.encodeString(plainKey).getBytes();
        KeyParameter kp = new KeyParameter(keypart);
        return new ParametersWithIV(kp, m_iv);
    }

}
