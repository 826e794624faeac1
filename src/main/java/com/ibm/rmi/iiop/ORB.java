package com.ibm.rmi.iiop;

import com.ibm.CORBA.poa.POAServerDelegate;
import com.ibm.rmi.poa.DelegateImpl;
import com.ibm.rmi.poa.POACurrent;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.poa.PolicyFactoryImpl;
import com.ibm.rmi.util.Version;

import java.applet.Applet;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.Servant;

/**
 * The ORB that applications name in org.omg.CORBA.ORBClass. It serves its references to callers
 * in the same ORB; there is no network transport.
 */
public class ORB extends com.ibm.CORBA.iiop.ORB {

    private final POACurrent poaCurrent = new POACurrent();

    private final POAServerDelegate transientSubcontract = new POAServerDelegate(this, true);

    private final POAServerDelegate persistentSubcontract = new POAServerDelegate(this, false);

    private POAImpl rootPOA;

    private PolicyFactory policyFactory;

    protected void set_parameters(String[] args, Properties props) {
        if (props != null)
            properties = props;
        Version.checkVersions();
        Version.logVersions();
    }

    protected void set_parameters(Applet app, Properties props) {
        set_parameters((String[]) null, props);
    }

    /**
     * Returns the root POA, made on first use.
     */
    public synchronized POAImpl getRootPOA() {
        if (rootPOA == null) {
            try {
                rootPOA = POAImpl.createRootPOA(this);
            } catch (InvalidPolicy e) {
                throw new INITIALIZE(e.toString(), 0, CompletionStatus.COMPLETED_NO);
            }
            rootPOA.initializeTemplateProfile();
        }
        return rootPOA;
    }

    /**
     * Returns the ORB's POACurrent.
     */
    public POACurrent getPOACurrent() {
        return poaCurrent;
    }

    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName {
        if ("RootPOA".equals(name))
            return getRootPOA();
        if ("POACurrent".equals(name))
            return poaCurrent;
        throw new InvalidName(name);
    }

    public String[] list_initial_services() {
        return new String[] { "RootPOA", "POACurrent" };
    }

    /**
     * Returns the registry of server subcontracts, which is this ORB.
     */
    public ORB getSubcontractRegistry() {
        return this;
    }

    /**
     * Returns the server subcontract of an id: 2 for transient POAs, 3 for persistent ones; null
     * for any other id.
     */
    public POAServerDelegate getServerSubcontract(int id) {
        return id == 2 ? transientSubcontract : id == 3 ? persistentSubcontract : null;
    }

    public org.omg.CORBA.portable.OutputStream create_output_stream() {
        return new CDROutputStream(this);
    }

    /**
     * Connects a servant to this ORB, on the root POA.
     */
    public void set_delegate(java.lang.Object servant) {
        ((Servant) servant)._set_delegate(new DelegateImpl(this, getRootPOA()));
    }

    /**
     * Registers the factory that create_policy uses.
     */
    public void registerPolicyFactory(PolicyFactory factory) {
        policyFactory = factory;
    }

    public Policy create_policy(int type, Any value) throws PolicyError {
        if (policyFactory == null)
            PolicyFactoryImpl.initialize(this);
        return policyFactory.create_policy(type, value);
    }
}
