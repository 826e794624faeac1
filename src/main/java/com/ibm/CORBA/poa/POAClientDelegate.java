package com.ibm.CORBA.poa;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.poa.POADestroyed;
import com.ibm.rmi.poa.POAImpl;

import java.util.Arrays;
import java.util.Stack;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * The client subcontract of POA references. A call on a reference served by this ORB is
 * dispatched to its servant by the POA named in the object key.
 */
public class POAClientDelegate extends ClientSubcontract {

    /** The state of one co-located call, from servant_preinvoke to servant_postinvoke. */
    private static final class Invocation extends ServantObject {
        POAImpl poa;

        byte[] oid;

        Servant poaServant;

        String operation;

        CookieHolder cookie = new CookieHolder();
    }

    /**
     * Returns the object key of the reference.
     */
    public ObjectKey getObjectKeyObject() {
        return ior.getObjectKey();
    }

    /**
     * A reference is local when its profile names this ORB's server and, for a transient POA, its
     * key carries this ORB's server id.
     */
    public boolean is_local(org.omg.CORBA.Object self) {
        com.ibm.rmi.iiop.ORB server = (com.ibm.rmi.iiop.ORB) orb;
        ObjectKey key = getObjectKeyObject();
        return ((Profile) ior.getProfile()).isSameServer(server.getServerSubcontract(2).getServerIIOPProfile())
                && (!key.isTransient() || key.getServerId() == server.getServerId());
    }

    /**
     * For a local reference, also the servant's interfaces.
     */
    public boolean is_a(org.omg.CORBA.Object self, String repositoryId) {
        if (super.is_a(self, repositoryId))
            return true;
        if (!is_local(self))
            return false;
        try {
            POAImpl poa = (POAImpl) POAImpl.getPOA(orb, getObjectKeyObject().getPOAName());
            Servant servant = poa.reference_to_servant(self);
            return Arrays.asList(servant._all_interfaces(poa, poa.reference_to_id(self))).contains(repositoryId);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Finds the servant of a call through the POA. The servant object holds the servant, or the
     * target of a Tie; until servant_postinvoke the ORB gives it as the call's proxy servant.
     */
    public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object self, String operation,
            Class expectedType) {
        ObjectKey key = getObjectKeyObject();
        Invocation call = new Invocation();
        call.poa = (POAImpl) POAImpl.getPOA(orb, key.getPOAName());
        call.oid = key.getUserKeyObject().getBytes();
        call.operation = operation;
        Stack calls = (Stack) ((com.ibm.rmi.iiop.ORB) orb).getPOACurrent().getThreadLocal().get();
        int depth = calls.size();
        try {
            call.poaServant = call.poa.getServant(call.oid, call.cookie, operation);
        } catch (POADestroyed e) {
            throw new OBJECT_NOT_EXIST("POA is destroyed");
        } catch (ForwardRequest e) {
            call.poa.returnServant(call.oid);
            return ((ObjectImpl) e.forward_reference)._servant_preinvoke(operation, expectedType);
        } catch (RuntimeException e) {
            // A call that the POA entered is ended before the exception goes on. One refused on
            // entry was not pushed, and has already given back what entry counted.
            if (calls.size() > depth)
                call.poa.returnServant(call.oid);
            throw e;
        }
        call.servant = call.poaServant instanceof Tie ? ((Tie) call.poaServant).getTarget() : call.poaServant;
        call.typeMismatch = !expectedType.isInstance(call.servant);
        orb.setProxyServantInvoke(call);
        return call;
    }

    /**
     * Ends a co-located call.
     */
    public void servant_postinvoke(org.omg.CORBA.Object self, org.omg.CORBA.portable.ServantObject servantObject) {
        Invocation call = (Invocation) servantObject;
        orb.setProxyServantInvoke(null);
        try {
            call.poa.postInvoke(call.poaServant, call.oid, call.cookie, call.operation);
        } finally {
            call.poa.returnServant(call.oid);
        }
    }
}
