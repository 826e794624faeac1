package com.ibm.CORBA.ras;

import java.util.logging.Level;

/**
 * Short trace calls. Each takes its message parts (any of them may be null), followed by the class
 * name and the location, and writes one entry to the ORB trace while tracing is on.
 */
public final class Trc {

    private Trc() {
    }

    /**
     * Traces an informational message made of the given parts.
     */
    public static void info(Object... partsClassAndLocation) {
        log(Level.INFO, "", partsClassAndLocation);
    }

    /**
     * Traces the start of a method.
     */
    public static void begin(String clz, String location) {
        log(Level.INFO, "begin", new Object[] { clz, location });
    }

    /**
     * Traces the start of a method with one argument.
     */
    public static void begin1(Object arg, String clz, String location) {
        log(Level.INFO, "begin", new Object[] { arg, clz, location });
    }

    /**
     * Traces the start of a method with two arguments.
     */
    public static void begin2(Object arg1, Object arg2, String clz, String location) {
        log(Level.INFO, "begin", new Object[] { arg1, ", ", arg2, clz, location });
    }

    /**
     * Traces the end of a method, with its result if one is given.
     */
    public static void complete(Object... partsClassAndLocation) {
        log(Level.INFO, "complete", partsClassAndLocation);
    }

    /**
     * Traces a warning.
     */
    public static void warn(Object problem, String clz, String location) {
        log(Level.WARNING, "warning", new Object[] { problem, clz, location });
    }

    /**
     * Traces a failure worth a report: an exception with its stack, or a message.
     */
    public static void ffdc(Object problem, String clz, String location) {
        log(Level.SEVERE, "FFDC", new Object[] { problem, clz, location });
    }

    /**
     * Returns the decimal string of a number.
     */
    public static String str(int value) {
        return String.valueOf(value);
    }

    /**
     * Returns the class of an object, or null for null.
     */
    public static Class clz(Object obj) {
        return obj == null ? null : obj.getClass();
    }

    private static void log(Level level, String what, Object[] all) {
        if (!ORBRas.isTrcLogging)
            return;
        // The parts carry their own spacing, so they are joined as they are.
        int n = all.length - 2;
        StringBuffer msg = new StringBuffer();
        for (int i = 0; i < n; i++)
            msg.append(all[i]);
        Throwable thrown = n > 0 && all[0] instanceof Throwable ? (Throwable) all[0] : null;
        ORBRas.log(level, all[n], (String) all[n + 1], what, new Object[] { msg }, thrown);
    }
}
