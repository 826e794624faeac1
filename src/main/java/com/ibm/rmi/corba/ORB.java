package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServantObject;

import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;

/**
 * The ORB's settings and the parts it hands on. TypeCodes, Anys and the other DII values come from
 * the served CORBA engine's singleton ORB. The DII requests and stringified references need a
 * network transport, which this ORB leaves out.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {

    /**
     * The properties given to ORB.init.
     */
    protected Properties properties = new Properties();

    private final ThreadLocal proxyServantInvoke = new ThreadLocal();

    private static org.omg.CORBA.ORB engine() {
        return org.omg.CORBA.ORB.init();
    }

    /**
     * Returns an ORB property, or the default if it is not set.
     */
    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    /**
     * Tells whether co-located calls pass their arguments by reference instead of copying them:
     * the property com.ibm.CORBA.NoLocalCopies=true.
     */
    public boolean noLocalCopies() {
        return "true".equalsIgnoreCase(getProperty("com.ibm.CORBA.NoLocalCopies", "false"));
    }

    /**
     * Returns the servant object of the co-located call running on this thread, or null.
     */
    public ServantObject getProxyServantInvoke() {
        return (ServantObject) proxyServantInvoke.get();
    }

    /**
     * Sets the servant object of the co-located call running on this thread; null when it ends.
     */
    public void setProxyServantInvoke(ServantObject servantObject) {
        proxyServantInvoke.set(servantObject);
    }

    public String object_to_string(org.omg.CORBA.Object obj) {
        throw new NO_IMPLEMENT("object_to_string needs a network transport");
    }

    public org.omg.CORBA.Object string_to_object(String str) {
        throw new NO_IMPLEMENT("string_to_object needs a network transport");
    }

    public void send_multiple_requests_oneway(Request[] req) {
        throw new NO_IMPLEMENT("DII requests need a network transport");
    }

    public void send_multiple_requests_deferred(Request[] req) {
        throw new NO_IMPLEMENT("DII requests need a network transport");
    }

    public boolean poll_next_response() {
        throw new NO_IMPLEMENT("DII requests need a network transport");
    }

    public Request get_next_response() {
        throw new NO_IMPLEMENT("DII requests need a network transport");
    }

    public NVList create_list(int count) {
        return engine().create_list(count);
    }

    public NamedValue create_named_value(String s, Any any, int flags) {
        return engine().create_named_value(s, any, flags);
    }

    public ExceptionList create_exception_list() {
        return engine().create_exception_list();
    }

    public ContextList create_context_list() {
        return engine().create_context_list();
    }

    public Context get_default_context() {
        return engine().get_default_context();
    }

    public Environment create_environment() {
        return engine().create_environment();
    }

    public Any create_any() {
        return engine().create_any();
    }

    public TypeCode get_primitive_tc(TCKind tcKind) {
        return engine().get_primitive_tc(tcKind);
    }

    public TypeCode create_struct_tc(String id, String name, StructMember[] members) {
        return engine().create_struct_tc(id, name, members);
    }

    public TypeCode create_union_tc(String id, String name, TypeCode discriminatorType, UnionMember[] members) {
        return engine().create_union_tc(id, name, discriminatorType, members);
    }

    public TypeCode create_enum_tc(String id, String name, String[] members) {
        return engine().create_enum_tc(id, name, members);
    }

    public TypeCode create_alias_tc(String id, String name, TypeCode originalType) {
        return engine().create_alias_tc(id, name, originalType);
    }

    public TypeCode create_exception_tc(String id, String name, StructMember[] members) {
        return engine().create_exception_tc(id, name, members);
    }

    public TypeCode create_interface_tc(String id, String name) {
        return engine().create_interface_tc(id, name);
    }

    public TypeCode create_string_tc(int bound) {
        return engine().create_string_tc(bound);
    }

    public TypeCode create_wstring_tc(int bound) {
        return engine().create_wstring_tc(bound);
    }

    public TypeCode create_sequence_tc(int bound, TypeCode elementType) {
        return engine().create_sequence_tc(bound, elementType);
    }

    public TypeCode create_recursive_sequence_tc(int bound, int offset) {
        return engine().create_recursive_sequence_tc(bound, offset);
    }

    public TypeCode create_array_tc(int length, TypeCode elementType) {
        return engine().create_array_tc(length, elementType);
    }
}
