package com.ibm.rmi.util;

import java.security.PrivilegedAction;
import java.util.function.Consumer;

/**
 * Finds the class loader of the application code that called into the ORB.
 */
public final class JDKClassLoader {

    /**
     * Makes a LoaderRetriever; run it privileged, since the retriever walks the stack with class
     * references.
     */
    public static final PrivilegedAction getLatestLoaderRetrieverAction = new PrivilegedAction() {
        public Object run() {
            return new LoaderRetriever();
        }
    };

    private JDKClassLoader() {
    }

    /**
     * Returns the latest user-defined class loader on the current thread's stack.
     */
    public static final class LoaderRetriever {

        private final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

        private LoaderRetriever() {
        }

        /**
         * Returns the loader of the nearest caller whose class was loaded by neither the bootstrap
         * nor the platform loader and belongs to neither the ORB nor the CORBA API; null if there
         * is none.
         */
        public ClassLoader get() {
            final ClassLoader[] found = new ClassLoader[1];
            walker.forEach(new Consumer() {
                public void accept(Object frame) {
                    Class clz = ((StackWalker.StackFrame) frame).getDeclaringClass();
                    ClassLoader loader = clz.getClassLoader();
                    if (found[0] == null && loader != null && loader != ClassLoader.getPlatformClassLoader()
                            && !isOrbClass(clz.getName()))
                        found[0] = loader;
                }
            });
            return found[0];
        }

        private boolean isOrbClass(String name) {
            return name.startsWith("com.ibm.") || name.startsWith("org.omg.") || name.startsWith("javax.rmi.")
                    || name.startsWith("com.sun.corba.");
        }
    }
}
