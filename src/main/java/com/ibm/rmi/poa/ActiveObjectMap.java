package com.ibm.rmi.poa;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * A map from object ids, compared by content, to values such as servants, compared by identity.
 * It is safe for several threads.
 */
public class ActiveObjectMap {

    /** An object id as a map key. */
    private static final class Key {
        final byte[] id;

        Key(byte[] id) {
            this.id = id;
        }

        public boolean equals(Object obj) {
            return obj instanceof Key && Arrays.equals(id, ((Key) obj).id);
        }

        public int hashCode() {
            return Arrays.hashCode(id);
        }
    }

    private final boolean multipleIds;

    private final Map map = new HashMap();

    /**
     * Makes an empty map; multipleIds tells whether one value may stand under several ids.
     */
    public ActiveObjectMap(boolean multipleIds) {
        this.multipleIds = multipleIds;
    }

    /**
     * Returns the value of an id, or null.
     */
    public synchronized Object get(byte[] id) {
        return map.get(new Key(id));
    }

    /**
     * Maps an id to a value.
     */
    public synchronized void put(byte[] id, Object value) {
        map.put(new Key(id), value);
    }

    /**
     * Removes an id and returns its value, or null.
     */
    public synchronized Object remove(byte[] id) {
        return map.remove(new Key(id));
    }

    /**
     * Tells whether an id is mapped.
     */
    public synchronized boolean containsKey(byte[] id) {
        return map.containsKey(new Key(id));
    }

    /**
     * Tells whether a value is mapped under some id.
     */
    public synchronized boolean contains(Object value) {
        return getKey(value) != null;
    }

    /**
     * Returns an id of a value, or null.
     */
    public synchronized byte[] getKey(Object value) {
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            if (entry.getValue() == value)
                return ((Key) entry.getKey()).id;
        }
        return null;
    }

    /**
     * Tells whether, in a map that allows multiple ids, a value is still mapped under some id.
     */
    public synchronized boolean hasMultipleIDs(Object value) {
        return multipleIds && contains(value);
    }

    /**
     * Returns the ids, as they are now; entries may be removed while the enumeration is walked.
     */
    public synchronized Enumeration keys() {
        Vector ids = new Vector();
        for (Iterator i = map.keySet().iterator(); i.hasNext();)
            ids.add(((Key) i.next()).id);
        return ids.elements();
    }

    /**
     * Removes every entry.
     */
    public synchronized void clear() {
        map.clear();
    }
}
