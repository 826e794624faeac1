package com.ibm.jtc.orb.map;

import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Factories of new, empty maps.
 */
public final class MapFactories {

    /**
     * Makes hash maps.
     */
    public static final ObjectFactory HASH = new ObjectFactory() {
        public Object create() {
            return new HashMap();
        }
    };

    /**
     * Makes maps whose keys are weak.
     */
    public static final ObjectFactory WEAK = new ObjectFactory() {
        public Object create() {
            return new WeakHashMap();
        }
    };

    private MapFactories() {
    }
}
