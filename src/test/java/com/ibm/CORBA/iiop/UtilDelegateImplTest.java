/*
 * Exercises the RMI-IIOP utility delegate through the static javax.rmi.CORBA.Util facade:
 * exception mapping and wrapping, any and remote or abstract marshalling, export and unexport
 * through a tie, codebase lookup and class loading, locality checks, object copying and value
 * handler creation. One ORB is built in setUp, with its RootPOA manager activated, and all tests
 * share it. Tests that export an EchoImpl register a fresh EchoTie for it and unexport it in a
 * finally block, so exportAndUnexport can expect no KeepAlive thread when it starts. Helpers build
 * ORBs with one extra property, compile throwaway classes into a temporary folder and find the
 * KeepAlive thread.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;
import java.util.Arrays;
import java.util.Properties;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.tools.ToolProvider;
import javax.transaction.TransactionRequiredException;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * The RMI-IIOP utility delegate, reached through javax.rmi.CORBA.Util as applications reach it.
 */
public class UtilDelegateImplTest {

    /**
     * Gives each test its own directory, which compile uses for generated sources and class files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created once in setUp and used by every test.
     */
    static ORB orb;

    /**
     * Builds an ORB of the IBM implementation class with one extra property; the tests pass an
     * ORBid to get a separate ORB or com.ibm.CORBA.NoLocalCopies to change copy behaviour. The
     * empty argument array leaves the properties as the only configuration.
     */
    static ORB init(String property, String value) {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.rmi.iiop.ORB");
        props.put(property, value);
        return ORB.init(new String[0], props);
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // A POA manager starts in the holding state, so activating the root's manager lets
        // exported ties and root references serve local calls.
        orb = init("org.omg.CORBA.ORBid", "util");
        ((POA) orb.resolve_initial_references("RootPOA")).the_POAManager().activate();
    }

    /** A value of the test's own. */
    public static class Value implements Serializable {
        /**
         * Compared by equals, so a copied or read-back Value matches its original even though it
         * is a different instance.
         */
        String text;

        Value(String text) {
            this.text = text;
        }

        public boolean equals(Object obj) {
            return obj instanceof Value && text.equals(((Value) obj).text);
        }
    }

    /** A Remote object that is also a value, so that it can be written when it is not exported. */
    public interface Echo extends Remote {
    }

    /**
     * Both Remote and Serializable, with the fixed text "echo", so an exported one travels as a
     * reference while an unexported one travels as a value that compares equal to any other
     * EchoImpl.
     */
    static class EchoImpl extends Value implements Echo {
        EchoImpl() {
            super("echo");
        }
    }

    /** A servant-based Tie, as an application's generated one. */
    static class EchoTie extends Servant implements Tie {
        /**
         * Set through setTarget when Util.registerTarget pairs the tie with its object;
         * exportAndUnexport reads it back through Util.getTie.
         */
        Remote target;

        public String[] _all_interfaces(POA poa, byte[] oid) {
            // The same repository id is reported for every object id.
            return new String[] { "RMI:Echo:0000000000000000" };
        }

        public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
            // No remote operation is dispatched through this tie, so any incoming request fails
            // with BAD_OPERATION.
            throw new BAD_OPERATION();
        }

        public org.omg.CORBA.Object thisObject() {
            return _this_object();
        }

        public void deactivate() {
            try {
                // Removes this servant's id from its POA; any POA exception is turned into
                // BAD_OPERATION carrying the original text.
                _poa().deactivate_object(_object_id());
            } catch (Exception e) {
                throw new BAD_OPERATION(e.toString());
            }
        }

        public ORB orb() {
            return _orb();
        }

        /**
         * Hooks the servant to the ORB through set_delegate, so the ORB must be a CORBA_2_3 ORB or
         * the cast fails.
         */
        public void orb(ORB orb) {
            ((org.omg.CORBA_2_3.ORB) orb).set_delegate(this);
        }

        public void setTarget(Remote target) {
            this.target = target;
        }

        public Remote getTarget() {
            return target;
        }
    }

    /**
     * Has no delegate of its own; isLocal gives it one before asking about locality.
     */
    static class EchoStub extends Stub {
        public String[] _ids() {
            return new String[] { "RMI:Echo:0000000000000000" };
        }
    }

    /**
     * Registers a new tie for a new EchoImpl; the caller must unexport the result or it stays
     * registered for later tests.
     */
    static EchoImpl export() {
        EchoImpl echo = new EchoImpl();
        Util.registerTarget(new EchoTie(), echo);
        return echo;
    }

    /**
     * Scans every thread in the JVM and returns the first live KeepAlive, or null when there is
     * none.
     */
    static Thread keepAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof KeepAlive && t.isAlive())
                return t;
        return null;
    }

    @Test
    public void mapSystemException() {
        // Minor code 255 shows in the message as 0xff and the completion status as No; the
        // 21-character prefix "CORBA MARSHAL 0xff No" is all that is compared, so the rest of the
        // message may vary.
        RemoteException re = Util.mapSystemException(new MARSHAL(255, CompletionStatus.COMPLETED_NO));
        assertTrue(re instanceof MarshalException);
        assertEquals("CORBA MARSHAL 0xff No", re.getMessage().substring(0, 21));
        assertTrue(Util.mapSystemException(new COMM_FAILURE()) instanceof MarshalException);
        re = Util.mapSystemException(new OBJECT_NOT_EXIST(1, CompletionStatus.COMPLETED_YES));
        assertTrue(re instanceof NoSuchObjectException);
        // The original system exception is kept as the detail of the mapped exception.
        assertTrue(re.detail instanceof OBJECT_NOT_EXIST);
        assertTrue(Util.mapSystemException(new TRANSACTION_REQUIRED()) instanceof TransactionRequiredException);
        // A BAD_PARAM with this minor code is expected to map to a RemoteException whose detail is
        // a NotSerializableException.
        re = Util.mapSystemException(new BAD_PARAM("p.X", 1330446342, CompletionStatus.COMPLETED_MAYBE));
        assertTrue(re.detail instanceof NotSerializableException);
        // Comparing exact classes shows that an unmapped system exception gives a plain
        // RemoteException and not a subclass.
        re = Util.mapSystemException(new BAD_OPERATION());
        assertEquals(RemoteException.class, re.getClass());
        // An UnknownException wrapping an Error becomes a ServerError, while one wrapping a
        // RuntimeException rethrows that same instance instead of returning.
        assertTrue(Util.mapSystemException(new UnknownException(new OutOfMemoryError())) instanceof ServerError);
        IllegalStateException cause = new IllegalStateException();
        try {
            Util.mapSystemException(new UnknownException(cause));
            fail();
        } catch (IllegalStateException e) {
            assertSame(cause, e);
        }
    }

    @Test
    public void wrapException() {
        // Errors become ServerError, RemoteExceptions ServerException, checked exceptions
        // UnexpectedException and system exceptions their mapped RemoteException; a
        // RuntimeException is rethrown.
        assertTrue(Util.wrapException(new StackOverflowError()) instanceof ServerError);
        assertTrue(Util.wrapException(new RemoteException()) instanceof ServerException);
        assertTrue(Util.wrapException(new Exception("x")) instanceof UnexpectedException);
        assertTrue(Util.wrapException(new MARSHAL()) instanceof MarshalException);
        try {
            Util.wrapException(new IllegalArgumentException());
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void writeAndReadAny() throws Exception {
        // create_reference makes a reference without activating any servant, which is enough for
        // marshalling.
        org.omg.CORBA.Object ref = ((POA) orb.resolve_initial_references("RootPOA")).create_reference("IDL:T:1.0");
        // The argument-free ORB.init gives the default singleton ORB, a second marshalling engine
        // the loop checks alongside orb.
        ORB engine = ORB.init();
        Object[] values = { null, "text", new Value("v"), ref };
        for (int i = 0; i < values.length; i++) {
            OutputStream out = orb.create_output_stream();
            Util.writeAny(out, values[i]);
            Object back = Util.readAny(out.create_input_stream());
            // A read reference is a new stub, so it is compared by equivalence rather than equals.
            if (values[i] instanceof ObjectImpl)
                assertTrue(((ObjectImpl) back)._is_equivalent(ref));
            else
                assertEquals(values[i], back);
            // The reference, last in the array, is round-tripped only through orb; breaking here
            // skips the singleton for it.
            if (i == 3)
                break;
            out = engine.create_output_stream();
            Util.writeAny(out, values[i]);
            assertEquals(values[i], Util.readAny(out.create_input_stream()));
        }
    }

    @Test
    public void writeRemoteAndAbstractObject() throws Exception {
        EchoImpl echo = export();
        try {
            OutputStream out = orb.create_output_stream();
            // The exported echo is written as an object reference and the unexported EchoImpl as a
            // value, so the reads must come back in the same order: a local reference, then an
            // equal EchoImpl.
            Util.writeRemoteObject(out, echo);
            Util.writeAbstractObject(out, new EchoImpl());
            InputStream in = out.create_input_stream();
            assertTrue(((ObjectImpl) in.read_Object())._is_local());
            assertEquals(new EchoImpl(), ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface());
        } finally {
            Util.unexportObject(echo);
        }
    }

    @Test
    public void exportAndUnexport() throws Exception {
        // Holds only when every earlier test has unexported what it exported.
        assertNull(keepAlive());
        EchoImpl echo = export();
        Thread keepAlive = keepAlive();
        assertNotNull(keepAlive);
        assertTrue(Util.getTie(echo) instanceof EchoTie);
        assertSame(echo, Util.getTie(echo).getTarget());
        // A newly created delegate still lists the tie, so the listing comes from state shared
        // beyond any single delegate instance.
        assertTrue(new UtilDelegateImpl().getExportedServantsListing().contains("EchoTie"));
        // Marshals the reference once, so the unexport that follows handles a tie that has been
        // used for writing.
        Util.writeRemoteObject(orb.create_output_stream(), echo);
        Util.unexportObject(echo);
        assertNull(Util.getTie(echo));
        // Once the last export is gone the KeepAlive thread is expected to end within five
        // seconds.
        keepAlive.join(5000);
        assertFalse(keepAlive.isAlive());
        // Unexporting an object that is no longer exported throws NoSuchObjectException.
        try {
            Util.unexportObject(echo);
            fail();
        } catch (NoSuchObjectException e) {
        }
    }

    /**
     * Writes a public class extending ArrayList, which makes it Serializable with content-based
     * equals, and compiles it with the system compiler, whose result 0 means success. The
     * URLClassLoader has a null parent, so the class is visible only through that loader and not
     * through the test's own.
     */
    Class compile(String name) throws Exception {
        File src = new File(folder.getRoot(), name + ".java");
        FileWriter w = new FileWriter(src);
        w.write("public class " + name + " extends java.util.ArrayList {}");
        w.close();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.getPath()));
        return new URLClassLoader(new URL[] { folder.getRoot().toURI().toURL() }, null).loadClass(name);
    }

    @Test
    public void getCodebaseAndLoadClass() throws Exception {
        Class clz = compile("OnlyHere");
        // A class loaded from the folder reports the folder URL as its codebase, while a bootstrap
        // class such as String reports none.
        assertEquals(folder.getRoot().toURI().toURL().toString(), Util.getCodebase(clz));
        assertNull(Util.getCodebase(String.class));
        // With no codebase the given loader is used; a null loader still finds java.lang.String,
        // and an unknown name throws ClassNotFoundException.
        assertSame(clz, Util.loadClass("OnlyHere", null, clz.getClassLoader()));
        assertSame(String.class, Util.loadClass("java.lang.String", null, null));
        try {
            Util.loadClass("NowhereAtAll", null, clz.getClassLoader());
            fail();
        } catch (ClassNotFoundException e) {
        }
    }

    @Test
    public void isLocal() throws Exception {
        POA root = (POA) orb.resolve_initial_references("RootPOA");
        EchoStub stub = new EchoStub();
        // Giving the stub the delegate of a reference made by the root POA of this ORB makes it
        // local.
        stub._set_delegate(((ObjectImpl) root.create_reference("IDL:T:1.0"))._get_delegate());
        assertTrue(Util.isLocal(stub));
        // Writing the stub through another ORB and reading it back there yields a delegate that
        // belongs to that ORB, so the same stub no longer counts as local.
        ORB other = init("org.omg.CORBA.ORBid", "other");
        OutputStream out = other.create_output_stream();
        out.write_Object(stub);
        stub._set_delegate(((ObjectImpl) out.create_input_stream().read_Object())._get_delegate());
        assertFalse(Util.isLocal(stub));
    }

    @Test
    public void copyObjects() throws Exception {
        EchoImpl echo = export();
        try {
            Value v = new Value("v");
            // Copying keeps sharing: the two slots holding v yield one copy, and the exported echo
            // comes back as the same instance rather than a copy.
            Object[] copy = Util.copyObjects(new Object[] { v, v, echo }, orb);
            assertEquals(v, copy[0]);
            assertNotSame(v, copy[0]);
            assertSame(copy[0], copy[1]);
            assertSame(echo, copy[2]);
            assertEquals(Arrays.asList("a"), Util.copyObject(Arrays.asList("a"), orb));
            try {
                // An array holding a plain Object cannot be copied and fails with a
                // MarshalException whose detail is NotSerializableException.
                Util.copyObject(new Object[] { new Object() }, orb);
                fail();
            } catch (MarshalException e) {
                assertTrue(e.detail instanceof NotSerializableException);
            }
            // A class that only the program's own loader holds.
            Class money = compile("Money");
            // The context loader is pointed at Money's loader so the copy can resolve Money by
            // name, and it is restored in finally so later tests keep their loader.
            Thread t = Thread.currentThread();
            ClassLoader old = t.getContextClassLoader();
            t.setContextClassLoader(money.getClassLoader());
            try {
                Object m = money.getDeclaredConstructor().newInstance();
                Object c = Util.copyObject(m, orb);
                assertEquals(m, c);
                assertNotSame(m, c);
                // Two empty lists are equal, so the sameness of the class shows that the copy was
                // rebuilt through Money's own loader.
                assertSame(money, c.getClass());
            } finally {
                t.setContextClassLoader(old);
            }
            // With NoLocalCopies set to true, copyObject hands back the same instance instead of a
            // copy.
            ORB byReference = init("com.ibm.CORBA.NoLocalCopies", "true");
            assertSame(v, Util.copyObject(v, byReference));
        } finally {
            Util.unexportObject(echo);
        }
    }

    @Test
    public void createValueHandler() {
        // String maps to the CORBA wide-string value repository id.
        assertEquals("IDL:omg.org/CORBA/WStringValue:1.0", Util.createValueHandler().getRMIRepositoryID(String.class));
    }
}
