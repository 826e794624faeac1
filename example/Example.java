/*
 * Runs one ORB in-process through two paths. A GreeterServant is activated in a child POA, and its
 * reference is checked with _is_a. A GreeterStub borrows that reference's delegate, so greet
 * reaches the servant directly through _servant_preinvoke and _servant_postinvoke, and then the
 * child POA is destroyed. Next an EchoImpl is bound to an EchoTie, written out as a reference and
 * read back, passed through copyObjects and unexported twice, the second time expecting
 * NoSuchObjectException. Last, a class is looked up through ClassCache by name and loader.
 */
import com.ibm.rmi.util.ClassCache;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.ServantObject;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * An application's use of the ORB: a servant in a child POA called through a stub, then a Remote
 * object exported through a Tie and handled with javax.rmi.CORBA.Util, and a class loaded through
 * the class cache.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.rmi.iiop.ORB");
        ORB orb = ORB.init(args, props);

        POA root = (POA) orb.resolve_initial_references("RootPOA");
        // The child POA below shares this manager, so activating it once here serves both POAs.
        root.the_POAManager().activate();
        // An empty policy list leaves the child with the POA's default policies.
        POA child = root.create_POA("Greeters", root.the_POAManager(), new org.omg.CORBA.Policy[0]);
        byte[] id = child.activate_object(new GreeterServant());
        org.omg.CORBA.Object ref = child.id_to_reference(id);
        // GreeterServant lists this repository id in _all_interfaces, which is what lets a local
        // reference answer true.
        System.out.println("reference in " + child.the_name() + " is a Greeter: " + ref._is_a("IDL:example/Greeter:1.0"));

        GreeterStub stub = new GreeterStub();
        // A new stub has no delegate, so it takes the reference's delegate and then acts on the
        // same object.
        stub._set_delegate(((ObjectImpl) ref)._get_delegate());
        System.out.println("greet: " + stub.greet("world"));
        child.destroy(true, true);
        System.out.println("children of RootPOA after destroy: " + root.the_children().length);

        EchoImpl echo = new EchoImpl();
        // The Tie must be registered with its target before getTie can find it or
        // writeRemoteObject can export the object.
        Util.registerTarget(new EchoTie(), echo);
        System.out.println("getTie: " + Util.getTie(echo).getClass().getName());
        OutputStream out = orb.create_output_stream();
        Util.writeRemoteObject(out, echo);
        org.omg.CORBA.Object echoRef = out.create_input_stream().read_Object();
        System.out.println("exported reference is local: " + ((ObjectImpl) echoRef)._is_local());
        String[] words = { "a", "b" };
        // Both slots hold the same array, so a copy that keeps sharing gives one new array in both
        // slots, distinct from words.
        Object[] copy = Util.copyObjects(new Object[] { words, words }, orb);
        System.out.println("copyObjects: copied " + (copy[0] != words) + ", sharing kept " + (copy[0] == copy[1]));
        Util.unexportObject(echo);
        try {
            // The object is no longer exported after the first call, so this one is expected to
            // throw NoSuchObjectException.
            Util.unexportObject(echo);
        } catch (NoSuchObjectException e) {
            System.out.println("second unexport: " + e.getClass().getName());
        }

        System.out.println("ClassCache: " + ClassCache.get("java.util.ArrayList", Example.class.getClassLoader()));
    }
}

/** The operations of the Greeter interface. */
interface Greeter {
    String greet(String name);
}

/** The servant of a Greeter. */
class GreeterServant extends Servant implements Greeter {
    public String[] _all_interfaces(POA poa, byte[] oid) {
        return new String[] { "IDL:example/Greeter:1.0" };
    }

    public String greet(String name) {
        return "Hello, " + name;
    }
}

/** The stub of a Greeter: calls go to the servant in the same ORB. */
class GreeterStub extends ObjectImpl implements Greeter {
    public String[] _ids() {
        return new String[] { "IDL:example/Greeter:1.0" };
    }

    public String greet(String name) {
        // The returned ServantObject holds the servant that greet is called on directly;
        // postinvoke in finally ends the call even when greet throws.
        ServantObject so = _servant_preinvoke("greet", Greeter.class);
        try {
            return ((Greeter) so.servant).greet(name);
        } finally {
            _servant_postinvoke(so);
        }
    }
}

/** A Remote interface. */
interface Echo extends Remote {
    String echo(String s) throws RemoteException;
}

/** Its implementation. */
class EchoImpl implements Echo {
    public String echo(String s) {
        return s;
    }
}

/** A servant-based Tie of Echo, as RMI-IIOP's compiler would write it. */
class EchoTie extends Servant implements Tie {
    private Remote target;

    public String[] _all_interfaces(POA poa, byte[] oid) {
        return new String[] { "RMI:Echo:0000000000000000" };
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
        // No request is dispatched through this Tie: every operation fails with BAD_OPERATION
        // naming the method.
        throw new org.omg.CORBA.BAD_OPERATION(method);
    }

    public org.omg.CORBA.Object thisObject() {
        return _this_object();
    }

    public void deactivate() {
        try {
            // Finds its own object id in its POA and deactivates it, and any checked or runtime
            // failure becomes BAD_INV_ORDER.
            _poa().deactivate_object(_poa().servant_to_id(this));
        } catch (Exception e) {
            throw new org.omg.CORBA.BAD_INV_ORDER(e.toString());
        }
    }

    public ORB orb() {
        return _orb();
    }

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
