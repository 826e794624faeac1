/*
 * Holds one id uniqueness value, fixed at construction, and reports it under
 * ID_UNIQUENESS_POLICY_ID so a POA can tell it apart from other policies in a list.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.ID_UNIQUENESS_POLICY_ID;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;

/**
 * The POA's id uniqueness policy.
 */
public class IdUniquenessPolicyImpl extends LocalObject implements IdUniquenessPolicy {

    private final IdUniquenessPolicyValue value;

    /**
     * Makes the policy of a value.
     */
    public IdUniquenessPolicyImpl(IdUniquenessPolicyValue value) {
        this.value = value;
    }

    public IdUniquenessPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return ID_UNIQUENESS_POLICY_ID.value;
    }

    /**
     * The copy holds the same value object, since the field is final and never changed.
     */
    public Policy copy() {
        return new IdUniquenessPolicyImpl(value);
    }

    public void destroy() {
    }
}
