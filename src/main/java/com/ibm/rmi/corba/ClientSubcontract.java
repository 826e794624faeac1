/*
 * Holds the ORB and the IOR that a reference's delegate works from. setOrb must come before the
 * other methods, because is_a, is_equivalent and hash all read ior. Identity and hashing go by the
 * IOR alone, duplicate and release keep no count, and request creation and the interface
 * repository throw NO_IMPLEMENT.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.IOR;

import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The delegate of a reference: its ORB and its IOR. Requests need a network transport, which this
 * ORB leaves out.
 */
public class ClientSubcontract extends org.omg.CORBA_2_3.portable.Delegate {

    private static final String OBJECT_ID = "IDL:omg.org/CORBA/Object:1.0";

    /**
     * The ORB of the reference.
     */
    protected ORB orb;

    /**
     * The IOR of the reference.
     */
    protected IOR ior;

    /**
     * Sets the ORB and the IOR of the reference.
     */
    public void setOrb(ORB orb, IOR ior) {
        this.orb = orb;
        this.ior = ior;
    }

    /**
     * Returns the IOR of the reference.
     */
    public IOR getIOR() {
        return ior;
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return orb;
    }

    public boolean is_a(org.omg.CORBA.Object self, String repositoryId) {
        // Every reference also answers true for the base CORBA Object id; a null repositoryId
        // throws NullPointerException.
        return repositoryId.equals(ior.getTypeId()) || OBJECT_ID.equals(repositoryId);
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        // Equivalent only when the other delegate is also a ClientSubcontract whose IOR equals
        // this one: the same type id, host, port and key bytes.
        return other instanceof ObjectImpl && ((ObjectImpl) other)._get_delegate() instanceof ClientSubcontract
                && ior.equals(((ClientSubcontract) ((ObjectImpl) other)._get_delegate()).ior);
    }

    public int hash(org.omg.CORBA.Object self, int maximum) {
        // Masking clears both sign bits, so the result lies in 0..maximum; for a hash of -5 and a
        // maximum of 9, 2147483643 % 10 gives 3.
        return (ior.hashCode() & 0x7fffffff) % ((maximum & 0x7fffffff) + 1);
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        // References are not counted, so duplicate returns the same object and release does
        // nothing.
        return self;
    }

    public void release(org.omg.CORBA.Object self) {
    }

    public boolean non_existent(org.omg.CORBA.Object self) {
        return false;
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        throw new NO_IMPLEMENT("No interface repository");
    }

    public Request request(org.omg.CORBA.Object self, String operation) {
        throw new NO_IMPLEMENT("Requests need a network transport");
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args,
            NamedValue result) {
        throw new NO_IMPLEMENT("Requests need a network transport");
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args,
            NamedValue result, ExceptionList excepts, ContextList contexts) {
        throw new NO_IMPLEMENT("Requests need a network transport");
    }
}
