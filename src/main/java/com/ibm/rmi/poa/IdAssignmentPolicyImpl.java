/*
 * Holds one id assignment value, fixed at construction, and reports it under
 * ID_ASSIGNMENT_POLICY_ID so a POA can tell it apart from other policies in a list.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.ID_ASSIGNMENT_POLICY_ID;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;

/**
 * The POA's id assignment policy.
 */
public class IdAssignmentPolicyImpl extends LocalObject implements IdAssignmentPolicy {

    private final IdAssignmentPolicyValue value;

    /**
     * Makes the policy of a value.
     */
    public IdAssignmentPolicyImpl(IdAssignmentPolicyValue value) {
        this.value = value;
    }

    public IdAssignmentPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return ID_ASSIGNMENT_POLICY_ID.value;
    }

    /**
     * The copy holds the same value object, since the field is final and never changed.
     */
    public Policy copy() {
        return new IdAssignmentPolicyImpl(value);
    }

    public void destroy() {
    }
}
