package com.ibm.rmi.poa;

import org.omg.PortableServer.Servant;

/**
 * One call that a POA dispatches: its POA, object id, servant, reference, and whether a servant
 * locator's preinvoke ran for it.
 */
public class InvocationInfo {

    final POAImpl poa;

    final byte[] oid;

    Servant servant;

    org.omg.CORBA.Object reference;

    boolean preInvokeCalled;

    /**
     * Starts the record of a call on an object id of a POA.
     */
    public InvocationInfo(POAImpl poa, byte[] oid) {
        this.poa = poa;
        this.oid = oid;
    }
}
