/*
 * Holds the ORB's version strings and the running SDK's version, and checks that the two can work
 * together. The version strings are built from constants and from the major and minor numbers
 * reported by PartnerVersionUtil, while the SDK's version is read from system properties inside
 * privileged actions. The static block then splits java.version into four numbers, which the
 * comparison methods, logVersions and checkVersions use.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * A class to contain the ORB and SDK version information.
 */


public class Version {

    private static final String CLASS = Version.class.getName();

    public static final String PROJECT_NAME = "IBM Java ORB";

    public static final String BUILD = getBuildId();

    /**
     * Static fields are set in the order they are written, so BUILD must come before FULL and FULL
     * before MAIN, or the strings would hold "null".
     */
    public static final String FULL = PROJECT_NAME + " build " + BUILD+" "+"(SR8)";

    public static final String CFW_VERSION = "IBM CFW level "+com.ibm.ws.channel.framework.Version.versionString;

    /**
     * The major number is written in hexadecimal and the minor in decimal, so a major of 26 and a
     * minor of 2 give "1a:2".
     */
    public static final String PARTNER_VERSION = Integer.toHexString(getVersionMajor()) + ":" + getVersionMinor();

    public static final String MAIN = FULL + " version " + PARTNER_VERSION;

    private static final String sdkFullVersion = (String) AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
            String fV = System.getProperty("java.fullversion");
            // Replace possible '\n' separator with the specific line separator
            if (fV != null)
                fV = fV.replaceAll("\r?\n", Utility.LINE_SEP);
            return fV;
        }
    });

    private static final String sdkVersion = (String) AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
            return System.getProperty("java.version");
        }
    });
    private static final int sdkMajor, sdkMinor, sdkRev, sdkRel;

    static {

        // Any run of non-digits separates the parts and anything after the fourth part is ignored,
        // so "1.4.2_13" gives 1, 4, 2, 13, and "1.6" gives 1, 6, 0, 0. This block depends on
        // sdkVersion being set above it.
        final Matcher m = Pattern.compile("(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+))?)?)?.*").matcher(sdkVersion);

        // A version that does not start with a digit fails to match, and the exception thrown here
        // stops the class from initializing.
        if (!m.matches())
            throw new IllegalStateException("Unable to parse java.version: '" + sdkVersion + "' - expected format: '"
                    + "major[.minor[.revision[.release]]]'");

        sdkMajor = Integer.parseInt(m.group(1));
        sdkMinor = null == m.group(2) ? 0 : Integer.parseInt(m.group(2));
        sdkRev = null == m.group(3) ? 0 : Integer.parseInt(m.group(3));
        sdkRel = null == m.group(4) ? 0 : Integer.parseInt(m.group(4));
    }

    private static String getBuildId() {

        return "orb50-20080628";

    }

    /**
     * Returns the <code>FULL</code> component of the ORB product descriptor.
     */
    public static String asString() {
        return FULL;
    }

    /**
     * Returns the <code>BUILD</code> component of the ORB product descriptor.
     */
    public static String getBuildLevel() {
        return BUILD;
    }

    /**
     * Returns the major version component of this <code>Version</code>
     */
    public static short getVersionMajor() {
        return PartnerVersionUtil.getORB_MAJOR();
    }

    /**
     * Returns the minor version component of this <code>Version</code>
     */
    public static short getVersionMinor() {
        return PartnerVersionUtil.getORB_MINOR();
    }

    /**
     * The test is strict and ignores the release part: with SDK 1.4.0, (1, 4, 0) gives false,
     * while with 1.3.1 it gives true.
     */
    public static boolean sdkVersionLowerThan(final int major, final int minor, final int revision) {
        return (sdkMajor < major)
                || (sdkMajor == major && ((sdkMinor < minor) || (sdkMinor == minor && sdkRev < revision)));
    }

    public static boolean sdkVersionHigherThan(final int major, final int minor, final int revision) {
        return (sdkMajor > major)
                || (sdkMajor == major && ((sdkMinor > minor) || (sdkMinor == minor && sdkRev > revision)));
    }

    public static void logVersions() {
        Trc.info(FULL, CLASS, "logVersions:174");
        Trc.info(CFW_VERSION, CLASS, "logVersions:176");
        Trc.info(sdkFullVersion, CLASS, "logVersions:178");
        Trc.info("SDK major=", Trc.str(sdkMajor), ", minor=", Trc.str(sdkMinor), ", revision=", Trc.str(sdkRev),
                ", release=", Trc.str(sdkRel), CLASS, "logVersions:182");
    }

    /*
     * Checks that the ORB level and the SDK level are compatible; throws INITIALIZE otherwise.
     */
    public static void checkVersions() {
        final short orbVersionMajor = Version.getVersionMajor();
        final short orbVersionMinor = Version.getVersionMinor();

        try {
            final String error = "Cannot use ORB '" + Version.BUILD + "' with JDK '" + sdkVersion + "'";
            // An ORB at 1.4 or above needs an SDK of at least 1.4.0, and an older ORB needs an SDK
            // below 1.4.0. Any other pairing is rejected.
            if (PartnerVersionUtil.isORB14OrGreater(orbVersionMajor, orbVersionMinor)) {
                // ORB equals or higher than 1.4
                if (Version.sdkVersionLowerThan(1, 4, 0)) {
                    System.err.println(error);
                    throw new IllegalStateException(error);
                }
            } else {
                if (!Version.sdkVersionLowerThan(1, 4, 0)) {
                    System.err.println(error);
                    throw new IllegalStateException(error);
                }
            }
        } catch (final IllegalStateException e) {
            // Both rejection paths throw IllegalStateException only so that this handler logs the
            // failure once and reports it as a CORBA INITIALIZE error.
            Trc.ffdc(e, CLASS, "checkVersions:212");
            throw new INITIALIZE(e.toString(), 1229124869, CompletionStatus.COMPLETED_NO);
        }
    }

    public static void main(final String[] args) {
        System.out.println(MAIN);
    }
}
