/*
 * Makes one of the seven POA policy objects from a policy type id and an Any holding its value,
 * and registers one instance with the ORB so these types reach it. create_policy switches on the
 * type id, extracts the matching enum with the generated helper for that type, and wraps it in the
 * same policy classes that Policies installs as its defaults.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableServer.IMPLICIT_ACTIVATION_POLICY_ID;
import org.omg.PortableServer.ID_ASSIGNMENT_POLICY_ID;
import org.omg.PortableServer.ID_UNIQUENESS_POLICY_ID;
import org.omg.PortableServer.IdAssignmentPolicyValueHelper;
import org.omg.PortableServer.IdUniquenessPolicyValueHelper;
import org.omg.PortableServer.ImplicitActivationPolicyValueHelper;
import org.omg.PortableServer.LIFESPAN_POLICY_ID;
import org.omg.PortableServer.LifespanPolicyValueHelper;
import org.omg.PortableServer.REQUEST_PROCESSING_POLICY_ID;
import org.omg.PortableServer.RequestProcessingPolicyValueHelper;
import org.omg.PortableServer.SERVANT_RETENTION_POLICY_ID;
import org.omg.PortableServer.ServantRetentionPolicyValueHelper;
import org.omg.PortableServer.THREAD_POLICY_ID;
import org.omg.PortableServer.ThreadPolicyValueHelper;

/**
 * Makes the seven POA policies from their type and their value in an Any, for ORB.create_policy.
 */
public class PolicyFactoryImpl extends LocalObject implements PolicyFactory {

    /**
     * Registers a policy factory with the ORB.
     */
    public static void initialize(com.ibm.rmi.iiop.ORB orb) {
        // One instance serves all seven types, since create_policy dispatches on the type it is
        // given.
        orb.registerPolicyFactory(new PolicyFactoryImpl());
    }

    /**
     * Returns the policy of a type and value; PolicyError for a type that is not a POA's.
     */
    public Policy create_policy(int type, Any value) throws PolicyError {
        // Each case reads the value with its own type's helper, so an Any that does not hold that
        // enum fails inside the helper and not with PolicyError.
        switch (type) {
        case THREAD_POLICY_ID.value:
            return new ThreadPolicyImpl(ThreadPolicyValueHelper.extract(value));
        case LIFESPAN_POLICY_ID.value:
            return new LifespanPolicyImpl(LifespanPolicyValueHelper.extract(value));
        case ID_UNIQUENESS_POLICY_ID.value:
            return new IdUniquenessPolicyImpl(IdUniquenessPolicyValueHelper.extract(value));
        case ID_ASSIGNMENT_POLICY_ID.value:
            return new IdAssignmentPolicyImpl(IdAssignmentPolicyValueHelper.extract(value));
        case IMPLICIT_ACTIVATION_POLICY_ID.value:
            return new ImplicitActivationPolicyImpl(ImplicitActivationPolicyValueHelper.extract(value));
        case SERVANT_RETENTION_POLICY_ID.value:
            return new ServantRetentionPolicyImpl(ServantRetentionPolicyValueHelper.extract(value));
        case REQUEST_PROCESSING_POLICY_ID.value:
            return new RequestProcessingPolicyImpl(RequestProcessingPolicyValueHelper.extract(value));
        default:
            // BAD_POLICY is the reason given for any type id outside the seven POA policies.
            throw new PolicyError(BAD_POLICY.value);
        }
    }
}
