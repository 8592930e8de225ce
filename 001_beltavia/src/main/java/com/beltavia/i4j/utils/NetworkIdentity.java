package com.beltavia.i4j.utils;

import com.beltavia.dm.exceptions.GeneralSecurityException;
import com.beltavia.dm.model.IIdentity;
import com.beltavia.dm.security.AbstractIdentity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Class NetworkIdentity is simple implemenation of {@link IIdentity}
 * inteface to support installer tasks.
 * Data class does not provide any support or data validation
 * It is up to the caller to provide consistent data.
 * Class implements serializable interface
 * and it overrides @link {@link Object#equals(Object)}.
 * and @link {@link Object#hashCode()} functions.
 */
public class NetworkIdentity extends AbstractIdentity implements Serializable {
    
    /**
     * Changing the fields alters the Java serialized form; encode/decode has its own format,
     * versioned by STREAM_VERSION.
     */
    private static final long serialVersionUID = 3792321289339912804L;

    /**
     * Construction of this object from existing array of bytes
     */
    private NetworkIdentity(int version, DataInputStream dis) throws IOException {
        // The source id is not known until the stream is read, so it starts null and is set from
        // the stream below.
        super(null);
        // Streams from encode start with STREAM_VERSION; any other value is rejected instead of
        // being misread.
        if (version != STREAM_VERSION) {
            throw new IOException("Wrong version of the Data stream");
        }
        // Read order must match encode: user name, source id, groups, principals.
        m_userName = readString(dis);
        String userSourceId = readString(dis);
        setUserSourceId(userSourceId);
        m_groups = readStringArray(dis);
        m_principals = readStringArray(dis);
    }

    /**
     * Construction of this object from one of existing implementations of 
     * {@link IIdentity} interface. 
     * It works as copy constructor.
     * 
     * @param identity - source of information to build new <code>NetworkIdentity</code> object
     */
    public NetworkIdentity(IIdentity identity) throws GeneralSecurityException {
        super(identity.getUserSourceId());
        // The arrays are copied, so later changes to the source identity's arrays do not affect
        // this object.
        m_principals = new String[identity.getPrincipals().length];
        System.arraycopy(identity.getPrincipals(), 0, m_principals, 0, m_principals.length);
        m_groups = new String[identity.getUserGroups().length];
        System.arraycopy(identity.getUserGroups(), 0, m_groups, 0, m_groups.length);
        m_userName = identity.getUserName();
    }

    // These functions delegate to the AbstractIdentity implementation.
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Returns the internal array; changing its elements changes this identity.
     */
    public String[] getPrincipals() throws GeneralSecurityException {
        return m_principals;
    }

    public String[] getUserGroups() throws GeneralSecurityException {
        return m_groups;
    }

    public String getUserName() throws GeneralSecurityException {
        return m_userName;
    }

    /**
     * Every permission is reported as standard.
     */
    public boolean isStandardPermisson(long permission) {
        return true;
    }

    /**
     * Converts <code>NetworkIdentity</code> object into array of bytes
     * 
     * @return array of encoded bytes
     * @throws IOException
     */
    public byte[] encode() throws IOException {
        // Format: int version, then each string with writeUTF, and each array as an int count
        // followed by its strings. A string over 65535 encoded bytes makes writeUTF throw, and a
        // null array throws.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // write version of the stream
        dos.writeInt(STREAM_VERSION);
        writeString(dos, m_userName);
        writeString(dos, getUserSourceId());
        writeStringArray(dos, m_groups);
        writeStringArray(dos, m_principals);
        dos.flush();
        dos.close();
        bos.flush();
        bos.close();
        return bos.toByteArray();
    }
    
    /**
     * Truncated input ends in EOFException from the data stream.
     */
    public static NetworkIdentity decode(byte[] src)throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(src);
        DataInputStream dis = new DataInputStream(bis);
        int version = dis.readInt();
        NetworkIdentity retval = new NetworkIdentity(version, dis);
        dis.close();
        bis.close();
        return retval;
    }

    private void writeStringArray(DataOutputStream dos, String[] data) throws IOException {
        dos.writeInt(data.length);
        for (int i = 0; i < data.length; i++) {
            writeString(dos, data[i]);
        }
    }

    private String[] readStringArray(DataInputStream dis) throws IOException {
        int len = dis.readInt();
        // A corrupt negative count throws NegativeArraySizeException.
        String[] retval = new String[len];
        for (int i = 0; i < len; i++) {
            retval[i] = readString(dis);
        }
        return retval;
    }

    /**
     * Null is written as the NULL_STRING marker, so a real value equal to the marker decodes back
     * as null.
     */
    private void writeString(DataOutputStream dos, String str) throws IOException {
        if (str == null) {
            dos.writeUTF(NULL_STRING);
        } else {
            dos.writeUTF(str);
        }
    }

    private String readString(DataInputStream dis) throws IOException {
        String tmp = dis.readUTF();
        if (NULL_STRING.equals(tmp)) {
            return null;
        }
        return tmp;
    }

    private String[] m_principals;

    private String[] m_groups;

    private String m_userName;

    private static final int STREAM_VERSION = 10001;

    private static final String NULL_STRING = "~n+u&l-l?";
    
}
