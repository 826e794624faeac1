package com.ibm.CORBA.iiop;

/**
 * An IIOP profile: where a reference's object is served.
 */
public interface Profile {

    /**
     * Returns the host of the server.
     */
    String getHost();

    /**
     * Returns the port of the server.
     */
    int getPort();
}
