package com.ibm.rmi.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A map that compares keys by identity and is safe for several threads. It also hands out lock
 * objects by key, so that callers can serialize their work on one key without a single lock.
 */
public class MPIdentityHashMap {

    private final Map map = Collections.synchronizedMap(new IdentityHashMap());

    private final Object[] locks;

    /**
     * Makes an empty map with the given number of lock objects.
     */
    public MPIdentityHashMap(int lockCount) {
        locks = new Object[lockCount];
        for (int i = 0; i < lockCount; i++)
            locks[i] = new Object();
    }

    /**
     * Returns the value of a key, or null.
     */
    public Object get(Object key) {
        return map.get(key);
    }

    /**
     * Maps a key to a value and returns the value it had.
     */
    public Object put(Object key, Object value) {
        return map.put(key, value);
    }

    /**
     * Removes a key and returns the value it had.
     */
    public Object remove(Object key) {
        return map.remove(key);
    }

    /**
     * Returns the lock object of a key, chosen by its identity hash.
     */
    public Object getLockObject(Object key) {
        return locks[(System.identityHashCode(key) & 0x7fffffff) % locks.length];
    }

    /**
     * Lists the entries.
     */
    public String toString() {
        return map.toString();
    }
}
