/*
 * Tests ClassCache lookups by class name with either a class loader or a codebase string. A
 * one-time setup compiles a small class p.Hit into a temporary folder, and each test builds
 * loaders over that folder's URL. The Counting loader records how often its name is requested, so
 * a test can prove that a repeated lookup was answered from the cache rather than by the loader.
 * Tests that change the thread context loader put the old one back in finally.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.*;

import com.ibm.jtc.orb.map.Cache;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cache of loaded classes and of misses, keyed by class name and loader or codebase.
 */
public class ClassCacheTest {

    /**
     * As a ClassRule the folder lives for the whole class, so the compiled class is there for
     * every test.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Root URL of the compiled classes, set once by compileHit before any test runs; a loader
     * given it can define p.Hit.
     */
    static URL url;

    /** A loader that counts the requests for one name. */
    static class Counting extends URLClassLoader {
        final String name;
        int count;

        Counting(String name, URL[] urls, ClassLoader parent) {
            super(urls, parent);
            this.name = name;
        }

        /**
         * Counts before delegating, so every request for the name is counted, whether it ends in a
         * class or in ClassNotFoundException.
         */
        protected Class loadClass(String n, boolean resolve) throws ClassNotFoundException {
            if (n.equals(name))
                count++;
            return super.loadClass(n, resolve);
        }
    }

    @BeforeClass
    public static void compileHit() throws Exception {
        File root = folder.getRoot();
        File src = new File(folder.newFolder("p"), "Hit.java");
        FileWriter w = new FileWriter(src);
        w.write("package p; public class Hit {}");
        w.close();
        // A result of 0 means compilation succeeded; -d writes p/Hit.class under the root, so the
        // root URL serves package p.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", root.getPath(), src.getPath()));
        url = root.toURI().toURL();
    }

    @Test
    public void hitThroughChildIsCachedUpToDefiningLoader() {
        // The JVM itself remembers the defining loader, so a loader in between is the one counted.
        URLClassLoader defining = new URLClassLoader(new URL[] { url }, null);
        // Middle has no URLs, so it can only delegate; p.Hit is defined by its parent, not by
        // middle.
        Counting middle = new Counting("p.Hit", new URL[0], defining);
        Class c = ClassCache.get("p.Hit", new URLClassLoader(new URL[0], middle));
        assertSame(defining, c.getClassLoader());
        // If the count is unchanged after asking through middle, the cache recorded the hit for
        // middle too.
        int asked = middle.count;
        assertSame(c, ClassCache.get("p.Hit", middle));
        assertEquals(asked, middle.count);
        assertSame(c, ClassCache.get("p.Hit", defining));
    }

    @Test
    public void missIsCachedForTheLoader() {
        // No URLs and a null parent, so only the bootstrap loader is searched and p.Missing is
        // never found.
        Counting loader = new Counting("p.Missing", new URL[0], null);
        assertNull(ClassCache.get("p.Missing", loader));
        int asked = loader.count;
        // Proves the first lookup really reached the loader, so the unchanged count below comes
        // from the cached miss.
        assertTrue(asked > 0);
        assertNull(ClassCache.get("p.Missing", loader));
        assertEquals(asked, loader.count);
    }

    @Test
    public void missIsCachedForLoadersAboveTheDefiningOne() {
        Counting grandparent = new Counting("p.Hit", new URL[0], null);
        URLClassLoader defining = new URLClassLoader(new URL[] { url }, grandparent);
        // Delegation from the child passes through grandparent, which cannot find p.Hit before
        // defining does.
        Class c = ClassCache.get("p.Hit", new URLClassLoader(new URL[0], defining));
        assertSame(defining, c.getClassLoader());
        int asked = grandparent.count;
        assertNull(ClassCache.get("p.Hit", grandparent));
        assertEquals(asked, grandparent.count);
    }

    @Test
    public void nullLoaderUsesBootstrap() {
        // The cast picks the loader overload rather than the codebase one.
        assertSame(String.class, ClassCache.get("java.lang.String", (ClassLoader) null));
        assertNull(ClassCache.get("p.NotInBootstrap", (ClassLoader) null));
    }

    @Test
    public void codebaseUsesRmiLoaderOrNullLoaderWhenMalformed() {
        // Without a security manager RMIClassLoader gives the context loader for a valid codebase.
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        // A context loader with a null parent that can see only the compiled class and the
        // bootstrap classes.
        t.setContextClassLoader(new URLClassLoader(new URL[] { url }, null));
        try {
            assertEquals("p.Hit", ClassCache.get("p.Hit", url.toString()).getName());
            // A malformed codebase falls back to the null loader, so bootstrap classes resolve but
            // p.Hit does not.
            assertSame(String.class, ClassCache.get("java.lang.String", "::not a url"));
            assertNull(ClassCache.get("p.Hit", "::not a url"));
        } finally {
            t.setContextClassLoader(old);
        }
    }

    @Test
    public void cacheInterfaceTakesNameAndLoaderOrCodebase() throws Exception {
        // getDeclaredField with setAccessible reads the field whatever its access.
        Field f = ClassCache.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        Cache cache = (Cache) f.get(null);
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        t.setContextClassLoader(new URLClassLoader(new URL[] { url }, null));
        try {
            // The key is a two-element array of name and loader or codebase; here the second
            // element is null.
            assertSame(String.class, cache.get(new Object[] { "java.lang.String", null }));
            assertEquals("p.Hit", ((Class) cache.get(new Object[] { "p.Hit", url.toString() })).getName());
        } finally {
            t.setContextClassLoader(old);
        }
        assertFalse(cache.isEmpty());
        try {
            cache.clear();
            // Reached only if clear returns instead of throwing UnsupportedOperationException.
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
