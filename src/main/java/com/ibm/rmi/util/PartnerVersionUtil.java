package com.ibm.rmi.util;

/**
 * The partner version this ORB announces. The major number's hex digits name the Java level the
 * ORB is built for (0x14 for 1.4, 0x15 for 1.5) and the minor number counts releases within it.
 */
public final class PartnerVersionUtil {

    private static final short ORB_MAJOR = 0x15;

    private static final short ORB_MINOR = 0;

    private static final short ORB14_MAJOR = 0x14;

    private PartnerVersionUtil() {
    }

    /**
     * Returns this ORB's major partner version.
     */
    public static short getORB_MAJOR() {
        return ORB_MAJOR;
    }

    /**
     * Returns this ORB's minor partner version.
     */
    public static short getORB_MINOR() {
        return ORB_MINOR;
    }

    /**
     * Tells whether a partner version is that of level 1.4 or later. Level 1.4 starts at its minor
     * 0, so only the major number decides.
     */
    public static boolean isORB14OrGreater(short major, short minor) {
        return major >= ORB14_MAJOR;
    }
}
