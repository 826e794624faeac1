/*
 * Holds one request processing value, which decides whether requests go to the active object map
 * only, a default servant or a servant manager; Policies reads it through value().
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.REQUEST_PROCESSING_POLICY_ID;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;

/**
 * The POA's request processing policy.
 */
public class RequestProcessingPolicyImpl extends LocalObject implements RequestProcessingPolicy {

    private final RequestProcessingPolicyValue value;

    /**
     * Makes the policy of a value.
     */
    public RequestProcessingPolicyImpl(RequestProcessingPolicyValue value) {
        this.value = value;
    }

    public RequestProcessingPolicyValue value() {
        return value;
    }

    /**
     * Policies keys its map by this id, so a given policy replaces the default of the same type.
     */
    public int policy_type() {
        return REQUEST_PROCESSING_POLICY_ID.value;
    }

    /**
     * The copy holds the same enum value.
     */
    public Policy copy() {
        return new RequestProcessingPolicyImpl(value);
    }

    public void destroy() {
    }
}
