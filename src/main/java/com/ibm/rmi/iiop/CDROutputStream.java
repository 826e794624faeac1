/*
 * Writes CDR data for this ORB by wrapping a fresh output stream of the served CORBA engine and
 * passing most writes straight to it. Writes that may carry an object reference are handled here:
 * write_Object asks the reference's ClientSubcontract for its IOR and writes that through this
 * stream, and write_any routes an Any's value back through this stream so nested references take
 * the same path. writeAnyOpt and write_abstract_interface put a type code or a boolean first,
 * which CDRInputStream reads to pick the case. create_input_stream reads the written bytes back as
 * a CDRInputStream of the same ORB.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.util.Utility;

import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * A CDR output stream of this ORB. The served CORBA engine's stream does the encoding; this ORB's
 * references are written here as IORs, also inside Anys and abstract interfaces.
 */
public class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {

    /**
     * The type code of IDL:omg.org/CORBA/AbstractBase:1.0, the type of a null written as an Any.
     */
    public static final TypeCode abstractBaseTC = org.omg.CORBA.ORB.init().create_abstract_interface_tc(
            "IDL:omg.org/CORBA/AbstractBase:1.0", "AbstractBase");

    /**
     * The ORB that makes the Anys of writeAnyOpt, that autoConnect is given, and that
     * create_input_stream hands to the reader.
     */
    private final org.omg.CORBA.ORB orb;

    /**
     * Each stream gets its own engine stream from the engine's singleton ORB, whatever ORB the
     * constructor is given; every byte written ends up here.
     */
    private final org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream) org.omg.CORBA.ORB
            .init().create_output_stream();

    /**
     * Makes an empty stream of an ORB.
     */
    public CDROutputStream(org.omg.CORBA.ORB orb) {
        this.orb = orb;
    }

    public org.omg.CORBA.ORB orb() {
        return orb;
    }

    /**
     * Returns a stream that reads what was written.
     */
    public InputStream create_input_stream() {
        // The reader wraps the engine's own input stream over the written bytes, so references
        // come back through CDRInputStream.read_Object on the same ORB.
        return new CDRInputStream(orb, (org.omg.CORBA_2_3.portable.InputStream) out.create_input_stream());
    }

    /**
     * Writes a value as an Any: a null, a reference (an exported Remote object as its tie's) or a
     * serializable value.
     */
    public void writeAnyOpt(Object value) {
        Any any = orb.create_any();
        // Cases are tested on the value after autoConnect, so a value it turns into a CORBA object
        // is written as a reference; only the error path uses the class of the value passed in.
        Object connected = Utility.autoConnect(value, orb, false);
        // A null is written as an Any that has the AbstractBase type code and no value, which
        // CDRInputStream.readAnyOpt turns back into null.
        if (connected == null)
            any.type(abstractBaseTC);
        else if (connected instanceof org.omg.CORBA.Object)
            any.insert_Object((org.omg.CORBA.Object) connected);
        else if (connected instanceof Serializable)
            any.insert_Value((Serializable) connected);
        else
            Utility.throwNotSerializableForCorba(value.getClass().getName());
        // Written by write_any, so the type code goes first and a reference in the Any is written
        // as an IOR.
        write_any(any);
    }

    /**
     * Writes a reference of this ORB as an IOR; null as the null IOR.
     */
    public void write_Object(org.omg.CORBA.Object obj) {
        // A null reference is the IOR with an empty type id and a profile count of 0; otherwise
        // obj must be an ObjectImpl whose delegate is a ClientSubcontract, or the casts throw
        // ClassCastException, and its IOR writes itself through this stream.
        if (obj == null) {
            out.write_string("");
            out.write_ulong(0);
        } else {
            ((ClientSubcontract) ((ObjectImpl) obj)._get_delegate()).getIOR().write(this);
        }
    }

    public void write_abstract_interface(Object obj) {
        // The boolean tells the reader which branch follows; anything that is not a CORBA object,
        // null included, takes the value branch, and a non-null one must be Serializable or the
        // cast throws.
        boolean isObject = obj instanceof org.omg.CORBA.Object;
        out.write_boolean(isObject);
        if (isObject)
            write_Object((org.omg.CORBA.Object) obj);
        else
            out.write_value((Serializable) obj);
    }

    /**
     * Writes the type code, then the value through this stream.
     */
    public void write_any(Any any) {
        // The type code goes straight to the engine and the value through this stream, so
        // references inside it reach write_Object; CDRInputStream.read_any reads in the same
        // order.
        out.write_TypeCode(any.type());
        any.write_value(this);
    }

    public void write_TypeCode(TypeCode tc) {
        out.write_TypeCode(tc);
    }

    /**
     * Values go whole to the engine's stream, so references nested inside them are encoded by the
     * engine, not by write_Object.
     */
    public void write_value(Serializable value) {
        out.write_value(value);
    }

    public void write_value(Serializable value, Class clz) {
        out.write_value(value, clz);
    }

    public void write_value(Serializable value, String repositoryId) {
        out.write_value(value, repositoryId);
    }

    public void write_value(Serializable value, BoxedValueHelper factory) {
        out.write_value(value, factory);
    }

    /**
     * Each primitive, string and array write from here on is passed unchanged to the engine's
     * stream.
     */
    public void write_boolean(boolean value) {
        out.write_boolean(value);
    }

    public void write_char(char value) {
        out.write_char(value);
    }

    public void write_wchar(char value) {
        out.write_wchar(value);
    }

    public void write_octet(byte value) {
        out.write_octet(value);
    }

    public void write_short(short value) {
        out.write_short(value);
    }

    public void write_ushort(short value) {
        out.write_ushort(value);
    }

    public void write_long(int value) {
        out.write_long(value);
    }

    public void write_ulong(int value) {
        out.write_ulong(value);
    }

    public void write_longlong(long value) {
        out.write_longlong(value);
    }

    public void write_ulonglong(long value) {
        out.write_ulonglong(value);
    }

    public void write_float(float value) {
        out.write_float(value);
    }

    public void write_double(double value) {
        out.write_double(value);
    }

    public void write_string(String value) {
        out.write_string(value);
    }

    public void write_wstring(String value) {
        out.write_wstring(value);
    }

    public void write_boolean_array(boolean[] value, int offset, int length) {
        out.write_boolean_array(value, offset, length);
    }

    public void write_char_array(char[] value, int offset, int length) {
        out.write_char_array(value, offset, length);
    }

    public void write_wchar_array(char[] value, int offset, int length) {
        out.write_wchar_array(value, offset, length);
    }

    public void write_octet_array(byte[] value, int offset, int length) {
        out.write_octet_array(value, offset, length);
    }

    public void write_short_array(short[] value, int offset, int length) {
        out.write_short_array(value, offset, length);
    }

    public void write_ushort_array(short[] value, int offset, int length) {
        out.write_ushort_array(value, offset, length);
    }

    public void write_long_array(int[] value, int offset, int length) {
        out.write_long_array(value, offset, length);
    }

    public void write_ulong_array(int[] value, int offset, int length) {
        out.write_ulong_array(value, offset, length);
    }

    public void write_longlong_array(long[] value, int offset, int length) {
        out.write_longlong_array(value, offset, length);
    }

    public void write_ulonglong_array(long[] value, int offset, int length) {
        out.write_ulonglong_array(value, offset, length);
    }

    public void write_float_array(float[] value, int offset, int length) {
        out.write_float_array(value, offset, length);
    }

    public void write_double_array(double[] value, int offset, int length) {
        out.write_double_array(value, offset, length);
    }
}
