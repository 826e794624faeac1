package com.ibm.rmi.poa;

import java.util.HashMap;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.IMPLICIT_ACTIVATION_POLICY_ID;
import org.omg.PortableServer.ID_ASSIGNMENT_POLICY_ID;
import org.omg.PortableServer.ID_UNIQUENESS_POLICY_ID;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LIFESPAN_POLICY_ID;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.REQUEST_PROCESSING_POLICY_ID;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.SERVANT_RETENTION_POLICY_ID;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicyValue;
import org.omg.PortableServer.POAPackage.InvalidPolicy;

/**
 * The seven policies of a POA: the CORBA defaults, replaced by the policies given.
 */
public class Policies {

    private final HashMap policies = new HashMap();

    /**
     * Takes the given policies over the defaults. InvalidPolicy, with the index of the policy at
     * fault, refuses a policy type that is not a POA's, IMPLICIT_ACTIVATION without SYSTEM_ID and
     * RETAIN, and NON_RETAIN with USE_ACTIVE_OBJECT_MAP_ONLY.
     */
    public Policies(Policy[] given, com.ibm.rmi.iiop.ORB orb) throws InvalidPolicy {
        put(new ThreadPolicyImpl(ThreadPolicyValue.ORB_CTRL_MODEL));
        put(new LifespanPolicyImpl(LifespanPolicyValue.TRANSIENT));
        put(new IdUniquenessPolicyImpl(IdUniquenessPolicyValue.UNIQUE_ID));
        put(new IdAssignmentPolicyImpl(IdAssignmentPolicyValue.SYSTEM_ID));
        put(new ImplicitActivationPolicyImpl(ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION));
        put(new ServantRetentionPolicyImpl(ServantRetentionPolicyValue.RETAIN));
        put(new RequestProcessingPolicyImpl(RequestProcessingPolicyValue.USE_ACTIVE_OBJECT_MAP_ONLY));
        HashMap indices = new HashMap();
        for (int i = 0; i < given.length; i++) {
            Integer type = Integer.valueOf(given[i].policy_type());
            if (!policies.containsKey(type))
                throw new InvalidPolicy((short) i);
            policies.put(type, given[i]);
            indices.put(type, Integer.valueOf(i));
        }
        if (isImplicitlyActivated() && !(isSystemAssignedIds() && retainServants()))
            throw new InvalidPolicy(((Integer) indices.get(Integer.valueOf(IMPLICIT_ACTIVATION_POLICY_ID.value))).shortValue());
        if (!retainServants() && useActiveMapOnly())
            throw new InvalidPolicy(((Integer) indices.get(Integer.valueOf(SERVANT_RETENTION_POLICY_ID.value))).shortValue());
    }

    private void put(Policy policy) {
        policies.put(Integer.valueOf(policy.policy_type()), policy);
    }

    /**
     * Returns the policy of a type, or null if it is not a POA policy type.
     */
    public Policy getPolicy(int type) {
        return (Policy) policies.get(Integer.valueOf(type));
    }

    /**
     * Tells whether servants are activated implicitly.
     */
    public boolean isImplicitlyActivated() {
        return ((ImplicitActivationPolicy) getPolicy(IMPLICIT_ACTIVATION_POLICY_ID.value)).value().value() == ImplicitActivationPolicyValue._IMPLICIT_ACTIVATION;
    }

    /**
     * Tells whether a servant may be active under several ids.
     */
    public boolean isMultipleIds() {
        return !isUniqueIds();
    }

    /**
     * Tells whether a servant is active under one id at most.
     */
    public boolean isUniqueIds() {
        return ((IdUniquenessPolicy) getPolicy(ID_UNIQUENESS_POLICY_ID.value)).value().value() == IdUniquenessPolicyValue._UNIQUE_ID;
    }

    /**
     * Tells whether the POA assigns the object ids.
     */
    public boolean isSystemAssignedIds() {
        return ((IdAssignmentPolicy) getPolicy(ID_ASSIGNMENT_POLICY_ID.value)).value().value() == IdAssignmentPolicyValue._SYSTEM_ID;
    }

    /**
     * Tells whether active servants are kept in the active object map.
     */
    public boolean retainServants() {
        return ((ServantRetentionPolicy) getPolicy(SERVANT_RETENTION_POLICY_ID.value)).value().value() == ServantRetentionPolicyValue._RETAIN;
    }

    /**
     * Tells whether requests go to the active object map only.
     */
    public boolean useActiveMapOnly() {
        return requestProcessing() == RequestProcessingPolicyValue._USE_ACTIVE_OBJECT_MAP_ONLY;
    }

    /**
     * Tells whether requests may go to a default servant.
     */
    public boolean useDefaultServant() {
        return requestProcessing() == RequestProcessingPolicyValue._USE_DEFAULT_SERVANT;
    }

    /**
     * Tells whether requests may go to a servant manager.
     */
    public boolean useServantManager() {
        return requestProcessing() == RequestProcessingPolicyValue._USE_SERVANT_MANAGER;
    }

    /**
     * Tells whether the POA's references outlive it.
     */
    public boolean isPersistent() {
        return ((LifespanPolicy) getPolicy(LIFESPAN_POLICY_ID.value)).value().value() == LifespanPolicyValue._PERSISTENT;
    }

    private int requestProcessing() {
        return ((RequestProcessingPolicy) getPolicy(REQUEST_PROCESSING_POLICY_ID.value)).value().value();
    }
}
