package com.ibm.jtc.orb.map;

/**
 * Makes new objects.
 */
public interface ObjectFactory {

    /**
     * Returns a new object.
     */
    Object create();
}
