package com.ibm.CORBA.poa;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.corba.UserKeyImpl;

/**
 * The server subcontract of POAs, one for transient and one for persistent POAs: it makes the
 * object keys and the profile of the references that the POAs make.
 */
public class POAServerDelegate {

    private final ORB orb;

    private final boolean isTransient;

    /**
     * Makes the subcontract of an ORB.
     */
    public POAServerDelegate(ORB orb, boolean isTransient) {
        this.orb = orb;
        this.isTransient = isTransient;
    }

    /**
     * Tells whether this is the subcontract of transient POAs.
     */
    public boolean isTransient() {
        return isTransient;
    }

    /**
     * Returns the ORB.
     */
    public ORB getOrb() {
        return orb;
    }

    /**
     * Returns this ORB's profile, with an empty key: the host and port of the ORB's settings
     * com.ibm.CORBA.LocalHost (localhost by default) and com.ibm.CORBA.ListenerPort (0 by
     * default).
     */
    public Profile getServerIIOPProfile() {
        return new com.ibm.rmi.Profile(orb.getProperty("com.ibm.CORBA.LocalHost", "localhost"),
                Integer.parseInt(orb.getProperty("com.ibm.CORBA.ListenerPort", "0")), new byte[0]);
    }

    /**
     * Makes the object key of an object id in the POA of the given full name.
     */
    public ObjectKey constructSystemKey(UserKeyImpl userKey, byte[] poaFullName) {
        return new ObjectKey(isTransient, orb.getServerId(), poaFullName, userKey);
    }

    /**
     * Returns the class of the client subcontract of the references.
     */
    public Class getClientSubcontractClass() {
        return POAClientDelegate.class;
    }
}
