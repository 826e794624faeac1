package com.ibm.rmi.util;

import java.rmi.server.RMIClassLoader;

/**
 * The JDK's RMI settings as the ORB uses them.
 */
public final class JDKBridge {

    private JDKBridge() {
    }

    /**
     * Returns the codebase annotation RMI gives a class, or null.
     */
    public static String getCodebase(Class clz) {
        return RMIClassLoader.getClassAnnotation(clz);
    }

    /**
     * Tells whether classes may be loaded only from the local codebase: the
     * java.rmi.server.useCodebaseOnly setting, true unless it is set to false.
     */
    public static boolean useCodebaseOnly() {
        return !"false".equalsIgnoreCase(System.getProperty("java.rmi.server.useCodebaseOnly"));
    }
}
