/*
 * Checks NetworkIdentity.encode and decode. A decoded copy must equal the original and keep user
 * name, source, groups and principals in order. A null user name must come back as null. Data
 * whose version byte was changed must be refused with an IOException.
 */
package com.beltavia.i4j.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.beltavia.dm.model.IIdentity;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class NetworkIdentityTest
{
    /**
     * Fixed groups and principals let the arrays be compared. The user name and source may be null
     * to test how missing values are encoded.
     */
    private static IIdentity identity(String user, String source)
    {
        return new IIdentity()
        {
            public String getUserSourceId() { return source; }
            public String getUserName() { return user; }
            public String[] getUserGroups() { return new String[] {"staff", "tax"}; }
            public String[] getPrincipals() { return new String[] {"p1"}; }
        };
    }

    @Test
    void encodeDecodeRoundTrip() throws Exception
    {
        NetworkIdentity original = new NetworkIdentity(identity("anna", "ldap"));

        NetworkIdentity copy = NetworkIdentity.decode(original.encode());

        assertEquals(original, copy);
        assertEquals("anna", copy.getUserName());
        assertEquals("ldap", copy.getUserSourceId());
        assertArrayEquals(new String[] {"staff", "tax"}, copy.getUserGroups());
        assertArrayEquals(new String[] {"p1"}, copy.getPrincipals());
        // A null user name comes back as null, not as an empty string.
        assertNull(NetworkIdentity.decode(new NetworkIdentity(identity(null, null)).encode()).getUserName());
    }

    @Test
    void decodeRefusesAnotherStreamVersion() throws Exception
    {
        byte[] data = new NetworkIdentity(identity("anna", "ldap")).encode();
        // The test takes the fourth byte of the encoded data to belong to the stream version.
        // Raising it by one must make decode throw instead of misreading the data.
        data[3]++;

        assertThrows(IOException.class, () -> NetworkIdentity.decode(data));
    }
}
