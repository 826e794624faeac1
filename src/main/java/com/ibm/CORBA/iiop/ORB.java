package com.ibm.CORBA.iiop;

/**
 * The ORB's identities: its server id and its ORB id.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB {

    private static int instanceCount = 0;

    private final int instanceNumber;

    /**
     * Numbers each ORB of this process.
     */
    protected ORB() {
        synchronized (ORB.class) {
            instanceNumber = ++instanceCount;
        }
    }

    /**
     * Returns the server id: the property org.omg.CORBA.ORBServerId if it is set, else the number
     * of this ORB instance, so that transient references of one instance are not taken for
     * another's.
     */
    public int getServerId() {
        String serverId = getProperty("org.omg.CORBA.ORBServerId", null);
        return serverId == null ? instanceNumber : Integer.parseInt(serverId);
    }

    /**
     * Returns the ORB id: the property org.omg.CORBA.ORBid, "" by default.
     */
    public String getORBId() {
        return getProperty("org.omg.CORBA.ORBid", "");
    }
}
