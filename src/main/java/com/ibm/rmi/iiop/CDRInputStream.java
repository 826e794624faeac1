/*
 * Reads CDR data in the order CDROutputStream wrote it by wrapping one stream of the served CORBA
 * engine and passing nearly every read straight to it. Only the reads that can meet an object
 * reference are handled here: read_any sends an Any's value back through this stream, and
 * read_Object builds a stub with a POAClientDelegate from an IOR. The IOR and Any readers also
 * read through this wrapper, so all reads share the inner stream's one position and must follow
 * the writer's order.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.poa.POAClientDelegate;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.rmi.IOR;

import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * A CDR input stream of this ORB, the reader of CDROutputStream. The served CORBA engine's stream
 * does the decoding; IORs are read here as references of this ORB.
 */
public class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {

    /**
     * The ORB given to the constructor; read_any makes its Anys from it, and read_Object casts it
     * to com.ibm.rmi.corba.ORB, so an ORB of another class fails there with a ClassCastException.
     */
    private final org.omg.CORBA.ORB orb;

    /**
     * The engine's stream that holds the bytes and does all decoding of primitives, strings, type
     * codes and values.
     */
    private final org.omg.CORBA_2_3.portable.InputStream in;

    /**
     * Makes a stream of an ORB that reads from a stream of the served engine.
     */
    public CDRInputStream(org.omg.CORBA.ORB orb, org.omg.CORBA_2_3.portable.InputStream in) {
        this.orb = orb;
        this.in = in;
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    /**
     * Reads what CDROutputStream.writeAnyOpt wrote: a reference, a value or null.
     */
    public Object readAnyOpt() {
        // The type code tells which case writeAnyOpt chose: a null was written as an Any with the
        // AbstractBase interface type code and no value, so tk_abstract_interface maps back to
        // null here, and any kind other than an object reference is extracted as a value.
        Any any = read_any();
        int kind = any.type().kind().value();
        if (kind == TCKind._tk_objref)
            return any.extract_Object();
        if (kind == TCKind._tk_abstract_interface)
            return null;
        return any.extract_Value();
    }

    /**
     * Reads an IOR as a reference whose delegate is a POAClientDelegate on this ORB.
     */
    public org.omg.CORBA.Object read_Object() {
        // The IOR reads its fields through this stream; write_Object writes a null reference as an
        // empty type id with a profile count of 0, and an IOR with no profile gives back null
        // instead of a stub.
        IOR ior = new IOR(this);
        if (ior.getProfile() == null)
            return null;
        // The delegate is given the ORB and the IOR before it is set on the stub, so calls on the
        // returned reference go through it.
        POAClientDelegate delegate = new POAClientDelegate();
        delegate.setOrb((com.ibm.rmi.corba.ORB) orb, ior);
        ObjectImpl obj = new _ObjectStub();
        obj._set_delegate(delegate);
        return obj;
    }

    public Object read_abstract_interface() {
        // The leading boolean is the one write_abstract_interface writes: true means a reference
        // read as an IOR by read_Object, false a value that the engine's stream decodes.
        return in.read_boolean() ? (Object) read_Object() : in.read_value();
    }

    /**
     * Reads the type code, then the value through this stream.
     */
    public Any read_any() {
        // The type code comes straight from the engine, but the value is read through this stream
        // so that any reference inside the Any goes through read_Object; the order matches
        // write_any.
        TypeCode tc = in.read_TypeCode();
        Any any = orb.create_any();
        any.read_value(this, tc);
        return any;
    }

    public TypeCode read_TypeCode() {
        return in.read_TypeCode();
    }

    /**
     * These value reads go whole to the engine's stream, so references nested inside a value are
     * decoded by the engine, not by read_Object.
     */
    public Serializable read_value() {
        return in.read_value();
    }

    public Serializable read_value(Class clz) {
        return in.read_value(clz);
    }

    public Serializable read_value(String repositoryId) {
        return in.read_value(repositoryId);
    }

    public Serializable read_value(BoxedValueHelper factory) {
        return in.read_value(factory);
    }

    /**
     * Each primitive, string and array read from here on is passed unchanged to the engine's
     * stream.
     */
    public boolean read_boolean() {
        return in.read_boolean();
    }

    public char read_char() {
        return in.read_char();
    }

    public char read_wchar() {
        return in.read_wchar();
    }

    public byte read_octet() {
        return in.read_octet();
    }

    public short read_short() {
        return in.read_short();
    }

    public short read_ushort() {
        return in.read_ushort();
    }

    public int read_long() {
        return in.read_long();
    }

    public int read_ulong() {
        return in.read_ulong();
    }

    public long read_longlong() {
        return in.read_longlong();
    }

    public long read_ulonglong() {
        return in.read_ulonglong();
    }

    public float read_float() {
        return in.read_float();
    }

    public double read_double() {
        return in.read_double();
    }

    public String read_string() {
        return in.read_string();
    }

    public String read_wstring() {
        return in.read_wstring();
    }

    public void read_boolean_array(boolean[] value, int offset, int length) {
        in.read_boolean_array(value, offset, length);
    }

    public void read_char_array(char[] value, int offset, int length) {
        in.read_char_array(value, offset, length);
    }

    public void read_wchar_array(char[] value, int offset, int length) {
        in.read_wchar_array(value, offset, length);
    }

    public void read_octet_array(byte[] value, int offset, int length) {
        in.read_octet_array(value, offset, length);
    }

    public void read_short_array(short[] value, int offset, int length) {
        in.read_short_array(value, offset, length);
    }

    public void read_ushort_array(short[] value, int offset, int length) {
        in.read_ushort_array(value, offset, length);
    }

    public void read_long_array(int[] value, int offset, int length) {
        in.read_long_array(value, offset, length);
    }

    public void read_ulong_array(int[] value, int offset, int length) {
        in.read_ulong_array(value, offset, length);
    }

    public void read_longlong_array(long[] value, int offset, int length) {
        in.read_longlong_array(value, offset, length);
    }

    public void read_ulonglong_array(long[] value, int offset, int length) {
        in.read_ulonglong_array(value, offset, length);
    }

    public void read_float_array(float[] value, int offset, int length) {
        in.read_float_array(value, offset, length);
    }

    public void read_double_array(double[] value, int offset, int length) {
        in.read_double_array(value, offset, length);
    }
}
