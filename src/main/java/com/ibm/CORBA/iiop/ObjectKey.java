package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.UserKeyImpl;

import java.nio.ByteBuffer;

/**
 * The object key of a POA's reference. Its bytes are a flag (1 for a transient POA, 0 for a
 * persistent one), the server id (transient POAs only), the length of the POA's full name and the
 * name, then the user key.
 */
public class ObjectKey {

    private final boolean isTransient;

    private final int serverId;

    private final byte[] poaName;

    private final UserKeyImpl userKey;

    /**
     * Makes a key; the server id counts only for a transient POA.
     */
    public ObjectKey(boolean isTransient, int serverId, byte[] poaName, UserKeyImpl userKey) {
        this.isTransient = isTransient;
        this.serverId = isTransient ? serverId : 0;
        this.poaName = poaName;
        this.userKey = userKey;
    }

    /**
     * Parses a key from its bytes.
     */
    public ObjectKey(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        isTransient = buf.get() == 1;
        serverId = isTransient ? buf.getInt() : 0;
        poaName = new byte[buf.getInt()];
        buf.get(poaName);
        byte[] user = new byte[buf.remaining()];
        buf.get(user);
        userKey = new UserKeyImpl(user);
    }

    /**
     * Returns the key's bytes.
     */
    public byte[] getBytes() {
        byte[] user = userKey.getBytes();
        ByteBuffer buf = ByteBuffer.allocate(1 + (isTransient ? 4 : 0) + 4 + poaName.length + user.length);
        buf.put((byte) (isTransient ? 1 : 0));
        if (isTransient)
            buf.putInt(serverId);
        buf.putInt(poaName.length).put(poaName).put(user);
        return buf.array();
    }

    /**
     * Tells whether the key is of a transient POA.
     */
    public boolean isTransient() {
        return isTransient;
    }

    /**
     * Returns the server id of a transient POA's key.
     */
    public int getServerId() {
        return serverId;
    }

    /**
     * Returns the full name of the POA.
     */
    public byte[] getPOAName() {
        return poaName;
    }

    /**
     * Returns the user key.
     */
    public UserKeyImpl getUserKeyObject() {
        return userKey;
    }
}
