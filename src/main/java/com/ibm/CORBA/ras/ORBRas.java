package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ORB's trace logger. Every entry goes to the java.util.logging logger "com.ibm.CORBA", and
 * only while tracing is on: the system property com.ibm.CORBA.Debug=true turns it on at start.
 */
public class ORBRas {

    /**
     * True while tracing is on.
     */
    public static boolean isTrcLogging = Boolean.getBoolean("com.ibm.CORBA.Debug");

    /**
     * The logger that all trace goes to.
     */
    public static final Logger logger = Logger.getLogger("com.ibm.CORBA");

    /**
     * The ORB's trace logger instance.
     */
    public static final ORBRas orbTrcLogger = new ORBRas();

    /**
     * Traces the entry to a method, with its arguments.
     */
    public void entry(long type, Object obj, String method, Object... args) {
        log(Level.INFO, obj, method, "entry", args, null);
    }

    /**
     * Traces the exit from a method, with its result.
     */
    public void exit(long type, Object obj, String method, Object... result) {
        log(Level.INFO, obj, method, "exit", result, null);
    }

    /**
     * Traces a message and, if the last part is a Throwable, its stack.
     */
    public void trace(long type, Object obj, String method, Object... parts) {
        Throwable thrown = null;
        if (parts.length > 0 && parts[parts.length - 1] instanceof Throwable)
            thrown = (Throwable) parts[parts.length - 1];
        log(Level.INFO, obj, method, "", parts, thrown);
    }

    /**
     * Traces an exception that was caught.
     */
    public void exception(long type, Object obj, String method, Throwable e) {
        log(Level.WARNING, obj, method, "exception", new Object[0], e);
    }

    static void log(Level level, Object obj, String method, String what, Object[] parts, Throwable thrown) {
        if (!isTrcLogging)
            return;
        StringBuffer msg = new StringBuffer();
        msg.append(obj instanceof String ? obj : obj == null ? null : obj.getClass().getName());
        msg.append('.').append(method).append(' ').append(what);
        for (int i = 0; i < parts.length; i++)
            msg.append(' ').append(parts[i]);
        logger.log(level, msg.toString(), thrown);
    }
}
