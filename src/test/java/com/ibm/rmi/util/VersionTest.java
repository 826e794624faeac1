/*
 * Checks the text Version prints, its SDK comparisons against the running Java, and that starting
 * an ORB writes version details to the ORB trace logger only while trace logging is on. System.out
 * and the ORBRas settings are shared by the whole JVM, so each test that swaps them restores them
 * in finally.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.*;

import com.ibm.CORBA.ras.ORBRas;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;
import org.omg.CORBA.ORB;

/**
 * The ORB and SDK version information.
 */
public class VersionTest {

    @Test
    public void mainPrintsOneVersionLine() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes the println from main reach the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertEquals(Version.MAIN + System.lineSeparator(), out.toString());
        // The major version appears in hexadecimal and the minor in decimal; a major of 16 would
        // print as "10".
        assertEquals(Version.PROJECT_NAME + " build orb50-20080628 (SR8) version "
                + Integer.toHexString(Version.getVersionMajor()) + ":" + Version.getVersionMinor(), Version.MAIN);
    }

    @Test
    public void sdkComparisonsFollowRunningJava() {
        int f = Runtime.version().feature();
        Version.checkVersions();
        // With Java 17, f is 17: lower than 18.0.0 holds, lower than 17.0.0 does not since equal
        // is not lower, and higher than 16.9.9 holds.
        assertTrue(Version.sdkVersionLowerThan(f + 1, 0, 0));
        assertFalse(Version.sdkVersionLowerThan(f, 0, 0));
        assertFalse(Version.sdkVersionLowerThan(1, 4, 0));
        assertTrue(Version.sdkVersionHigherThan(f - 1, 9, 9));
        assertTrue(Version.sdkVersionHigherThan(1, 4, 0));
    }

    @Test
    public void orbStartLogsVersionsOnlyWhileTracing() {
        Properties props = new Properties();
        // Names the ORB implementation that ORB.init creates.
        props.put("org.omg.CORBA.ORBClass", "com.ibm.rmi.iiop.ORB");
        final StringBuffer text = new StringBuffer();
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                // Keeps only each record's message text, one per line.
                text.append(r.getMessage()).append('\n');
            }
            public void flush() {
            }
            public void close() {
            }
        };
        boolean old = ORBRas.isTrcLogging;
        ORBRas.logger.addHandler(handler);
        try {
            ORBRas.isTrcLogging = false;
            ORB.init(new String[0], props);
            // With trace logging off the first start must log nothing.
            assertEquals("", text.toString());
            ORBRas.isTrcLogging = true;
            ORB.init(new String[0], props);
        } finally {
            ORBRas.isTrcLogging = old;
            ORBRas.logger.removeHandler(handler);
        }
        String s = text.toString();
        assertTrue(s, s.contains(Version.FULL));
        assertTrue(s, s.contains(Version.CFW_VERSION));
        // The logged SDK major must equal the running Java feature number.
        assertTrue(s, s.contains("SDK major=" + Runtime.version().feature() + ", minor="));
    }
}
