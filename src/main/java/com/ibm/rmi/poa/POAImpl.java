/*
 * Implements a CORBA Portable Object Adapter. It keeps a tree of child adapters, maps object ids
 * to servants according to flags read once from its Policies, and builds object references whose
 * keys carry the adapter's encoded name path. A request runs getServant, then the servant's work,
 * then postInvoke and returnServant. getServant enters this adapter and its manager and pushes
 * invocation info on the thread's POACurrent stack; returnServant undoes those steps. The
 * destroyCV monitor guards the destroy flags, the count of running invocations and the id and
 * reference maps, while requestTracker keeps deactivation in step with running requests.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.poa.POAClientDelegate;
import com.ibm.CORBA.poa.POAServerDelegate;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableInterceptor.ObjectReferenceFactory;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;
import org.omg.PortableServer.AdapterActivator;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.NoServant;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongAdapter;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantManager;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;

/**
 * Portable Object Adapter implementation.
 */

public final class POAImpl extends LocalObject implements POA, ObjectReferenceTemplate {
    /**
     * Class name passed to the Trc tracing calls.
     */
    private static final String CLASS = POAImpl.class.getName();

    private ORB orb;

    private String name;

    /**
     * Manager whose enter and exit bracket each request; initialize registers this POA with it and
     * internalDestroy removes it.
     */
    private POAManagerImpl manager;

    /**
     * Null only for the root POA. Used to build the name path, for the adapter-activator wait in
     * enter, and to unregister from the parent on destroy.
     */
    private POAImpl parent;

    /**
     * Consulted by find_POA when a child is missing and activation was asked for; while null, a
     * missing child is always AdapterNonExistent.
     */
    private AdapterActivator activator;

    /**
     * Can be set only once. set_servant_manager enforces a ServantActivator when servants are
     * retained and a ServantLocator otherwise, and internalGetServant casts on that basis.
     */
    private ServantManager servantManager;

    private Servant defaultServant;

    private Policies policies;

    /**
     * Id-to-servant map. It is created only when servants are retained, so it is null under
     * non-retain policies and again after internalDestroy.
     */
    private ActiveObjectMap activeObjectMap;

    /**
     * Child POAs keyed by adapter name; create_POA adds to it, removeChild drops from it, and
     * find_POA and getPOA read it.
     */
    private HashMap children;

    /**
     * Server subcontract chosen by lifespan in initialize. make_object gets the server profile,
     * key construction, the ORB and the client subcontract class from it.
     */
    private POAServerDelegate subcontract;

    /**
     * Holds the value for the next system-assigned id; newId replaces it with a new Integer one
     * higher on each call.
     */
    private Integer sysIdCounter = new Integer(0);
    // Guards sysIdCounter, which newId replaces and so cannot serve as its own lock.
    private final Object sysIdLock = new Object();

    /**
     * Cached encoded name path, built on first use by fullName and compared against incoming
     * object keys in reference_to_id.
     */
    private byte[] fullName = null;

    /**
     * Cached adapter_name result; the path never changes, so it is computed once.
     */
    private String[] fullNameArray = null;

    /**
     * Lazily cached string form of the ORB's server id.
     */
    private String serverId = null;

    private String orbId = null;

    /**
     * Profile cloned into every reference by make_object; null until initializeTemplateProfile
     * runs.
     */
    private Profile templateProfile;

    /**
     * Factory that createReference asks for new references. It starts as this POA, so make_object
     * is used until setCurrentFactory installs another.
     */
    private ObjectReferenceFactory currentFactory = this;

    /**
     * Cached adapter id from id(), built once from the server id and fullName.
     */
    private byte[] id = null;

    // number of invocations currently in progress
    private int nInvocations = 0;

    // cross parent/child reference lock
    private Object adapterActivatorCV = new Object();
    // used to indicate if we are being called on the adaptor activator
    private boolean isCallingAdapterActivator;

    /**
     * Monitor for destroyed, beingDestroyed and nInvocations, and for the map changes that must
     * not overlap destruction; destroy, enter and internalDestroy wait on it.
     */
    private Object destroyCV = new Object();

    /**
     * Set only at the end of internalDestroy, after every running invocation has left.
     */
    private boolean destroyed = false;

    /**
     * True from the moment destroy is accepted until internalDestroy finishes. New work is refused
     * or made to wait while it is set.
     */
    private boolean beingDestroyed = false;

    /**
     * Per-thread invocation context, looked up from the ORB once in initialize.
     */
    private POACurrent poaCurrent;

    /**
     * Serializes ServantActivator incarnate and etherealize calls so one oid is not incarnated
     * twice or torn down during incarnation.
     */
    private Object servantManagerCV = new Object();

    // maps ids to object references.
    private ActiveObjectMap objRefs;

    /**
     * Tracks running requests and pending deactivations per oid, and is also used as a lock around
     * deactivation decisions.
     */
    private RequestTracker requestTracker = new RequestTracker();

    /**
     * The final flags below copy policy answers at construction so request paths test fields
     * rather than query Policies.
     */
    private final boolean isImplicitActivated;

    private final boolean isMultipleIds;

    private final boolean useDefaultServant;

    private final boolean isSystemAssignedIds;

    private final boolean isUniqueIds;

    private final boolean retainServants;

    private final boolean useServantManager;

    private final boolean useActiveMapOnly;

    private final boolean isPersistent;

    /**
     * Private constructor: instances come only from createRootPOA and create_POA.
     */
    private POAImpl(String name, POAManagerImpl manager, Policies policies, POAImpl parent, ORB orb) {
        this.name = name;
        this.manager = manager;
        this.policies = policies;
        this.parent = parent;
        this.orb = orb;

        // flatten policies for faster lookup
        this.isImplicitActivated = this.policies.isImplicitlyActivated();
        this.isMultipleIds = this.policies.isMultipleIds();
        this.isSystemAssignedIds = this.policies.isSystemAssignedIds();
        this.isUniqueIds = this.policies.isUniqueIds();
        this.retainServants = this.policies.retainServants();
        this.useDefaultServant = this.policies.useDefaultServant();
        this.useServantManager = this.policies.useServantManager();
        this.useActiveMapOnly = this.policies.useActiveMapOnly();
        this.isPersistent = this.policies.isPersistent();

        // Must come after the flags are set, because initialize reads retainServants,
        // isMultipleIds and isPersistent.
        initialize();

    }

    /**
     * Used to create the root POA. This POA is created with a single policy of ImplicitlyActivated
     */
    public static POAImpl createRootPOA(ORB orb) throws InvalidPolicy {

        // initialize policy factory
        PolicyFactoryImpl.initialize(orb);
        // create RootPOAManager
        POAManagerImpl rootPOAManager = new POAManagerImpl(orb);
        // create root policies (needs to be implicit activation)
        Policy[] defaultRootPolicies = new Policy[] { new ImplicitActivationPolicyImpl(ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION)
        };
        // Only the implicit-activation policy is passed in. Every other choice for the root comes
        // from how Policies treats the policies it is not given.
        Policies policies = new Policies(defaultRootPolicies, orb);
        // create the root poa with no parent;
        return new POAImpl("RootPOA", rootPOAManager, policies, null, orb);
    }

    private void initialize() {
        // initialize the POACurrent only once
        try {
            // A failure here is only logged and leaves poaCurrent null; getServant and the
            // servant_to_* methods read poaCurrent later.
            poaCurrent = (POACurrent) orb.resolve_initial_references("POACurrent");
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "initialize:228", e);
        }

        // create the activemapping
        if (retainServants) {
            // A non-retaining POA gets no map at all, which is why the servant lookups guard on
            // retainServants before touching activeObjectMap.
            activeObjectMap = new ActiveObjectMap(isMultipleIds);
        }

        // The reference cache always exists and is created without multiple ids, so each oid maps
        // to one cached reference.
        objRefs = new ActiveObjectMap(false);

        children = new HashMap();

        // register POA within the manager
        manager.addPOA(this);

        // If we are not persistent then we use the POA subcontract, else the persistent one.
        if (!isPersistent) {
            // Non-persistent POAs take the POA server subcontract and persistent ones the
            // persistent subcontract, chosen by the registry ids used here and in the else branch.
            subcontract = orb.getSubcontractRegistry().getServerSubcontract(2);
        } else {
            subcontract = orb.getSubcontractRegistry().getServerSubcontract(3);
        }

    }

    /**
     * Builds a temporary IOR with an empty repository id from the subcontract's server profile
     * only to keep its profile as the template for make_object. create_POA calls this for each
     * child, but createRootPOA does not, so the root's template must be set by a separate call
     * before the root makes references.
     */
    public void initializeTemplateProfile() {
        String repId = "";
        com.ibm.CORBA.iiop.Profile p = subcontract.getServerIIOPProfile();
        IOR temp = new IOR(orb, repId, p, null, null, this);
        templateProfile = (Profile) temp.getProfile();
    }

    // get the policy for the given type
    public Policy getPolicy(int type) {
        return policies.getPolicy(type);
    }

    /**
     * Reports whether the servant is active under any id; always false for a POA that does not
     * retain servants.
     */
    protected synchronized boolean hasServantInMap(Servant inputServant) {
        if (activeObjectMap != null) {
            return activeObjectMap.contains(inputServant);
        }
        return false;
    }

    // ////////////////////////////////////////
    // POA Methods //
    // /////////////////////////////////////////

    /**
     * create a new poa under this parent poa.
     */

    final POA create_POA(String adapterName, POAManagerImpl _manager, Policies _policies) throws AdapterAlreadyExists, InvalidPolicy {
        // Refuses new children once destruction has begun, so internalDestroy's snapshot of
        // children cannot miss a late arrival created through this method.
        if (beingDestroyed || destroyed) {
            throw new BAD_INV_ORDER("Can't create POA: Parent POA has been destroyed", 1330446353, CompletionStatus.COMPLETED_NO);
        }

        // Names are unique per parent, so a second create with the same name fails even if the
        // policies differ.
        POA temp = (POA) children.get(adapterName);
        if (temp != null) {
            throw new AdapterAlreadyExists();
        }

        // A null poa manager is passed in. No exception is thrown.
        if (_manager == null) {
            // With no manager given, the child gets a fresh POAManagerImpl of its own rather than
            // sharing the parent's.
            _manager = new POAManagerImpl(orb);
        } else if (_manager.getORB() != orb) {
            throw new BAD_PARAM("The POAManager is associated with a different ORB than this POA", 1229124140, CompletionStatus.COMPLETED_NO);
        }
        // The child is fully initialized and has its template profile before it is published in
        // children, so find_POA never returns a half-built POA.
        POAImpl newPOA = new POAImpl(adapterName, _manager, _policies, this, orb);
        newPOA.initializeTemplateProfile();
        // cache the name in the map so we can resolve it
        children.put(adapterName, newPOA);
        return newPOA;
    }

    /**
     * Pops the top invocation entry from this thread's POACurrent stack pushed by getServant. The
     * oid is not used. An empty stack is only traced, so an unmatched call does not throw.
     */
    private synchronized void removeThreadInfo(byte[] oid) {
        try {
            Stack s = (Stack) poaCurrent.getThreadLocal().get();
            s.pop();
        } catch (EmptyStackException e) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "removeThreadInfo:306", e.toString());
        }
    }

    // the thread must wait until the parent poa is released
    private void enter() throws POADestroyed {
        // A child request waits while the parent is running its adapter activator, so requests do
        // not proceed while find_POA on the parent may still be creating children.
        if (parent != null) {
            if (parent.isCallingAdapterActivator) {
                synchronized (parent.adapterActivatorCV) {
                    while (parent.isCallingAdapterActivator) {
                        try {
                            parent.adapterActivatorCV.wait();
                        } catch (InterruptedException ex) {
                        }

                    }
                }
            }
        }
        // A destroy in progress makes the request wait for its end and then fail with
        // POADestroyed, instead of slipping in while internalDestroy tears down the maps.
        synchronized (destroyCV) {
            if (beingDestroyed) {
                while (!destroyed) {
                    try {
                        destroyCV.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
            if (destroyed) {
                throw new POADestroyed();
            }
            // Counted under destroyCV so internalDestroy's wait for zero sees every admitted
            // request; the matching decrement is in exit.
            nInvocations += 1;
        }
        try {
            manager.enter();
        } catch (RuntimeException e) {
            // A request that the manager refuses gives back the counts taken here.
            exit();
            throw e;
        }
    }

    /**
     * Reverses enter. Every successful enter must be paired with exactly one exit, or
     * internalDestroy waits forever for nInvocations to reach zero.
     */
    private void exit() {
        // The count is given back under destroyCV, the lock that enter() takes it under.
        synchronized (destroyCV) {
            nInvocations -= 1;

            // Only the last leaving request wakes the destroyer; waiters on destroyCV recheck
            // their own conditions after waking.
            if (beingDestroyed && nInvocations == 0) {
                destroyCV.notifyAll();
            }
        }
        manager.exit();
    }

    /**
     * Marks in POACurrent that a ServantLocator preinvoke ran, so postInvoke knows it must call
     * postinvoke. Any failure becomes OBJ_ADAPTER with the cause attached.
     */
    private void preInvokeCalled() {
        try {

            poaCurrent.setPreInvokeCalled();

        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "preInvokeCalled:363", e);
            OBJ_ADAPTER ex = new OBJ_ADAPTER("No Context for PreInvoke", 1229126580, CompletionStatus.COMPLETED_NO);
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Reads the preinvoke mark set by preInvokeCalled; failures become OBJ_ADAPTER with the cause
     * attached.
     */
    private boolean preInvokeHasBeenCalled() {
        try {
            return poaCurrent.preInvokeHasBeenCalled();
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "preInvokeHasBeenCalled:384", e);
            OBJ_ADAPTER ex = new OBJ_ADAPTER("No Context for Checking PreInvoke", 1229126581, CompletionStatus.COMPLETED_NO);
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Clears the preinvoke mark after postinvoke so a later request on the thread does not call
     * postinvoke again.
     */
    private void postInvokeCalled() {
        try {

            poaCurrent.unSetPreInvokeCalled();

        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "postInvokeCalled:405", e);
            OBJ_ADAPTER ex = new OBJ_ADAPTER("No Context for PostInvoke", 1229126582, CompletionStatus.COMPLETED_NO);
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Does not call enter, so it neither counts as an invocation nor waits on destruction. With a
     * servant manager it can only report that one is installed, not that it will produce a servant
     * for this oid.
     */
    public boolean canGetServant(byte[] oid) {
        // check whether a servant can be obtained without re-entering this poa

        if (retainServants && useActiveMapOnly) {
            return activeObjectMap.containsKey(oid);
        }
        // cannot know if there is a servant exist in servant
        // manager without try the get_servant(), because we
        // donot know if the servant exist in servant locator
        // it only is done in the PRE_INVOKE step.
        if (useServantManager) {
            return servantManager != null;
        }
        if (useDefaultServant) {
            return defaultServant != null;
        }
        return false;
    }

    /**
     * Opens a request: enter, tracking of the oid when servants are retained, and a push on the
     * thread's invocation stack. The caller must later call returnServant with the same oid to
     * release all of these.
     */
    public Servant getServant(byte[] oid, CookieHolder coh, String operation) throws ForwardRequest, POADestroyed {
        enter();
        if (retainServants) {
            requestTracker.beginRequest(oid);
        }

        // Push the invocation so nested calls on the same thread can be tracked.
        Stack s = (Stack) poaCurrent.getThreadLocal().get();
        s.push(new InvocationInfo(this, oid));

        Servant servant = internalGetServant(oid, coh, operation);

        // Record the servant and its reference in the current context.
        try {
            // Uses the cached reference for the oid if there is one, so a repeated request for the
            // same oid does not build a new IOR.
            org.omg.CORBA.Object ref = createReference(servant, oid);
            poaCurrent.setServantAndReference(servant, ref);
        } catch (NoContext no) {
            ORBRas.orbTrcLogger.exception(4104L, this, "getServant:454", no);
        }

        return servant;
    }

    /**
     * Undoes getServant: pop the invocation entry, release the counts taken by enter, then end
     * tracking for the oid.
     */
    public void returnServant(byte[] oid) {
        // remove the request info from the invocation stack
        removeThreadInfo(oid);
        exit();
        if (retainServants) {
            requestTracker.endRequest(oid);
        }
    }

    /**
     * Picks the servant source from the retention and processing flags. With RETAIN these are the
     * active map only, then a ServantActivator, then a default servant, each checked against the
     * map first; with NON_RETAIN they are a ServantLocator, or else the default servant.
     */
    private Servant internalGetServant(byte[] oid, CookieHolder coh, String operation) throws ForwardRequest, POADestroyed {
        Servant servant = null;
        // Active-map-only policy: an oid missing from the map is OBJECT_NOT_EXIST, since nothing
        // can create a servant on demand.
        if (retainServants && useActiveMapOnly) {
            servant = (Servant) activeObjectMap.get(oid);
            if (servant != null) {
                return servant;
            }
            throw new OBJECT_NOT_EXIST("Servant is not activated", 1330446338, CompletionStatus.COMPLETED_NO);
        }
        if (retainServants && useServantManager) {
            servant = (Servant) activeObjectMap.get(oid);
            if (servant != null) {
                return servant;
            }

            if (servantManager == null) {
                throw new OBJ_ADAPTER("No servant manager is available", 1330446340, CompletionStatus.COMPLETED_NO);
            } else {
                // The map is read again under servantManagerCV because another thread may have
                // incarnated the same oid between the first check and taking the lock.
                synchronized (servantManagerCV) {
                    servant = (Servant) activeObjectMap.get(oid);
                    if (servant != null) {
                        return servant;
                    }
                    servant = ((ServantActivator) servantManager).incarnate(oid, this);

                    if (servant == null) {
                        throw new OBJ_ADAPTER("Null servant returned by servant manager (1)", 1330446343, CompletionStatus.COMPLETED_NO);
                    }

                    // With unique ids one servant may serve only one oid, so an activator that
                    // returns a servant already active under another oid is rejected before
                    // activation.
                    if (isUniqueIds && (activeObjectMap.contains(servant))) {
                        throw new OBJ_ADAPTER("Servant returned by servant manager is active", 1229126569, CompletionStatus.COMPLETED_NO);
                    }

                    // Recording the incarnated servant in the map means later requests for this
                    // oid take the fast map path and skip incarnate.
                    activate(oid, servant);
                    return servant;
                }
            }

        }
        // Retaining POA with a default servant: an active entry for the oid wins, otherwise every
        // oid falls back to the shared default servant.
        if (retainServants && useDefaultServant) {
            servant = (Servant) activeObjectMap.get(oid);
            if (servant != null) {
                return servant;
            }
            if (defaultServant != null) {
                return defaultServant;
            } else {
                throw new OBJ_ADAPTER("Null servant returned by servant manager (2)", 1330446343, CompletionStatus.COMPLETED_NO);
            }
        }
        if (!retainServants && useServantManager) {
            if (servantManager == null) {
                throw new OBJ_ADAPTER("No servant manager is available", 1330446340, CompletionStatus.COMPLETED_NO);
            }

            // The locator fills the cookie holder here; postInvoke hands coh.value back to
            // postinvoke.
            servant = ((ServantLocator) servantManager).preinvoke(oid, this, operation, coh);

            // The mark is set before the null check, so postInvoke still calls postinvoke for a
            // preinvoke that returned null.
            preInvokeCalled();
            if (servant == null) {
                throw new OBJ_ADAPTER("Null servant returned by servant manager (3)", 1330446343, CompletionStatus.COMPLETED_NO);
            }
            // Attach a delegate to the servant returned by the locator.
            setDelegate(servant, oid);
            return servant;
        }
        // Remaining case, including NON_RETAIN with a default servant: the default servant serves
        // all oids, and its absence is OBJ_ADAPTER.
        if (defaultServant != null) {
            return defaultServant;
        } else {
            throw new OBJ_ADAPTER("Null servant returned by servant manager (4)", 1330446343, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Only NON_RETAIN POAs with a servant manager have a locator to notify; every other policy mix
     * makes this a no-op.
     */
    public void postInvoke(Servant sp, byte[] oid, CookieHolder coh, String operation) {

        if (!retainServants && useServantManager) {

            // Skips postinvoke when no preinvoke was recorded for this thread, keeping the
            // locator's preinvoke and postinvoke calls paired.
            if (preInvokeHasBeenCalled()) {
                if (servantManager == null) {
                    return;
                }
                if (!(servantManager instanceof ServantLocator)) {
                    return;
                }
                ((ServantLocator) servantManager).postinvoke(oid, this, operation, coh.value, sp);
                postInvokeCalled();
            }

        }
    }

    void etherealizeAll() {
        etherealizeAll(false);
    }

    /**
     * With all true, servants are etherealized even while beingDestroyed is set; internalDestroy
     * needs that because it sets the flag first.
     */
    void etherealizeAll(boolean all) {
        if (retainServants && useServantManager && servantManager != null) {
            for (Enumeration keys = activeObjectMap.keys(); keys.hasMoreElements();) {
                byte[] key = (byte[]) keys.nextElement();
                etherealize(key, all);
            }
        }
    }

    /**
     * Deactivates one oid for a ServantActivator: claims the deactivation, waits for running
     * requests on the oid, removes it from both maps, then calls etherealize.
     */
    void etherealize(byte[] id, boolean all) {
        Servant servant = null;
        boolean multiple = false;

        try {
            // Checking and starting the deactivation under the tracker lock means two threads
            // cannot both start deactivating the same oid.
            synchronized (requestTracker) {
                if (requestTracker.inDeactivation(id))
                    return;
                requestTracker.beginDeactivation(id);
            }
            // Waiting happens outside destroyCV so running requests can still finish and call
            // exit, which takes destroyCV.
            requestTracker.waitForRequests(id);
            synchronized (destroyCV) {
                // Outside a full destroy, an oid is left in place once destruction has begun;
                // internalDestroy handles it with all set.
                if (all || (!destroyed && !beingDestroyed)) {
                    objRefs.remove(id);
                    servant = (Servant) activeObjectMap.remove(id);
                    // Computed after removal, so it reports whether the servant is still active
                    // under some other oid; that is the remaining flag passed to etherealize.
                    multiple = activeObjectMap.hasMultipleIDs(servant);
                } else
                    return;
            }
            etherealize_object(id, servant, true, multiple);

            // The tie's stub is purged only when the servant has no other active oid, since other
            // ids still use it.
            if (servant != null && !multiple) {
                Utility.purgeStubForTie(servant);
            }
        } finally {
            // Runs on every exit path after the try begins, including the early returns above.
            requestTracker.endDeactivation(id);
        }
    }

    /**
     * Converts the raw policy array into Policies, which can raise InvalidPolicy, before the
     * package-level create_POA runs under this POA's lock.
     */
    public synchronized POA create_POA(String adapterName, POAManager a_POAManager, Policy[] policies) throws AdapterAlreadyExists, InvalidPolicy {
        Policies prime_policies = new Policies(policies, orb);
        return create_POA(adapterName, (POAManagerImpl) a_POAManager, prime_policies);

    }

    /**
     * Look up a child POA.
     */
    public POA find_POA(String adapter_name, boolean activate_it) throws AdapterNonExistent {
        return find_POA(adapter_name, activate_it, false);
    }

    // When thisCall is set, the manager is entered and exited before the adapter activator is consulted.
    public POA find_POA(String adapter_name, boolean activate_it, boolean thisCall) throws AdapterNonExistent {
        // Fast path with no locking: an existing child is returned without touching the manager or
        // the activator.
        POA p = (POA) children.get(adapter_name);
        if (p != null) {
            return p;
        }
        if (!activate_it || activator == null) {
            throw new AdapterNonExistent();
        }
        // When set, the request is first passed through the manager's enter and exit, so that step
        // and whatever it checks or waits on runs before any activator call.
        if (thisCall) {
            try {
                manager.enter();
            } finally {
                manager.exit();
            }
        }
        // Only one adapter-activator call runs per parent at a time; others wait, then look again,
        // because the call they waited for may have created the child they need.
        synchronized (adapterActivatorCV) {
            while (isCallingAdapterActivator) {
                try {
                    adapterActivatorCV.wait();
                } catch (InterruptedException ex) {
                }
            }
            POA tmp = (POA) children.get(adapter_name); // one got in -- we redo find poa
            if (tmp != null) {
                return tmp;
            }
            // Set while still holding adapterActivatorCV, so no second thread can pass the wait
            // loop before this one calls the activator.
            isCallingAdapterActivator = true;
        }
        // A parent being destroyed must not gain children. The flag is cleared and waiters woken
        // before throwing, or they would wait forever.
        synchronized (destroyCV) {
            if (beingDestroyed || destroyed) {
                synchronized (adapterActivatorCV) {
                    isCallingAdapterActivator = false;
                    adapterActivatorCV.notifyAll();
                }
                throw new TRANSIENT(1330446340, CompletionStatus.COMPLETED_NO);
            }
        }
        boolean doNotHaveChild = false;
        try {
            // unknown_adapter returns true when it created the child; a false result or a child
            // that still is not registered both end in AdapterNonExistent.
            doNotHaveChild = !activator.unknown_adapter(this, adapter_name);
        } catch (SystemException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "find_POA:661", ex);
            OBJ_ADAPTER _ex = new OBJ_ADAPTER(ex.toString(), 1330446337, CompletionStatus.COMPLETED_NO);
            _ex.initCause(ex);
            throw _ex;
        } finally {
            // Cleared in finally so child requests blocked in enter and other find_POA callers are
            // released whether the activator returned or threw.
            synchronized (adapterActivatorCV) {
                isCallingAdapterActivator = false;
                adapterActivatorCV.notifyAll();
            }
        }
        if (doNotHaveChild) {
            throw new AdapterNonExistent();
        } else {
            POA p2 = (POA) children.get(adapter_name);
            if (p2 != null) {
                return p2;
            }
            throw new AdapterNonExistent();
        }
    }

    public void destroy(boolean etherealize_objects, boolean wait_for_completion) {
        // Waiting from inside a request dispatched by a POA of the same ORB could wait on its own
        // invocation, so that mix is refused up front.
        if (wait_for_completion && manager.isInInvocationContext()) {
            throw new BAD_INV_ORDER("wait_for_completion is TRUE " + "and the current thread is in an invocation context dispatched from "
                            + "some POA belonging to the same ORB as this POA", 1330446339, CompletionStatus.COMPLETED_NO);
        }
        // The first caller claims destruction by setting beingDestroyed. Later callers either
        // return at once or, when they asked to wait, wait for it to finish.
        synchronized (destroyCV) {
            if (beingDestroyed) {
                if (!wait_for_completion) {
                    return;
                }
                while (!destroyed) {
                    try {
                        destroyCV.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
            if (destroyed) {
                return;
            }
            beingDestroyed = true;
        }
        // The claiming caller either destroys on this thread or starts a thread to do it and
        // returns at once.
        if (wait_for_completion) {
            internalDestroy(etherealize_objects);
        } else {
            // destroy asynchronously
            final boolean etherealize = etherealize_objects;
            Thread adapter_destroyed_notifier = new Thread() {
                public void run() {
                    internalDestroy(etherealize);
                }
            };
            adapter_destroyed_notifier.start();
        }
    }

    /**
     * Tears down in order: children first, then servants, maps, manager registration and the
     * parent's entry, and finally waits for running invocations before marking the POA destroyed.
     */
    private void internalDestroy(boolean etherealize_objects) {
        POAImpl[] ps = new POAImpl[] {};
        // Children are copied to an array because each child's destroy calls removeChild on this
        // POA, which would change the map during iteration.
        synchronized (children) {
            ps = (POAImpl[]) children.values().toArray(ps);
        }
        for (int i = 0; i < ps.length; i++) {
            // Each child is destroyed with waiting, so the whole subtree is gone before this POA
            // continues.
            ps[i].destroy(etherealize_objects, true);
        }
        if (etherealize_objects) {
            // all must be true here, because beingDestroyed is already set and would otherwise
            // make etherealize skip every oid.
            etherealizeAll(true);
        }
        // Null only under NON_RETAIN; afterwards the field stays null, which later readers see.
        if (activeObjectMap != null) {
            activeObjectMap.clear();
            activeObjectMap = null;
        }
        objRefs.clear();
        objRefs = null;
        manager.removePOA(this);
        if (parent != null) {
            parent.removeChild(name);
        }
        // Only after every admitted invocation has called exit is the POA marked destroyed.
        // notifyAll then releases both enter waiters, which throw POADestroyed, and destroy
        // callers that asked to wait.
        synchronized (destroyCV) {
            while (nInvocations > 0) {
                try {
                    destroyCV.wait();
                } catch (InterruptedException ex) {
                }
            }
            beingDestroyed = false;
            destroyed = true;
            destroyCV.notifyAll();
        }
    }

    /**
     * Called by a child at the end of its own destruction so find_POA no longer returns it.
     */
    protected void removeChild(String child_name) {
        children.remove(child_name);
    }

    /**
     * Returns a thread policy object
     */
    public ThreadPolicy create_thread_policy(ThreadPolicyValue value) {
        return new ThreadPolicyImpl(value);
    }

    /**
     * Returns a lifespan policy object
     */
    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue value) {
        return new LifespanPolicyImpl(value);
    }

    /**
     * Returns an id uniqueness policy object
     */
    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue value) {
        return new IdUniquenessPolicyImpl(value);
    }

    /**
     * Returns an id assignment policy object
     */
    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue value) {
        return new IdAssignmentPolicyImpl(value);
    }

    /**
     * Returns an implicit activation policy object
     */
    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue value) {
        return new ImplicitActivationPolicyImpl(value);
    }

    /**
     * Returns a servant retention policy object
     */
    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue value) {
        return new ServantRetentionPolicyImpl(value);
    }

    /**
     * Returns a request processing policy object
     */
    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue value) {
        return new RequestProcessingPolicyImpl(value);
    }

    /**
     * Return the object adapter name.
     */
    public String the_name() {
        return name;
    }

    /**
     * Return the parent object adapter.
     */
    public POA the_parent() {
        return parent;
    }

    /**
     * Return the adapter manager for this object adapter.
     */
    public POAManager the_POAManager() {
        return manager;
    }

    /**
     * Return the array of POAs which are children of this adapter
     */
    public POA[] the_children() {
        // Copied under the children lock so the returned array is a snapshot and later changes do
        // not affect it.
        POA a[] = null;
        synchronized (children) {
            a = new POA[children.size()];
            int p = 0;
            for (Iterator i = children.values().iterator(); i.hasNext();) {
                a[p++] = (POA) i.next();
            }
        }
        return a;
    }

    /**
     * Built on first call and cached. Example: transient with server id 7 and fullName [1,'A']
     * gives the bytes of "7" followed by 1 and 'A'.
     */
    public byte[] id() {
        if (id == null) {
            byte[] serverid = Integer.toString(orb.getServerId()).getBytes();
            id = getId(this.subcontract.isTransient(), serverid, fullName());
        }
        return id;
    }

    /*
     * Constructs the corba level id for POAs
     */

    public static byte[] getId(boolean isTransient, byte[] serverid, byte[] poaid) {
        // Transient ids are server id bytes followed by the POA name path, so two runs do not
        // collide; persistent ids are the name path alone and hence stable across restarts.
        // Example: serverid "12", poaid [1,'A'] gives ['1','2',1,'A'].
        byte[] tempid = new byte[] {};
        if (isTransient) {
            tempid = new byte[serverid.length + poaid.length];
            System.arraycopy(serverid, 0, tempid, 0, serverid.length);
            System.arraycopy(poaid, 0, tempid, serverid.length, poaid.length);
        } else {
            // The persistent case returns the poaid array itself rather than a copy.
            tempid = poaid;
        }
        return tempid;
    }

    public AdapterActivator the_activator() {
        return activator;
    }

    public void the_activator(AdapterActivator ap) {
        activator = ap;
    }

    /**
     * Return the servant manager for this adapter, if the policy allows one. Otherwise it throws an exception.
     */
    public ServantManager get_servant_manager() throws WrongPolicy {
        // Calling this on a POA whose policies do not allow a servant manager is WrongPolicy, even
        // when none is set.
        if (!useServantManager) {
            throw new WrongPolicy();
        }
        return servantManager;
    }

    /**
     * Set the servant manager for this adapter. It may be set only once.
     */
    public void set_servant_manager(ServantManager imgr) throws WrongPolicy {
        // The already-set check comes before the policy check, so a second call fails with
        // BAD_INV_ORDER whatever the policy.
        if (servantManager != null) {
            throw new BAD_INV_ORDER("The servant manager has already been set", 1330446342, CompletionStatus.COMPLETED_NO);
        }
        if (!useServantManager) {
            throw new WrongPolicy();
        }
        if (imgr == null)
            throw new OBJ_ADAPTER("No servant manager is available", 1330446340, CompletionStatus.COMPLETED_NO);
        // The type must match retention, because internalGetServant casts to ServantActivator when
        // retaining and to ServantLocator when not.
        if (retainServants) {
            if (!(imgr instanceof ServantActivator))
                throw new OBJ_ADAPTER("This servantManager is not a ServantActivator", 1330446340, CompletionStatus.COMPLETED_NO);
        } else {
            if (!(imgr instanceof ServantLocator))
                throw new OBJ_ADAPTER("This servantManager is not a ServantLocator", 1330446340, CompletionStatus.COMPLETED_NO);
        }
        servantManager = imgr;
    }

    /**
     * Return the default servant for this adapter, if installed. Otherwise NoServant is thrown.
     */

    public Servant get_servant() throws NoServant, WrongPolicy {
        // WrongPolicy takes precedence over NoServant when the policy does not allow a default
        // servant.
        if (!useDefaultServant) {
            throw new WrongPolicy();
        }
        if (defaultServant == null) {
            throw new NoServant();
        }
        return defaultServant;
    }

    /**
     * Install the default servant for this adapter. This overrides a previously installed default servant.
     */
    public void set_servant(Servant servant) throws WrongPolicy {
        if (!useDefaultServant) {
            throw new WrongPolicy();
        }
        defaultServant = servant;
        // setDelegate does not use the oid, so the label passed here has no effect on the delegate
        // installed.
        setDelegate(servant, "DefaultServant".getBytes());
    }

    /**
     * Activate the object with the system assigned Oid.
     */
    public synchronized byte[] activate_object(Servant servant) throws ServantAlreadyActive, WrongPolicy {

        // System-assigned ids come only from newId and are kept in the active map, so both
        // system-assigned ids and retention are required.
        if (!isSystemAssignedIds || !retainServants) {
            throw new WrongPolicy();
        }
        synchronized (destroyCV) {
            if (destroyed || beingDestroyed) {
                // Checked under destroyCV so no servant is added to a map that internalDestroy is
                // clearing.
                throw new OBJECT_NOT_EXIST("POA is destroyed");
            }
            if (isUniqueIds && activeObjectMap.contains(servant)) {
                throw new ServantAlreadyActive();
            }

            // Each call takes a fresh id, so with multiple ids the same servant activated twice
            // gets two different oids.
            byte[] sid = newId();
            activate(sid, servant);
            return sid;
        }
    }

    /**
     * Activate the object for the identity.
     */
    public synchronized void activate_object_with_id(byte[] id, Servant servant) throws ObjectAlreadyActive, ServantAlreadyActive, WrongPolicy {

        // Only retaining POAs keep an id map, so activation with a caller's id is meaningless
        // otherwise.
        if (!retainServants) {
            throw new WrongPolicy();
        }
        synchronized (requestTracker) {
            // Waits for any pending deactivation of this oid to finish, so the new servant is not
            // removed by a deactivation started earlier.
            requestTracker.waitForDeactivation(id);
            synchronized (destroyCV) {
                if (destroyed || beingDestroyed) {
                    throw new OBJECT_NOT_EXIST("POA is destroyed");
                }
                // Duplicate oids are refused even when the servant is the same one already active
                // under that oid.
                if (activeObjectMap.containsKey(id)) {
                    throw new ObjectAlreadyActive();
                }
                if (isUniqueIds && activeObjectMap.contains(servant)) {
                    throw new ServantAlreadyActive();
                }
                activate(id, servant);
            }
        }
    }

    /**
     * The delegate is installed before the servant is published in the map, so any servant found
     * there already has one.
     */
    private final void activate(final byte[] id, final Servant servant) {
        // add the servant id delegates
        setDelegate(servant, id);
        activeObjectMap.put(id, servant);
    }

    /**
     * Deactivate the object with its Oid.
     */
    public synchronized void deactivate_object(final byte[] id) throws ObjectNotActive, WrongPolicy {
        if (!retainServants) {
            throw new WrongPolicy();
        }
        // A retaining POA with servant-manager policy must have its activator set, since
        // deactivation ends in an etherealize call.
        if (useServantManager) {
            if (servantManager == null) {
                throw new OBJ_ADAPTER("No servant manager is available", 1229126558, CompletionStatus.COMPLETED_NO);
            }
        }
        // The tracker lock makes the in-deactivation check, the activity check and
        // beginDeactivation one step against other deactivators and activate_object_with_id.
        synchronized (requestTracker) {
            // A second deactivation of an oid already being deactivated returns quietly instead of
            // raising ObjectNotActive.
            if (requestTracker.inDeactivation(id)) {
                return;
            }
            synchronized (destroyCV) {
                if (destroyed || beingDestroyed) {
                    throw new OBJECT_NOT_EXIST("POA is destroyed");
                }

                if (!activeObjectMap.containsKey(id)) {
                    throw new ObjectNotActive();
                }
            }
            requestTracker.beginDeactivation(id);
            // Immediate removal only when no request is running on the oid and there is no
            // activator to call; all other cases move to a background thread so this method does
            // not block.
            if (!requestTracker.hasRequests(id) && !useServantManager) {
                try {
                    Servant servant;
                    boolean multiple;
                    synchronized (destroyCV) {
                        if (destroyed || beingDestroyed) {
                            // The finally block still ends the deactivation when this early return
                            // is taken.
                            return;
                        }
                        objRefs.remove(id);
                        servant = (Servant) activeObjectMap.remove(id);
                        multiple = activeObjectMap.hasMultipleIDs(servant);
                    }
                    if (servant != null && !multiple) {
                        Utility.purgeStubForTie(servant);
                    }
                } finally {
                    requestTracker.endDeactivation(id);
                }
            }
            // Otherwise wait for the outstanding requests on a separate thread.
            else {
                // Runs the thread creation inside doPrivileged so the thread is created under this
                // code's own permissions rather than the caller's.
                AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        Thread reqThread = new Thread() {
                            public void run() {
                                Servant servant;
                                boolean multiple_ids;
                                try {
                                    // Blocks until every request begun on this oid has ended; new
                                    // requests for the oid still find it active until the removal
                                    // below.
                                    requestTracker.waitForRequests(id);

                                    synchronized (destroyCV) {
                                        if (destroyed || beingDestroyed) {
                                            return;
                                        }
                                        objRefs.remove(id);
                                        servant = (Servant) activeObjectMap.remove(id);
                                        // An oid already removed elsewhere, for example by a full
                                        // etherealize during destroy, needs no further work.
                                        if (servant == null) {
                                            return;
                                        }
                                        multiple_ids = activeObjectMap.hasMultipleIDs(servant);
                                    }
                                    // cleanup is false here because this is a single deactivation,
                                    // not a POA destruction; multiple_ids tells the activator
                                    // whether the servant is still in use.
                                    if (useServantManager && servantManager != null) {
                                        etherealize_object(id, servant, false, multiple_ids);
                                    }

                                    // Purge the stub for the tie unless the servant still has other ids.
                                    if (!multiple_ids) {
                                        Utility.purgeStubForTie(servant);
                                    }
                                } finally {
                                    requestTracker.endDeactivation(id);
                                }
                            }
                        };
                        // Daemon, so a pending deactivation does not keep the JVM alive at
                        // shutdown.
                        reqThread.setDaemon(true);
                        reqThread.setPriority(Thread.MAX_PRIORITY);
                        reqThread.start();
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Exceptions from the activator are traced and swallowed, so etherealizeAll goes on to the
     * remaining oids and the tracker is still cleaned up by the callers.
     */
    private void etherealize_object(byte[] oid, Servant servant, boolean cleanup, boolean remaining) {
        synchronized (servantManagerCV) {
            try {
                ((ServantActivator) servantManager).etherealize(oid, this, servant, cleanup, remaining);
            } catch (Exception e) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this, "etherealize_object:1054", e.toString());
            }
        }
    }

    /**
     * Returns the cached reference for the oid or asks currentFactory for one with the given
     * interface and caches it. Repeated calls for one oid therefore return the same object,
     * whatever interface is passed later.
     */
    private org.omg.CORBA.Object createReference(String intf, byte[] oid) {
        ObjectImpl ref = (ObjectImpl) objRefs.get(oid);
        if (ref == null) {
            ref = (ObjectImpl) currentFactory.make_object(intf, oid);
            objRefs.put(oid, ref);
        }
        return ref;
    }

    private org.omg.CORBA.Object createReference(Servant servant, byte[] oid) {
        ObjectImpl ref = (ObjectImpl) objRefs.get(oid);
        if (ref == null) {
            // The servant's first listed interface becomes the repository id of the new reference.
            String intfs[] = servant._all_interfaces(this, oid);
            ref = (ObjectImpl) currentFactory.make_object(intfs[0], oid);
            objRefs.put(oid, ref);
        }
        return ref;
    }

    /*
     * Adds delegate to the servant. The delegate is tightly knit into the POA state.
     */
    private void setDelegate(Servant servant, byte[] oid) {
        // A new DelegateImpl bound to this POA and its ORB is installed each time; the oid
        // argument is not used.
        servant._set_delegate(new DelegateImpl(orb, this));
    }

    /**
     * Create a reference based on the repository id and object id.
     */
    public org.omg.CORBA.Object make_object(String rep_id, byte[] oid) {
        // Builds an unbound stub, then gives it a client subcontract whose IOR carries a system
        // key made from the user oid and this POA's fullName; reference_to_id later reads that POA
        // name back out.
        ObjectImpl objImpl = new _ObjectStub();

        Trc.begin(CLASS, "make_object:1095");

        // Update the created CORBA reference's object key to include
        // which POA it is exported against...

        ObjectKey objectKey = subcontract.constructSystemKey(new UserKeyImpl(oid), fullName());
        com.ibm.CORBA.iiop.ORB xorb = subcontract.getOrb();
        // Each IOR gets a clone of the template rather than the template itself, so
        // templateProfile must have been set by initializeTemplateProfile beforehand.
        IOR ior = new IOR(xorb, rep_id, (Profile) templateProfile.clone(), objectKey, null, this);

        ClientSubcontract subcontr = null;

        try {

            // A new client subcontract instance per reference; any failure to create or bind it
            // surfaces as OBJ_ADAPTER.
            subcontr = (ClientSubcontract) subcontract.getClientSubcontractClass().newInstance();

            // The ior is passed so the object key can later be retrieved.
            subcontr.setOrb(xorb, ior);
        }

        catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this.subcontract, "make_object:1116", e);
            throw new OBJ_ADAPTER("ORB_CONNECT_ERROR (4) " + e.getMessage(), 1229126542, CompletionStatus.COMPLETED_NO);
        }

        Trc.complete(CLASS, "make_object:1124");

        // The stub becomes usable only once the delegate is set; until then it has no ORB or key.
        objImpl._set_delegate(subcontr);

        return objImpl;
    }

    /**
     * Return the id for server.
     */
    public String server_id() {
        // Computed once from the ORB's numeric server id and cached.
        if (serverId == null) {
            serverId = String.valueOf(orb.getServerId());
        }
        return serverId;
    }

    public String orb_id() {
        if (orbId == null) {
            orbId = orb.getORBId();
        }
        return orbId;
    }

    /**
     * Return the names of this adapter and its ancestors, root first.
     */
    public String[] adapter_name() {

        // Built recursively from the parent and cached. Example: RootPOA with child "A" and
        // grandchild "B" gives {"RootPOA", "A", "B"}. Unlike fullName, this includes the root's
        // name.
        if (fullNameArray == null) {
            if (the_parent() != null) {
                String[] parentArray = ((POAImpl) the_parent()).adapter_name();
                int length = parentArray.length + 1;
                fullNameArray = new String[length];
                fullNameArray[length - 1] = the_name();
                System.arraycopy(parentArray, 0, fullNameArray, 0, parentArray.length);
            } else {
                fullNameArray = new String[1];
                fullNameArray[0] = the_name();
            }
        }
        return fullNameArray;
    }

    /**
     * Replaces the factory used for all later references this POA creates; references already
     * cached in objRefs are kept.
     */
    public void setCurrentFactory(ObjectReferenceFactory current) {
        currentFactory = current;
    }

    public org.omg.CORBA.Object create_reference(String intf) throws WrongPolicy {
        if (!isSystemAssignedIds) {
            throw new WrongPolicy();
        }

        // Each call uses a new system id; the oid is not activated, it only gets a reference.
        return create_reference_with_id(newId(), intf);
    }

    /**
     * The oid is not checked against the active map, so a reference can exist before any servant
     * is activated for it.
     */
    public org.omg.CORBA.Object create_reference_with_id(byte[] oid, String intf) {
        synchronized (destroyCV) {
            if (destroyed || beingDestroyed) {
                throw new OBJECT_NOT_EXIST("POA is destroyed");
            }
        }
        return createReference(intf, oid);
    }

    /**
     * Resolves in order: the servant of the current invocation when it is the default servant,
     * then the active map under unique ids, then implicit activation.
     */
    public synchronized byte[] servant_to_id(Servant servant) throws ServantNotActive, WrongPolicy {
        boolean isKnown = false;
        try {
            if (servant == poaCurrent.get_servant()) {
                isKnown = true;
                // Inside a request served by the default servant, the id comes from the current
                // invocation because the map cannot hold one servant for every oid.
                if (useDefaultServant && servant == defaultServant) {
                    return poaCurrent.get_object_id();
                }
            }
        } catch (NoContext ex) {
            // ignore
        }

        // Example: RETAIN with MULTIPLE_ID and NO_IMPLICIT_ACTIVATION, and no default servant, is
        // WrongPolicy unless the servant is the one now serving the thread.
        if (!isKnown && !useDefaultServant && (!retainServants || (!isUniqueIds && !isImplicitActivated))) {
            throw new WrongPolicy();
        }
        synchronized (destroyCV) {
            if (destroyed || beingDestroyed) {
                throw new OBJECT_NOT_EXIST("POA is destroyed");
            }
            if (retainServants) {
                if (isUniqueIds && (activeObjectMap.contains(servant))) {
                    return activeObjectMap.getKey(servant);
                }
                // Implicit activation makes a new id when multiple ids are allowed or the servant
                // is not yet active. activate_object is synchronized on this POA, which this
                // thread already holds.
                if (isImplicitActivated && (isMultipleIds || !activeObjectMap.contains(servant))) {
                    try {
                        return activate_object(servant);
                    } catch (ServantAlreadyActive ex) {
                        ORBRas.orbTrcLogger.exception(4104L, this, "servant_to_id:1234", ex);
                    }
                }
            }
        }
        throw new ServantNotActive();
    }

    /**
     * Prefers the reference of the current invocation when the servant is the one now serving this
     * thread, so no new id or activation happens.
     */
    public synchronized org.omg.CORBA.Object servant_to_reference(Servant servant) throws ServantNotActive, WrongPolicy {
        boolean isKnown = false;
        try {
            isKnown = servant == poaCurrent.get_servant();
        } catch (NoContext ex) {
            // ignore
        }
        if (isKnown) {
            try {
                return poaCurrent.get_reference();
            } catch (NoContext ex) {
                // ignore
            }
        }

        // Outside the current-invocation case, the servant must be retained and either unique or
        // implicitly activatable to have a reference.
        if (!retainServants || (!isUniqueIds && !isImplicitActivated)) {
            throw new WrongPolicy();
        }

        synchronized (destroyCV) {
            if (destroyed || beingDestroyed) {
                throw new OBJECT_NOT_EXIST("POA is destroyed");
            }
            if (isUniqueIds && activeObjectMap.contains(servant)) {
                byte[] id = activeObjectMap.getKey(servant);
                // createReference reuses a cached reference for that id when one exists.
                return createReference(servant, id);
            }
            if (isImplicitActivated && (isMultipleIds || !activeObjectMap.contains(servant))) {
                try {
                    // Activation and reference creation happen together under destroyCV, so
                    // destruction cannot start in between.
                    return createReference(servant, activate_object(servant));
                } catch (ServantAlreadyActive ex) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "servant_to_reference:1273", ex);
                }
            }
        }
        throw new ServantNotActive();
    }

    public Servant reference_to_servant(org.omg.CORBA.Object obj) throws ObjectNotActive, WrongAdapter, WrongPolicy {
        Servant servant;
        if (!retainServants && !useDefaultServant) {
            throw new WrongPolicy();
        }
        // Runs before the destroy check, so a reference from another adapter is WrongAdapter even
        // on a destroyed POA.
        byte[] oid = reference_to_id(obj);
        synchronized (destroyCV) {
            if (destroyed || beingDestroyed) {
                throw new OBJECT_NOT_EXIST("POA is destroyed");
            }
            if (retainServants) {
                servant = (Servant) activeObjectMap.get(oid);
                if (servant != null) {
                    return servant;
                }
            }
        }
        // The default servant answers for any oid this POA owns that has no active entry.
        if (useDefaultServant) {
            if (defaultServant != null) {
                return defaultServant;
            }
        }
        throw new ObjectNotActive();
    }

    /**
     * Requires a reference whose delegate is a POAClientDelegate, and accepts it only when the POA
     * name in its key equals this POA's fullName; the oid is the user key bytes.
     */
    public byte[] reference_to_id(org.omg.CORBA.Object obj) throws WrongAdapter, WrongPolicy {
        ObjectImpl obj_impl = (ObjectImpl) obj;
        org.omg.CORBA.portable.Delegate del = obj_impl._get_delegate();
        POAClientDelegate di = (POAClientDelegate) del;
        ObjectKey cok = di.getObjectKeyObject();

        // Compared by content, so an equal name path built elsewhere, such as in a reference from
        // an earlier run, is accepted.
        if (Arrays.equals(cok.getPOAName(), fullName())) {
            return cok.getUserKeyObject().getBytes();
        }
        throw new WrongAdapter();
    }

    /**
     * Same lookup order as reference_to_servant but starting from a raw oid, so no adapter check
     * is made.
     */
    public Servant id_to_servant(byte[] oid) throws ObjectNotActive, WrongPolicy {
        Servant servant;
        if (!retainServants && !useDefaultServant) {
            throw new WrongPolicy();
        }
        synchronized (destroyCV) {
            if (destroyed || beingDestroyed) {
                throw new OBJECT_NOT_EXIST("POA is destroyed");
            }
            if (retainServants) {
                servant = (Servant) activeObjectMap.get(oid);
                if (servant != null) {
                    return servant;
                }
            }
        }
        if (useDefaultServant) {
            if (defaultServant != null) {
                return defaultServant;
            }
        }
        throw new ObjectNotActive();
    }

    /**
     * Unlike id_to_servant, the default servant is not considered: only an oid active in the map
     * yields a reference.
     */
    public org.omg.CORBA.Object id_to_reference(byte[] oid) throws ObjectNotActive, WrongPolicy {
        Servant servant;
        if (!retainServants) {
            throw new WrongPolicy();
        }
        synchronized (destroyCV) {
            if (destroyed || beingDestroyed) {
                throw new OBJECT_NOT_EXIST("POA is destroyed");
            }
            servant = (Servant) activeObjectMap.get(oid);
        }
        if (servant == null) {
            throw new ObjectNotActive();
        }
        return createReference(servant, oid);
    }

    /**
     * Takes the counter value under sysIdLock and encodes it into four bytes with
     * Utility.intToBytes. The first call encodes 0 and each later call the next integer.
     */
    private byte[] newId() {
        byte[] b = new byte[4];
        int id;
        synchronized (sysIdLock) {
            id = sysIdCounter.intValue();
            Utility.intToBytes(id, b, 0);
            sysIdCounter = new Integer(++id);
        }
        return b;
    }

    // Encoded name path: each name is prefixed by its length (one byte, or 0 followed by two bytes).
    public byte[] fullName() {
        // Encodes the names from the child of the root down to this POA, with the root
        // contributing nothing. Example: child "A" under root gives [1,'A']; its child "BC" gives
        // [1,'A',2,'B','C'].
        if (fullName == null) {
            byte[] temp = new byte[] {};
            POAImpl parent = (POAImpl) the_parent();
            if (parent != null) {
                byte[] parentFullName = parent.fullName();
                byte[] nm = the_name().getBytes();
                int offset = parentFullName.length;
                // Names of 255 bytes or more, and empty names, use the long form 0, high byte, low
                // byte. A one-byte length of 0 would otherwise be read as the long-form marker.
                // Example: 300 bytes gives 0, 1, 44.
                if (nm.length == 0 || nm.length >= 255) {
                    temp = new byte[offset + 3 + nm.length];
                    temp[offset++] = 0;
                    temp[offset++] = (byte) (nm.length >> 8);
                } else {
                    temp = new byte[offset + 1 + nm.length];
                }
                temp[offset++] = (byte) nm.length;
                System.arraycopy(nm, 0, temp, offset, nm.length);
                // The parent's path is copied in last, into the leading bytes that the steps above
                // left untouched.
                System.arraycopy(parentFullName, 0, temp, 0, parentFullName.length);
            }
            fullName = temp;
        }
        return fullName;
    }

    /**
     * Repository id reported by _ids.
     */
    private static final String _type_ids[] = { "IDL:omg.org/PortableServer/POA:1.0" };

    private static final long serialVersionUID = 0;

    /**
     * Returns a copy so callers cannot change the shared static array.
     */
    public String[] _ids() {
        return _type_ids.clone();
    }

    public String[] _truncatable_ids() {
        return _ids();
    }

    /**
     * Every attempt to serialize a POAImpl fails with NotSerializableException, which is also
     * reported through Trc.ffdc.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        NotSerializableException ex = new NotSerializableException(getClass().getName());
        Trc.ffdc(ex, CLASS, "writeObject:1421");
        throw ex;
    }

    // Resolve a POA from its encoded full name, activating missing adapters.
    public static POA getPOA(com.ibm.rmi.corba.ORB orb, byte[] name) {
        // Walks an encoded name produced by fullName, starting from RootPOA and descending one
        // segment at a time. Each missing child may be created by its parent's adapter activator.
        POAImpl poa = null;
        try {
            poa = (POAImpl) orb.resolve_initial_references("RootPOA");
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, CLASS, "getPOA:1446", ex);
            throw new OBJ_ADAPTER(ex.toString(), 1229126567, CompletionStatus.COMPLETED_NO);
        }
        int cnt = 0;
        while (cnt < name.length) {
            // Decodes the length prefix written by fullName. Example: bytes 0, 1, 44 give length
            // 300; a plain byte such as 2 gives 2.
            int len = name[cnt++] & 0xff;
            if (len == 0) {
                len = name[cnt++] << 8 & 0xff00 | name[cnt++] << 0 & 0xff;
            }
            String pn = new String(name, cnt, len);
            cnt += len;
            try {
                // thisCall is true, so each parent's manager is entered and exited before its
                // activator is consulted.
                poa = (POAImpl) poa.find_POA(pn, true, true);
            } catch (AdapterNonExistent ex) {
                ORBRas.orbTrcLogger.exception(4104L, CLASS, "getPOA:1473", ex);
                throw new OBJ_ADAPTER(pn + ":" + ex.getMessage(), 1229126567, CompletionStatus.COMPLETED_NO);
            } catch (SystemException ex) {
                ORBRas.orbTrcLogger.exception(4104L, CLASS, "getPOA:1482", ex);
                throw ex;
            } catch (Exception ex) {
                ORBRas.orbTrcLogger.exception(4104L, CLASS, "getPOA:1489", ex);
                throw new OBJ_ADAPTER(pn + ":" + ex.getMessage(), 1229126556, CompletionStatus.COMPLETED_NO);
            }
            // Kept as an extra check on each step's result, reported as OBJ_ADAPTER with the
            // segment name.
            if (poa == null) {
                throw new OBJ_ADAPTER(pn + ":POA not found", 1229126556, CompletionStatus.COMPLETED_NO);
            }
        }
        return poa;
    }

}
