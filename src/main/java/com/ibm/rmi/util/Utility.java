package com.ibm.rmi.util;

import java.rmi.Remote;

import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.Servant;

/**
 * Utilities shared by the ORB's parts.
 */
public final class Utility {

    /**
     * The platform line separator.
     */
    public static final String LINE_SEP = System.getProperty("line.separator");

    /**
     * The reference handed out for each tie, kept until the tie's servant is deactivated.
     */
    private static final MPIdentityHashMap tieReferences = new MPIdentityHashMap(31);

    private Utility() {
    }

    /**
     * Returns what is written in place of an object: null for null, a CORBA object itself, the
     * reference of an exported Remote object's tie, and any other object itself. A tie that is not
     * connected yet is connected to the given ORB first; with reconnect it is connected to that ORB
     * even if it already is to one. A Remote object that is not exported gives INV_OBJREF.
     */
    public static Object autoConnect(Object obj, ORB orb, boolean reconnect) {
        if (!(obj instanceof Remote) || obj instanceof org.omg.CORBA.Object)
            return obj;
        Tie tie = Util.getTie((Remote) obj);
        if (tie == null)
            throw new INV_OBJREF("Object not exported: " + obj.getClass().getName(), 0, CompletionStatus.COMPLETED_NO);
        synchronized (tieReferences.getLockObject(tie)) {
            Object ref = tieReferences.get(tie);
            if (ref == null || reconnect) {
                try {
                    tie.orb();
                    if (reconnect)
                        tie.orb(orb);
                } catch (BAD_INV_ORDER notConnected) {
                    tie.orb(orb);
                }
                ref = tie.thisObject();
                tieReferences.put(tie, ref);
            }
            return ref;
        }
    }

    /**
     * Forgets the reference kept for a tie whose servant was deactivated.
     */
    public static void purgeStubForTie(Servant servant) {
        tieReferences.remove(servant);
    }

    /**
     * Throws the BAD_PARAM that tells a value of the class cannot be serialized for CORBA.
     */
    public static void throwNotSerializableForCorba(String className) {
        throw new BAD_PARAM(className, 1330446342, CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Writes an int into four bytes at offset, high byte first.
     */
    public static void intToBytes(int value, byte[] buf, int offset) {
        for (int i = 0; i < 4; i++)
            buf[offset + i] = (byte) (value >>> (24 - 8 * i));
    }
}
