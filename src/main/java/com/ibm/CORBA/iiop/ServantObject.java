package com.ibm.CORBA.iiop;

/**
 * The servant of a co-located call, as the ORB hands it to a stub.
 */
public class ServantObject extends org.omg.CORBA.portable.ServantObject {

    /**
     * True when the servant is not of the type the stub expects.
     */
    public boolean typeMismatch;
}
