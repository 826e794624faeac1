package com.ibm.org.omg.CORBA;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The stub of a plain CORBA::Object reference.
 */
public class _ObjectStub extends ObjectImpl {

    private static final String[] _type_ids = { "IDL:omg.org/CORBA/Object:1.0" };

    public String[] _ids() {
        return _type_ids.clone();
    }
}
