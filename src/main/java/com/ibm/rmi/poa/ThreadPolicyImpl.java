/*
 * Holds one thread policy value; Policies installs ORB_CTRL_MODEL by default and keeps a given one
 * instead.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.THREAD_POLICY_ID;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;

/**
 * The POA's thread policy.
 */
public class ThreadPolicyImpl extends LocalObject implements ThreadPolicy {

    private final ThreadPolicyValue value;

    /**
     * Makes the policy of a value.
     */
    public ThreadPolicyImpl(ThreadPolicyValue value) {
        this.value = value;
    }

    public ThreadPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return THREAD_POLICY_ID.value;
    }

    /**
     * The copy holds the same enum value.
     */
    public Policy copy() {
        return new ThreadPolicyImpl(value);
    }

    public void destroy() {
    }
}
