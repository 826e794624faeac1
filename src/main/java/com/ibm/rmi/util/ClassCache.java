package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.jtc.orb.map.ObjectFactory;

import java.net.MalformedURLException;
import java.rmi.server.RMIClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * <code>ClassCache</code> provides an internal caching mechanism
 * for loaded <code>Class</code>es, including those for which a load
 * attempt was unsuccessful.
 * <p>
 * Classes are cached based on a compound key comprised of
 * the name of the class and the class loader used to attempt
 * the load. If the named class is not available to the specified 
 * class loader or one of its parents, a miss marker is cached for
 * future attempts
 * (avoids raising the same {@link ClassNotFoundException} repeatedly).
 * </p>
 * <p>
 * Classes are cached using the {@link CacheFactories#PLAIN}
 * method of {@link CacheFactories} for caching the association
 * of class name to class, and the {@link CacheFactories#SOFT}
 * method of {@link CacheFactories} for allowing the {@link ClassLoader}s to be
 * garbage collected when no longer strongly referenced.
 * </p>
 * <p>
 * The cache itself is internal to this mechanism, accessible only
 * by the methods herein. An inaccessible instance of the <code>Cache</code> 
 * is held as a private static final field, and class objects are
 * accessed via the <code>static ClassCache.get( .. )</code> methods.
 * </p>
 */

public final class ClassCache implements Cache
{

    /**
     * internal single instance
     */
    private static final ClassCache INSTANCE = new ClassCache();

    /**
     * Miss value
     * 
     */
    private static final Object MISS = CacheMiss.INSTANCE;

    /**
     * CacheMiss
     */
    private static final class CacheMiss
    {
        /**
         * A private marker type, so no loaded Class can ever be identical to it. It is compared by
         * identity only.
         */
        static final Object INSTANCE = new CacheMiss();
    }
    
    /**
     * Simple class factory for no-clear {@link Cache}s.
     */
    private static final class PlainCacheFactory implements ObjectFactory
    {
        public static final PlainCacheFactory INSTANCE = new PlainCacheFactory();
        
        public final Cache create()
        {
            // Each call creates a new hash-backed cache with no clearing. cacheCache uses this
            // factory as its object factory.
            return CacheFactories.PLAIN.create( MapFactories.HASH );
        }
    }

    
    /**
     * Internal logging utility
     */
    private static final String CLASS = ClassCache.class.getName();

    /**
     * Look up a class by name using the specified class loader.
     */
    public static Class get( final String name, final ClassLoader loader )
    {
        return INSTANCE.getClass( name, loader );
    }

    /**
     * Look up a class by name using the class loader for the specified codebase.
     */
    public static Class get( final String name, final String codebase )
    {
        return INSTANCE.getClass( name, codebase );
    }

    /**
     * <p>
     * Default constructor. This constructor is private and intended
     * to be used to create a single instance stored in a <code>static 
     * final</code> field within <code>ClassCache</code>.
     * </p>
     */
    private ClassCache() {}

    /**
     * <p>
     * {@link Cache#get(Object)}
     * </p>
     * 
     * @param key
     *            <code>Object[]</code> to attempt retrieval.
     * 
     * @return <code>Object</code> or <code>null</code> if not-found.
     */
    public Object get( final Object key )
    {
        // The key is an Object[] of {class name, codebase String or ClassLoader}. A null second
        // element is not a String, so it takes the loader path and is looked up in nullCache.
        final Object[] arr = (Object[]) key;
        return ( arr[ 1 ] instanceof String ) ? getClass( (String) arr[ 0 ],
                (String) arr[ 1 ] ) : getClass( (String) arr[ 0 ],
                (ClassLoader) arr[ 1 ] );
    }

    /**
     * <p>
     * {@link Cache#clear()} (unsupported)
     * </p>
     */
    public void clear()
    {
        // The single shared instance cannot be cleared through this interface.
        throw new UnsupportedOperationException();
    }

    /**
     * <p>
     * Test the <code>Cache</code> for emptiness. The requirements
     * of both {@link #cacheCache} and {@link #nullCache} must be
     * met for this method to return <code>true</code> as a result.
     * </p>
     * 
     * @return <code>true</code> if all subcaches are empty;
     *         <code>false</code> otherwise.
     */
    public boolean isEmpty()
    {
        return ( cacheCache.isEmpty() && nullCache.isEmpty() );
    }

    /**
     * 
     * <p>
     * Attempt to load a class of the specified name using the specified class
     * loader. If the class name is already cached for the loader, the
     * corresponding result is immediately returned. Otherwise a load is
     * attempted and its result is also cached for the parent loaders.
     * </p>
     * 
     * <p>
     * A <code>null</code> value returned indicates that the class was
     * previously unavailable through the requested loader, or the current load
     * attempt has left it unavailable.
     * </p>
     * 
     * @param className canonical name of the class to be loaded.
     * @param loader the ClassLoader to be used for the load.
     * 
     * @return Class instance or <code>null</code> if not found.
     * 
     */
    final Class getClass( final String className, final ClassLoader loader )
    {

        // get loader specific cache and attempt retrieval
        Object result = getLoaderCache( loader ).get( className );

        // Only a FutureEntry value is resolved here. Any other value passes unchanged to the MISS
        // check below.
        if ( result instanceof FutureEntry )
        {
            final FutureEntry futureEntry = (FutureEntry) result;
            // Locking the entry makes concurrent lookups of the same name and loader wait for one
            // load instead of each calling Class.forName.
            synchronized ( futureEntry )
            {
                result = futureEntry.get();
                if ( null == result )
                {
                    // loadClass returns either a Class or MISS, never null, so the entry is always
                    // filled here.
                    result = futureEntry.get( loadClass( className, loader ) );
                    // A null loader has no parent, so nothing is cascaded from it.
                    if ( null != loader )
                    {
                        // A miss through this loader is also recorded for its parent chain, on the
                        // basis of parent-first delegation.
                        if ( MISS == result )
                        {
                            // Add miss entry for parent
                            addMiss( className, loader.getParent() );
                        }
                        else
                        {
                            // before adding hit entry for parent validate
                            // that class is actual parent class
                            final ClassLoader resolvedLoader = ( (Class) result )
                                    .getClassLoader();
                            // if defined by parent class
                            if ( resolvedLoader != loader )
                            {
                                // Add hit entry for parent
                                addHit( className, result, resolvedLoader, loader
                                        .getParent() );
                            }
                            // add miss entries for remaining grandparents
                            if ( null != resolvedLoader )
                            {
                                // The defining loader's ancestors did not supply the class, so
                                // they are marked as misses. A bootstrap-defined class, with a
                                // null loader, gets no misses.
                                addMiss( className, resolvedLoader.getParent() );
                            }
                        }
                    }
                }
            }
        }

        // null is never cached so it must be a miss
        if ( MISS == result ) result = null;

        // By this point result is a Class or null.
        return (Class) result;
    }

    /**
     * 
     * <p>
     * Attempt to load a class of the specified name using the specified
     * codebase. An active {@link ClassLoader} is collected using
     * {@link RMIClassLoader#getClassLoader(String)} and
     * {@link #getClass(String, ClassLoader)} used to attempt resolution.
     * </p>
     * 
     * @param className canonical name of the class to be loaded.
     * @param codebase the codebase to be used for the load.
     * 
     * @return Class instance or <code>null</code> if not found.
     * 
     * @see #getClass(String, ClassLoader)
     * 
     */
    final Class getClass( final String className, final String codebase )
    {
        // If the codebase URL is malformed, cl stays null. The lookup then uses nullCache and
        // Class.forName with the bootstrap loader.
        return getClass( className,
                (ClassLoader) AccessController
                        .doPrivileged( new PrivilegedAction()
                        {

                            ClassLoader cl = null;

                            public Object run()
                            {
                                try
                                {
                                    // This runs in the caller's context, so RMIClassLoader checks
                                    // the caller's permissions for the codebase.
                                    cl = RMIClassLoader
                                            .getClassLoader( codebase );
                                }
                                catch ( final MalformedURLException murle )
                                {
                                    /* fall through */
                                }
                                return cl;
                            }

                        }, AccessController.getContext() ) );
    }

    /**
     * <p>
     * Attempt to resolve an internal instance for the named class name using
     * the specified ClassLoader.
     * </p>
     * 
     * @param className instance class name.
     * @param loader ClassLoader to be used.
     * 
     * @return Object <code>Class<?> instance</code> or {@link #MISS}.
     */
    private Object loadClass( final String className, final ClassLoader loader )
    {
        Object foundClass = MISS;
        try
        {
            // initialize is false, so static initializers do not run at lookup time.
            foundClass = Class.forName( className, false, loader );
        }
        catch (final ClassNotFoundException cnfe)
        {
            /*
             * class not accessible, allow to fall through
             */
        }
        catch (final NullPointerException npe)
        {
            // Avoid NullPointerException when class name is null
            Trc.info( className, "cannot be found", CLASS,
                    "loadClass:149" );
        }
        catch (final LinkageError le)
        {
            // A LinkageError is logged and treated as a miss. foundClass keeps MISS, so the
            // failure is cached instead of thrown.
            Trc.ffdc( le.toString(), CLASS, "loadClass:153" );
        }
        return foundClass;
    }

    /**
     * <p>
     * Get the corresponding {@link Cache} for the specified loader.
     * If the specified loader is <code>null</code> the default cache
     * {@link #nullCache} is returned.
     * </p>
     * 
     * @param loader ClassLoader used to locate cache.
     * 
     * @return Cache for use with specified <code>ClassLoader</code>.
     */
    private Cache getLoaderCache( final ClassLoader loader )
    {
        // A null loader maps to the shared nullCache, because the weak loader-keyed map cannot
        // hold a null key for this purpose.
        return ( null == loader ) ? nullCache : (Cache) cacheCache.get( loader );
    }

    /**
     * <p>
     * Add a MISS value to the cache for the specified loader. If 
     * current <code>FutureEntry</code> is empty and the specified
     * ClassLoader is not null, cascade the MISS up one level recursively.
     * </p>
     * <p>
     * This method should not be confused with {@link #loadClass(String,ClassLoader)}
     * which adds entries in the classLoader's own cache. This method is only
     * used for caching cascading MISS values.
     * </p>
     * 
     * @param className name of failed class load attempt.
     * @param loader ClassLoader used to attempt load.
     */
    private void addMiss( final String className, final ClassLoader loader )
    {
        final Object result = getLoaderCache( loader ).get( className );

        if ( result instanceof FutureEntry )
        {
            final FutureEntry futureEntry = (FutureEntry) result;
            synchronized ( futureEntry )
            {
                // Only an empty entry is filled. A loader that already holds a hit or a miss stops
                // the cascade at that level.
                if ( null == futureEntry.get() )
                {
                    futureEntry.get( MISS );
                    if ( null != loader )
                    {
                        // The recursion ends after the null loader's level, since nullCache is
                        // reached once loader is null.
                        addMiss( className, loader.getParent() );
                    }
                }
            }
        }
    }

    /**
     * <p>
     * Add a HIT value to the specified cache using the specified name and ClassLoader. If
     * current <code>FutureEntry</code> is empty and the specified
     * ClassLoaders are not equal, cascade the HIT up one level recursively.
     * </p>
     * <p>
     * This method should not be confused with {@link #loadClass(String,ClassLoader)}
     * which adds entries in the classLoader's own cache. This method is only
     * used for caching cascading HIT values.
     * </p>
     * 
     * @param className name of the loaded class.
     * @param resultClass <code>Object</code> to cache.
     * @param fromClassLoader ClassLoader result was loaded from.
     * @param toClassLoader ClassLoader result should be cached in.
     */
     private void addHit( final String className,
                          final Object resultClass,
                          final ClassLoader fromClassLoader,
                          final ClassLoader toClassLoader )
    {
        final Object result = getLoaderCache( toClassLoader ).get( className );
        if ( result instanceof FutureEntry )
        {
            final FutureEntry futureEntry = (FutureEntry) result;
            synchronized ( futureEntry )
            {
                // An entry that is already filled is never overwritten, and the walk stops there.
                if ( null == futureEntry.get() )
                {
                    futureEntry.get( resultClass );
                    // The check comes after filling, so the defining loader's own entry also
                    // receives the hit. If fromClassLoader is not an ancestor of the starting
                    // loader, the walk runs up to the null loader and caches the hit at every
                    // level.
                    if ( fromClassLoader != toClassLoader &&
                            null != toClassLoader )
                    {
                        addHit( className, resultClass, fromClassLoader,
                                toClassLoader.getParent() );
                    }
                }
            }
        }
    }

    /**
     * {@link Cache} of Caches - mapping of ClassLoader to Cache.
     * The mapping is weak, which allows the {@link ClassLoader} key to be gc'd when no
     * longer strongly referenced. This causes entries in the corresponding
     * {@link Cache} value to fall out of scope as well.
     */
    private final Cache cacheCache = CacheFactories.SOFT.create( MapFactories.WEAK,
                                                                 PlainCacheFactory.INSTANCE );

    /**
     * {@link Cache} for use with <code>null</code>
     * {@link ClassLoader}.
     */
    private final Cache nullCache = PlainCacheFactory.INSTANCE.create();

}
