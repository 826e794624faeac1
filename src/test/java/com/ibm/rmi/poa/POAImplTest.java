/*
 * Drives the portable object adapter of the IBM ORB through the standard PortableServer API:
 * building and destroying a POA tree with an adapter activator, policy checks, activation and id,
 * servant and reference conversions, the three request-processing styles, POA manager states,
 * concurrent calls against destroy, and the POA's own naming and policy accessors. Before each
 * test setUp gets the ORB with id "test" and activates its RootPOA manager. Requests go through
 * call, which gives a reference's delegate to a HelloStub and invokes through _servant_preinvoke,
 * so each call is dispatched co-located. HelloServant answers with the POA name and object id read
 * from POACurrent, which lets each test see which adapter and id served a call.
 */
package com.ibm.rmi.poa;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ServantObject;
import org.omg.PortableServer.AdapterActivator;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LIFESPAN_POLICY_ID;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.LifespanPolicyValueHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * The portable object adapter, from ORB.init and the RootPOA as an application reaches it.
 */
public class POAImplTest {

    /**
     * The only repository id in use: servants report it and the stub claims it, so _is_a and
     * co-located dispatch match.
     */
    static final String HELLO_ID = "IDL:test/Hello:1.0";

    ORB orb;

    /**
     * The ORB's RootPOA, whose manager setUp activates; POAs created with this manager share its
     * state.
     */
    POA root;

    /** The operations of the Hello interface. */
    public interface Hello {
        String hello();
    }

    /** Answers with the POA and object id that POACurrent gives during the call. */
    static class HelloServant extends Servant implements Hello {
        public String[] _all_interfaces(POA poa, byte[] oid) {
            return new String[] { HELLO_ID };
        }

        public String hello() {
            try {
                Current current = (Current) _orb().resolve_initial_references("POACurrent");
                // POACurrent has a context only while a request is dispatched, so this works only
                // inside a call; the answer is the POA name, a slash and the id, such as "B/x" for
                // id "x" in POA B.
                return current.get_POA().the_name() + "/" + new String(current.get_object_id());
            } catch (Exception e) {
                // Any failure surfaces to the caller of the stub as an IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The stub of Hello: a co-located call. */
    static class HelloStub extends ObjectImpl implements Hello {
        public String[] _ids() {
            return new String[] { HELLO_ID };
        }

        public String hello() {
            // Asks the delegate for the local servant; the postinvoke in finally pairs with each
            // preinvoke even when hello throws, which lets the POA count the call out.
            ServantObject so = _servant_preinvoke("hello", Hello.class);
            try {
                return ((Hello) so.servant).hello();
            } finally {
                _servant_postinvoke(so);
            }
        }
    }

    /**
     * Uses a new stub for each call sharing the reference's delegate, so it works only for
     * references whose target can be dispatched in this process.
     */
    static String call(org.omg.CORBA.Object ref) {
        HelloStub stub = new HelloStub();
        stub._set_delegate(((ObjectImpl) ref)._get_delegate());
        return stub.hello();
    }

    /** Counts incarnations and etherealizations. */
    static class Activator extends LocalObject implements ServantActivator {
        /**
         * incarnated counts incarnate calls; etherealized is written under the monitor and waited
         * on by awaitEtherealize.
         */
        int incarnated, etherealized;

        public Servant incarnate(byte[] oid, POA adapter) throws ForwardRequest {
            incarnated++;
            return new HelloServant();
        }

        public synchronized void etherealize(byte[] oid, POA adapter, Servant serv, boolean cleanup, boolean remaining) {
            etherealized++;
            // Wakes awaitEtherealize, because the POA may etherealize on a thread other than the
            // test's.
            notifyAll();
        }

        /** Waits up to five seconds for a first etherealization, which may come on another thread. */
        synchronized void awaitEtherealize() throws InterruptedException {
            // Re-checks every 100 ms until a count is seen or five seconds have passed; on timeout
            // it returns quietly and the caller's assertion reports the failure.
            for (long end = System.currentTimeMillis() + 5000; etherealized == 0 && System.currentTimeMillis() < end;)
                wait(100);
        }
    }

    /** Creates the child that find_POA asks for, with a default servant. */
    static class Creator extends LocalObject implements AdapterActivator {
        /**
         * Gives the child the parent's manager, a default servant and NON_RETAIN, so every id in
         * the child is served by one HelloServant; any failure returns false so the POA reports
         * the adapter as unavailable.
         */
        public boolean unknown_adapter(POA parent, String name) {
            try {
                POA child = parent.create_POA(name, parent.the_POAManager(), new Policy[] {
                        parent.create_request_processing_policy(RequestProcessingPolicyValue.USE_DEFAULT_SERVANT),
                        parent.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN) });
                child.set_servant(new HelloServant());
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Each distinct ORBid gives a separate ORB, which poaTree uses to get a POA manager from
     * another ORB.
     */
    static ORB init(String id) {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.rmi.iiop.ORB");
        props.put("org.omg.CORBA.ORBid", id);
        return ORB.init(new String[0], props);
    }

    @Before
    public void setUp() throws Exception {
        orb = init("test");
        root = (POA) orb.resolve_initial_references("RootPOA");
        root.the_POAManager().activate();
    }

    /**
     * USER_ID is always included, so POAs built with these policies need caller-chosen ids through
     * activate_object_with_id or create_reference_with_id.
     */
    Policy[] policies(RequestProcessingPolicyValue processing, ServantRetentionPolicyValue retention) {
        return new Policy[] { root.create_request_processing_policy(processing), root.create_servant_retention_policy(retention),
                root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID) };
    }

    @Test(timeout = 20000)
    public void poaTree() throws Exception {
        POA a = root.create_POA("A", root.the_POAManager(), new Policy[0]);
        try {
            // A second child named A under the same parent is refused with AdapterAlreadyExists,
            // whatever manager is passed.
            root.create_POA("A", null, new Policy[0]);
            fail();
        } catch (AdapterAlreadyExists e) {
        }
        a.the_activator(new Creator());
        // With activation allowed, find_POA runs Creator for the missing B; the later lookup
        // without activation returns that same POA.
        POA b = a.find_POA("B", true);
        assertSame(b, a.find_POA("B", false));
        assertSame(a, b.the_parent());
        // adapter_name gives the full path from the root, here RootPOA, A, B.
        assertEquals(Arrays.asList("RootPOA", "A", "B"), Arrays.asList(((POAImpl) b).adapter_name()));
        assertEquals(1, a.the_children().length);
        org.omg.CORBA.Object ref = b.create_reference_with_id("x".getBytes(), HELLO_ID);
        // destroy(false, true) skips etherealization and waits for running calls, then removes B
        // from A's children; the reference made before stays usable.
        b.destroy(false, true);
        assertEquals(0, a.the_children().length);
        // The call finds B again through the adapter activator.
        assertEquals("B/x", call(ref));
        // Destroying A removes it from the root, leaving the root with no children.
        a.destroy(false, true);
        assertEquals(0, root.the_children().length);
        // A destroyed parent refuses each request to activate a child; the second does not wait.
        for (int i = 0; i < 2; i++) {
            try {
                a.find_POA("B", true);
                fail();
            } catch (TRANSIENT e) {
            }
        }
        // A POA manager from another ORB's root is rejected with BAD_PARAM.
        POA otherRoot = (POA) init("other").resolve_initial_references("RootPOA");
        try {
            root.create_POA("C", otherRoot.the_POAManager(), new Policy[0]);
            fail();
        } catch (BAD_PARAM e) {
        }
    }

    @Test
    public void invalidPolicies() throws Exception {
        try {
            // Implicit activation needs system-assigned ids, so it conflicts with USER_ID; index 1
            // points at the implicit activation policy.
            root.create_POA("X", null, new Policy[] { root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
                    root.create_implicit_activation_policy(ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION) });
            fail();
        } catch (InvalidPolicy e) {
            assertEquals(1, e.index);
        }
        try {
            // NON_RETAIN conflicts with the default request processing, which uses only the active
            // object map; index 0 points at the retention policy.
            root.create_POA("X", null, new Policy[] { root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN) });
            fail();
        } catch (InvalidPolicy e) {
            assertEquals(0, e.index);
        }
    }

    @Test
    public void activationAndConversions() throws Exception {
        HelloServant servant = new HelloServant();
        // The root has system ids and unique ids, so a second activation of the same servant
        // throws ServantAlreadyActive.
        byte[] id = root.activate_object(servant);
        try {
            root.activate_object(servant);
            fail();
        } catch (ServantAlreadyActive e) {
        }
        assertArrayEquals(id, root.servant_to_id(servant));
        org.omg.CORBA.Object ref = root.servant_to_reference(servant);
        assertTrue(ref._is_a(HELLO_ID));
        assertArrayEquals(id, root.reference_to_id(ref));
        assertSame(servant, root.reference_to_servant(ref));
        assertSame(servant, root.id_to_servant(id));
        assertTrue(root.id_to_reference(id)._is_equivalent(ref));
        // On a servant already active in the root, _this_object returns a reference equivalent to
        // the one made from it.
        assertTrue(servant._this_object(orb)._is_equivalent(ref));
        HelloServant implicit = new HelloServant();
        // An inactive servant is activated implicitly in the root by _this_object.
        org.omg.CORBA.Object implicitRef = implicit._this_object(orb);
        assertSame(implicit, root.reference_to_servant(implicitRef));
        final POA child = root.create_POA("Implicit", root.the_POAManager(), new Policy[] {
                root.create_implicit_activation_policy(ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION) });
        // Overriding _default_POA makes _this_object activate the servant implicitly in the child
        // rather than the root.
        HelloServant own = new HelloServant() {
            public POA _default_POA() {
                return child;
            }
        };
        assertSame(own, child.reference_to_servant(own._this_object(orb)));
        // After deactivation the id no longer maps to a servant and id_to_servant throws
        // ObjectNotActive.
        root.deactivate_object(id);
        try {
            root.id_to_servant(id);
            fail();
        } catch (ObjectNotActive e) {
        }

        // activate_object needs system ids, so a USER_ID POA refuses it with WrongPolicy.
        POA user = root.create_POA("User", root.the_POAManager(), new Policy[] { root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID) });
        try {
            user.activate_object(servant);
            fail();
        } catch (WrongPolicy e) {
        }
        user.activate_object_with_id("u".getBytes(), servant);
        try {
            // Id "u" is already active, so another servant for it throws ObjectAlreadyActive.
            user.activate_object_with_id("u".getBytes(), new HelloServant());
            fail();
        } catch (ObjectAlreadyActive e) {
        }
        assertEquals("User/u", call(user.create_reference_with_id("u".getBytes(), HELLO_ID)));
        try {
            // get_servant needs USE_DEFAULT_SERVANT and create_reference needs system ids, so both
            // fail with WrongPolicy on this POA.
            user.get_servant();
            fail();
        } catch (WrongPolicy e) {
        }
        try {
            user.create_reference(HELLO_ID);
            fail();
        } catch (WrongPolicy e) {
        }
        try {
            // A reference made by another POA is refused by the root with WrongAdapter.
            root.reference_to_id(user.create_reference_with_id("u".getBytes(), HELLO_ID));
            fail();
        } catch (org.omg.PortableServer.POAPackage.WrongAdapter e) {
        }
    }

    @Test
    public void dispatch() throws Exception {
        // Outside any dispatched call POACurrent has no context, so get_POA throws NoContext.
        Current current = (Current) orb.resolve_initial_references("POACurrent");
        try {
            current.get_POA();
            fail();
        } catch (NoContext e) {
        }
        root.activate_object_with_id("m".getBytes(), new HelloServant());
        assertEquals("RootPOA/m", call(root.create_reference_with_id("m".getBytes(), HELLO_ID)));

        // With a servant manager and RETAIN the first call incarnates a servant and the second
        // finds it in the active object map, so incarnated stays at 1.
        POA activated = root.create_POA("Activated", root.the_POAManager(), policies(RequestProcessingPolicyValue.USE_SERVANT_MANAGER,
                ServantRetentionPolicyValue.RETAIN));
        Activator activator = new Activator();
        activated.set_servant_manager(activator);
        org.omg.CORBA.Object ref = activated.create_reference_with_id("a".getBytes(), HELLO_ID);
        assertEquals("Activated/a", call(ref));
        assertEquals("Activated/a", call(ref));
        assertEquals(1, activator.incarnated);
        // Deactivation leads to etherealization that may run on another thread, hence the wait
        // before counting.
        activated.deactivate_object("a".getBytes());
        activator.awaitEtherealize();
        assertEquals(1, activator.etherealized);
        // Incarnates a servant for "b"; destroying with etherealization then etherealizes it,
        // giving the count of 2.
        call(activated.create_reference_with_id("b".getBytes(), HELLO_ID));
        activated.destroy(true, true);
        assertEquals(2, activator.etherealized);

        // A one-slot array lets the locator write its log where the test can read it.
        final String[] log = new String[1];
        POA located = root.create_POA("Located", root.the_POAManager(), policies(RequestProcessingPolicyValue.USE_SERVANT_MANAGER,
                ServantRetentionPolicyValue.NON_RETAIN));
        // With NON_RETAIN the manager is a ServantLocator called before and after each request;
        // the cookie set in preinvoke reaches postinvoke, giving the log "pre hello post hello
        // cookie".
        located.set_servant_manager(new LocatorObject(log));
        assertEquals("Located/l", call(located.create_reference_with_id("l".getBytes(), HELLO_ID)));
        assertEquals("pre hello post hello cookie", log[0]);

        POA defaulted = root.create_POA("Default", root.the_POAManager(), policies(RequestProcessingPolicyValue.USE_DEFAULT_SERVANT,
                ServantRetentionPolicyValue.NON_RETAIN));
        HelloServant defaultServant = new HelloServant();
        // The default servant serves any id, here "d".
        defaulted.set_servant(defaultServant);
        assertSame(defaultServant, defaulted.get_servant());
        assertEquals("Default/d", call(defaulted.create_reference_with_id("d".getBytes(), HELLO_ID)));

        // Default shares the root's manager, so discarding affects every POA on it and the next
        // call fails with TRANSIENT.
        defaulted.the_POAManager().discard_requests(false);
        try {
            call(defaulted.create_reference_with_id("d".getBytes(), HELLO_ID));
            fail();
        } catch (TRANSIENT e) {
        }
        // deactivate(false, true) skips etherealization and waits for running calls; INACTIVE is
        // final, so activate then throws AdapterInactive.
        defaulted.the_POAManager().deactivate(false, true);
        assertEquals(State._INACTIVE, defaulted.the_POAManager().get_state().value());
        try {
            defaulted.the_POAManager().activate();
            fail();
        } catch (AdapterInactive e) {
        }
    }

    @Test(timeout = 60000)
    public void concurrentCallsAreCountedOut() throws Exception {
        // Shared gets only processing and retention policies from Creator, so ids stay
        // system-assigned and create_reference is allowed.
        root.the_activator(new Creator());
        final POA shared = root.find_POA("Shared", true);
        final org.omg.CORBA.Object ref = shared.create_reference(HELLO_ID);
        // Four threads making 100000 calls each give 400000 calls; if any call were not counted
        // out, the waiting destroy would hang until the timeout.
        Thread[] callers = new Thread[4];
        for (int i = 0; i < callers.length; i++) {
            callers[i] = new Thread() {
                public void run() {
                    for (int n = 0; n < 100000; n++)
                        call(ref);
                }
            };
            callers[i].start();
        }
        for (int i = 0; i < callers.length; i++)
            callers[i].join();
        // destroy returns only when every admitted call has been counted out.
        shared.destroy(false, true);
    }

    @Test
    public void holdingAndWaitingForCompletion() throws Exception {
        // A servant asking its own manager to hold and wait for completion from inside a request
        // is refused with BAD_INV_ORDER, so it answers "refused".
        root.activate_object_with_id("h".getBytes(), new HelloServant() {
            public String hello() {
                try {
                    _poa().the_POAManager().hold_requests(true);
                    return "held";
                } catch (BAD_INV_ORDER e) {
                    return "refused";
                } catch (AdapterInactive e) {
                    return "inactive";
                }
            }
        });
        final org.omg.CORBA.Object ref = root.create_reference_with_id("h".getBytes(), HELLO_ID);
        assertEquals("refused", call(ref));
        // While the manager holds, the caller blocks, so the thread is still alive after 300 ms;
        // activate releases it, and inside the call the servant is refused again.
        root.the_POAManager().hold_requests(true);
        final String[] result = new String[1];
        Thread caller = new Thread() {
            public void run() {
                result[0] = call(ref);
            }
        };
        caller.start();
        caller.join(300);
        assertTrue(caller.isAlive());
        root.the_POAManager().activate();
        caller.join(5000);
        assertEquals("refused", result[0]);
    }

    @Test
    public void refusedCallLeavesTheCallAroundIt() throws Exception {
        // A null manager gives the POA its own manager, so discarding there leaves the root's
        // manager active for Located.
        POA discarding = root.create_POA("Discarding", null, new Policy[0]);
        discarding.the_POAManager().discard_requests(false);
        final org.omg.CORBA.Object refused = discarding.create_reference_with_id("r".getBytes(), HELLO_ID);
        final String[] log = new String[1];
        POA located = root.create_POA("Located", root.the_POAManager(), policies(RequestProcessingPolicyValue.USE_SERVANT_MANAGER,
                ServantRetentionPolicyValue.NON_RETAIN));
        // The located servant calls the refused reference from inside its own call and, on
        // TRANSIENT, answers through super.hello; expecting "Located/l" and a paired pre/post log
        // shows the refused nested call leaves POACurrent and the locator's bookkeeping for the
        // outer call intact.
        located.set_servant_manager(new LocatorObject(log) {
            public Servant preinvoke(byte[] oid, POA adapter, String operation, CookieHolder cookie) {
                super.preinvoke(oid, adapter, operation, cookie);
                return new HelloServant() {
                    public String hello() {
                        try {
                            call(refused);
                        } catch (TRANSIENT e) {
                            return super.hello();
                        }
                        return "not refused";
                    }
                };
            }
        });
        assertEquals("Located/l", call(located.create_reference_with_id("l".getBytes(), HELLO_ID)));
        assertEquals("pre hello post hello cookie", log[0]);
        // Destroys the discarding POA with etherealization and waits for running calls.
        discarding.destroy(true, true);

        // A null manager again gives this POA its own manager, which starts holding and is
        // activated on the next line.
        POA activated = root.create_POA("Activated", null, policies(RequestProcessingPolicyValue.USE_SERVANT_MANAGER,
                ServantRetentionPolicyValue.RETAIN));
        activated.the_POAManager().activate();
        // The servant discards its own POA's requests, calls itself and gets TRANSIENT,
        // deactivates itself and sleeps 300 ms; "etherealized 0" shows etherealization waits until
        // this running call ends, after which the count reaches 1.
        final Activator activator = new Activator() {
            public Servant incarnate(byte[] oid, POA adapter) {
                return new HelloServant() {
                    public String hello() {
                        try {
                            _poa().the_POAManager().discard_requests(false);
                            try {
                                call(_this_object());
                            } catch (TRANSIENT e) {
                            }
                            _poa().deactivate_object(_object_id());
                            Thread.sleep(300);
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                        return "etherealized " + etherealized;
                    }
                };
            }
        };
        activated.set_servant_manager(activator);
        assertEquals("etherealized 0", call(activated.create_reference_with_id("w2".getBytes(), HELLO_ID)));
        activator.awaitEtherealize();
        assertEquals(1, activator.etherealized);
    }

    /** A servant locator that logs its calls and hands the cookie on. */
    static class LocatorObject extends LocalObject implements ServantLocator {
        final String[] log;

        LocatorObject(String[] log) {
            this.log = log;
        }

        /**
         * Logs the operation, sets the cookie postinvoke will receive and returns a new servant
         * for each request.
         */
        public Servant preinvoke(byte[] oid, POA adapter, String operation, CookieHolder cookie) {
            log[0] = "pre " + operation;
            cookie.value = "cookie";
            return new HelloServant();
        }

        public void postinvoke(byte[] oid, POA adapter, String operation, Object cookie, Servant servant) {
            log[0] += " post " + operation + " " + cookie;
        }
    }

    @Test
    public void templateAndPolicySource() throws Exception {
        // Each create_POA with a null manager gets its own manager; the nested name path is
        // RootPOA, N, M.
        POAImpl nested = (POAImpl) root.create_POA("N", null, new Policy[0]).create_POA("M", null, new Policy[0]);
        assertEquals(Arrays.asList("RootPOA", "N", "M"), Arrays.asList(nested.adapter_name()));
        // orb_id reports the ORBid given to init.
        assertEquals("test", nested.orb_id());
        assertEquals(String.valueOf(((com.ibm.CORBA.iiop.ORB) orb).getServerId()), nested.server_id());
        // A transient POA's id is the server id followed by each name below the root, each
        // preceded by the character \1, so N then M give server id + "\1N\1M".
        assertEquals(nested.server_id() + "\1N\1M", new String(nested.id()));
        // make_object builds a reference from a repository id and object id, and reference_to_id
        // recovers that id.
        org.omg.CORBA.Object obj = nested.make_object("IDL:X:1.0", "o".getBytes());
        assertArrayEquals("o".getBytes(), nested.reference_to_id(obj));
        // A POA created without a lifespan policy reports TRANSIENT.
        assertEquals(LifespanPolicyValue._TRANSIENT, ((org.omg.PortableServer.LifespanPolicy) nested.getPolicy(LIFESPAN_POLICY_ID.value)).value().value());
        Any any = orb.create_any();
        LifespanPolicyValueHelper.insert(any, LifespanPolicyValue.PERSISTENT);
        // A PERSISTENT lifespan policy built from an Any; getPolicy returns this very instance,
        // and a persistent POA's id equals its full name.
        Policy persistent = orb.create_policy(LIFESPAN_POLICY_ID.value, any);
        POAImpl p = (POAImpl) root.create_POA("P", null, new Policy[] { persistent });
        assertTrue(p.getPolicy(LIFESPAN_POLICY_ID.value) == persistent);
        assertArrayEquals(p.fullName(), p.id());
        try {
            // An unknown policy type makes create_policy throw PolicyError.
            orb.create_policy(12345, any);
            fail();
        } catch (org.omg.CORBA.PolicyError e) {
        }
    }

    @Test
    public void referenceReadBackFromStream() throws Exception {
        org.omg.CORBA.Object ref = root.create_reference_with_id("s".getBytes(), HELLO_ID);
        OutputStream out = orb.create_output_stream();
        out.write_Object(ref);
        org.omg.CORBA.Object back = out.create_input_stream().read_Object();
        // A reference written and read back in the same ORB is local and still maps to its object
        // id.
        assertTrue(((ObjectImpl) back)._is_local());
        assertArrayEquals("s".getBytes(), root.reference_to_id(back));
    }
}
