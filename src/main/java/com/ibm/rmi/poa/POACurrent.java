package com.ibm.rmi.poa;

import java.util.Stack;

import org.omg.CORBA.LocalObject;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.CurrentPackage.NoContext;

/**
 * The ORB's PortableServer::Current. Each thread has a stack of the calls that POAs dispatch on
 * it; the answers are those of the innermost call, and NoContext outside any call.
 */
public class POACurrent extends LocalObject implements Current {

    private static final long serialVersionUID = 1L;

    private final ThreadLocal threadLocal = new ThreadLocal() {
        protected Object initialValue() {
            return new Stack();
        }
    };

    /**
     * Returns the thread local that holds each thread's Stack of InvocationInfo.
     */
    public ThreadLocal getThreadLocal() {
        return threadLocal;
    }

    /**
     * Returns the innermost call on this thread, or null.
     */
    InvocationInfo peek() {
        Stack s = (Stack) threadLocal.get();
        return s.isEmpty() ? null : (InvocationInfo) s.peek();
    }

    private InvocationInfo current() throws NoContext {
        InvocationInfo info = peek();
        if (info == null)
            throw new NoContext();
        return info;
    }

    public POA get_POA() throws NoContext {
        return current().poa;
    }

    public byte[] get_object_id() throws NoContext {
        return current().oid;
    }

    /**
     * Returns the servant of the innermost call.
     */
    public Servant get_servant() throws NoContext {
        return current().servant;
    }

    /**
     * Returns the reference of the innermost call.
     */
    public org.omg.CORBA.Object get_reference() throws NoContext {
        return current().reference;
    }

    /**
     * Records the servant and the reference of the innermost call.
     */
    public void setServantAndReference(Servant servant, org.omg.CORBA.Object reference) throws NoContext {
        InvocationInfo info = current();
        info.servant = servant;
        info.reference = reference;
    }

    /**
     * Records that the servant locator's preinvoke ran for the innermost call.
     */
    public void setPreInvokeCalled() throws NoContext {
        current().preInvokeCalled = true;
    }

    /**
     * Tells whether the servant locator's preinvoke ran for the innermost call.
     */
    public boolean preInvokeHasBeenCalled() throws NoContext {
        return current().preInvokeCalled;
    }

    /**
     * Records that the servant locator's postinvoke ran for the innermost call.
     */
    public void unSetPreInvokeCalled() throws NoContext {
        current().preInvokeCalled = false;
    }
}
