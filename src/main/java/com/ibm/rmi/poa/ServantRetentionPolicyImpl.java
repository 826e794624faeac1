/*
 * Holds one servant retention value, RETAIN or NON_RETAIN; Policies reads it to tell whether
 * active servants are kept in the active object map, and refuses NON_RETAIN together with
 * USE_ACTIVE_OBJECT_MAP_ONLY.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.SERVANT_RETENTION_POLICY_ID;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * The POA's servant retention policy.
 */
public class ServantRetentionPolicyImpl extends LocalObject implements ServantRetentionPolicy {

    private final ServantRetentionPolicyValue value;

    /**
     * Makes the policy of a value.
     */
    public ServantRetentionPolicyImpl(ServantRetentionPolicyValue value) {
        this.value = value;
    }

    public ServantRetentionPolicyValue value() {
        return value;
    }

    /**
     * This id is the key under which Policies stores the policy.
     */
    public int policy_type() {
        return SERVANT_RETENTION_POLICY_ID.value;
    }

    public Policy copy() {
        return new ServantRetentionPolicyImpl(value);
    }

    public void destroy() {
    }
}
