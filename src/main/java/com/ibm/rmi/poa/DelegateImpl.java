package com.ibm.rmi.poa;

import com.ibm.rmi.iiop.ORB;

import java.util.Arrays;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.portable.Delegate;

/**
 * The delegate that ties a servant to its ORB and POA. Inside a call on the servant, its POA, id
 * and reference are those of the call.
 */
public class DelegateImpl implements Delegate {

    private final ORB orb;

    private final POAImpl poa;

    /**
     * Makes the delegate of a servant in a POA of an ORB.
     */
    public DelegateImpl(ORB orb, POAImpl poa) {
        this.orb = orb;
        this.poa = poa;
    }

    private InvocationInfo callOn(Servant self) {
        InvocationInfo call = orb.getPOACurrent().peek();
        return call != null && call.servant == self ? call : null;
    }

    public org.omg.CORBA.ORB orb(Servant self) {
        return orb;
    }

    /**
     * Returns the reference of the call on the servant, else the servant's reference in the POA
     * that its _default_POA() gives, activating it implicitly where that POA's policies allow.
     */
    public org.omg.CORBA.Object this_object(Servant self) {
        InvocationInfo call = callOn(self);
        if (call != null)
            return call.reference;
        try {
            return self._default_POA().servant_to_reference(self);
        } catch (Exception e) {
            throw new OBJ_ADAPTER(e.toString());
        }
    }

    public POA poa(Servant self) {
        InvocationInfo call = callOn(self);
        return call != null ? call.poa : poa;
    }

    public byte[] object_id(Servant self) {
        InvocationInfo call = callOn(self);
        if (call != null)
            return call.oid;
        try {
            return poa.servant_to_id(self);
        } catch (Exception e) {
            throw new OBJ_ADAPTER(e.toString());
        }
    }

    public POA default_POA(Servant self) {
        return orb.getRootPOA();
    }

    public boolean is_a(Servant self, String repositoryId) {
        return "IDL:omg.org/CORBA/Object:1.0".equals(repositoryId)
                || Arrays.asList(self._all_interfaces(poa(self), null)).contains(repositoryId);
    }

    public boolean non_existent(Servant self) {
        return false;
    }

    public org.omg.CORBA.Object get_interface_def(Servant self) {
        throw new NO_IMPLEMENT("No interface repository");
    }
}
