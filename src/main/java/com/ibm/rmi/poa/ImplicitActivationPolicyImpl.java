/*
 * Holds one implicit activation value, fixed at construction, and reports it under
 * IMPLICIT_ACTIVATION_POLICY_ID so a POA can tell it apart from other policies in a list.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.IMPLICIT_ACTIVATION_POLICY_ID;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;

/**
 * The POA's implicit activation policy.
 */
public class ImplicitActivationPolicyImpl extends LocalObject implements ImplicitActivationPolicy {

    private final ImplicitActivationPolicyValue value;

    /**
     * Makes the policy of a value.
     */
    public ImplicitActivationPolicyImpl(ImplicitActivationPolicyValue value) {
        this.value = value;
    }

    public ImplicitActivationPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return IMPLICIT_ACTIVATION_POLICY_ID.value;
    }

    /**
     * The copy holds the same value object, since the field is final and never changed.
     */
    public Policy copy() {
        return new ImplicitActivationPolicyImpl(value);
    }

    /**
     * Nothing to release: the only state is the final value.
     */
    public void destroy() {
    }
}
