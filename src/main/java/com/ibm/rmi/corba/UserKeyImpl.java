package com.ibm.rmi.corba;

/**
 * The user part of an object key: the object id.
 */
public class UserKeyImpl {

    private final byte[] bytes;

    /**
     * Makes a user key of an object id.
     */
    public UserKeyImpl(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Returns the object id.
     */
    public byte[] getBytes() {
        return bytes;
    }
}
