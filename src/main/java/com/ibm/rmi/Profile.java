package com.ibm.rmi;

import java.util.Arrays;

/**
 * The IIOP profile of a reference: host, port and object key.
 */
public class Profile implements com.ibm.CORBA.iiop.Profile, Cloneable {

    private final String host;

    private final int port;

    private byte[] objectKey;

    /**
     * Makes a profile.
     */
    public Profile(String host, int port, byte[] objectKey) {
        this.host = host;
        this.port = port;
        this.objectKey = objectKey;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Returns the object key.
     */
    public byte[] getObjectKey() {
        return objectKey;
    }

    /**
     * Sets the object key.
     */
    public void setObjectKey(byte[] objectKey) {
        this.objectKey = objectKey;
    }

    /**
     * Tells whether another profile names the same server.
     */
    public boolean isSameServer(com.ibm.CORBA.iiop.Profile other) {
        return host.equals(other.getHost()) && port == other.getPort();
    }

    /**
     * Returns a copy of this profile.
     */
    public Object clone() {
        return new Profile(host, port, objectKey);
    }

    public boolean equals(Object obj) {
        return obj instanceof Profile && isSameServer((Profile) obj)
                && Arrays.equals(objectKey, ((Profile) obj).objectKey);
    }

    public int hashCode() {
        return host.hashCode() ^ port ^ Arrays.hashCode(objectKey);
    }
}
