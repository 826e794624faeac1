package com.ibm.rmi.poa;

/**
 * Thrown when a request reaches a POA that has been destroyed.
 */
public class POADestroyed extends Exception {

    private static final long serialVersionUID = 1L;
}
