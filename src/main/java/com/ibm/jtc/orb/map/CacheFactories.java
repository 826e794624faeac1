package com.ibm.jtc.orb.map;

import java.lang.ref.SoftReference;
import java.util.Map;

/**
 * Factories of caches over maps. A cache is safe to use from several threads. On a miss it makes
 * the value with its object factory, or makes an empty FutureEntry when it has none.
 */
public final class CacheFactories {

    /**
     * Makes caches that hold their values strongly.
     */
    public static final CacheFactories PLAIN = new CacheFactories(false);

    /**
     * Makes caches that hold their values through soft references, and make a new value when one
     * has been cleared.
     */
    public static final CacheFactories SOFT = new CacheFactories(true);

    private final boolean soft;

    private CacheFactories(boolean soft) {
        this.soft = soft;
    }

    /**
     * Returns a new cache over a map from the map factory, whose values are FutureEntries.
     */
    public Cache create(ObjectFactory mapFactory) {
        return create(mapFactory, null);
    }

    /**
     * Returns a new cache over a map from the map factory, whose values come from the object
     * factory.
     */
    public Cache create(ObjectFactory mapFactory, ObjectFactory objectFactory) {
        return new MapCache((Map) mapFactory.create(), objectFactory, soft);
    }

    private static final class MapCache implements Cache {

        private final Map map;

        private final ObjectFactory objectFactory;

        private final boolean soft;

        MapCache(Map map, ObjectFactory objectFactory, boolean soft) {
            this.map = map;
            this.objectFactory = objectFactory;
            this.soft = soft;
        }

        public synchronized Object get(Object key) {
            Object value = map.get(key);
            if (soft && value != null)
                value = ((SoftReference) value).get();
            if (value == null) {
                value = objectFactory == null ? new FutureEntry() : objectFactory.create();
                map.put(key, soft ? new SoftReference(value) : value);
            }
            return value;
        }

        public synchronized void clear() {
            map.clear();
        }

        public synchronized boolean isEmpty() {
            return map.isEmpty();
        }
    }
}
