package com.ibm.rmi.io;

import javax.rmi.CORBA.ValueHandler;

/**
 * Hands out RMI-IIOP value handlers, which the served CORBA engine provides.
 */
public final class ValueHandlerPool {

    private ValueHandlerPool() {
    }

    /**
     * Returns a value handler.
     */
    public static ValueHandler createValueHandler() {
        return com.sun.corba.ee.impl.misc.ORBUtility.createValueHandler();
    }
}
