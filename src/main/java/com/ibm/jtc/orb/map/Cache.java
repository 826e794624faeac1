package com.ibm.jtc.orb.map;

/**
 * A cache that makes its values: get never returns null.
 */
public interface Cache {

    /**
     * Returns the value of a key, making and storing it on a miss.
     */
    Object get(Object key);

    /**
     * Removes every entry.
     */
    void clear();

    /**
     * Tells whether the cache holds no entry.
     */
    boolean isEmpty();

    /**
     * A value that is filled once. Callers lock the entry around its use.
     */
    final class FutureEntry {

        private Object value;

        /**
         * Returns the value, or null while the entry is empty.
         */
        public Object get() {
            return value;
        }

        /**
         * Fills an empty entry with a value, and returns the value the entry holds.
         */
        public Object get(Object value) {
            if (this.value == null)
                this.value = value;
            return this.value;
        }
    }
}
