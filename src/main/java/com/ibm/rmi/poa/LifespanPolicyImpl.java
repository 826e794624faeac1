/*
 * Holds one lifespan value, fixed at construction, and reports it under LIFESPAN_POLICY_ID so a
 * POA can tell it apart from other policies in a list.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.LIFESPAN_POLICY_ID;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;

/**
 * The POA's lifespan policy.
 */
public class LifespanPolicyImpl extends LocalObject implements LifespanPolicy {

    private final LifespanPolicyValue value;

    /**
     * Makes the policy of a value.
     */
    public LifespanPolicyImpl(LifespanPolicyValue value) {
        this.value = value;
    }

    public LifespanPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return LIFESPAN_POLICY_ID.value;
    }

    /**
     * The copy holds the same value object, since the field is final and never changed.
     */
    public Policy copy() {
        return new LifespanPolicyImpl(value);
    }

    public void destroy() {
    }
}
