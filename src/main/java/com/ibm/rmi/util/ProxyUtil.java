package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.UtilDelegateImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.rmi.MarshalException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;

/**
 * Copies the arguments and results of co-located calls, as marshalling them would: values are
 * copied through Java serialization, objects shared within one copy stay shared, and CORBA
 * references and exported Remote objects are passed as references.
 */
public final class ProxyUtil {

    private ProxyUtil() {
    }

    /**
     * Returns a copy of an object, or the object itself when the ORB is set for no local copies.
     * The last three arguments are reserved; callers pass null.
     */
    public static Object copyObject(Object obj, ORB orb, Object reserved1, Object reserved2, Object reserved3)
            throws RemoteException {
        if (obj == null || UtilDelegateImpl.doPassByReference(obj, orb))
            return obj;
        return copy(obj, orb);
    }

    /**
     * Returns a copy of an array of objects, made in one pass so that sharing among them is kept,
     * or the array itself when the ORB is set for no local copies. The last three arguments are
     * reserved; callers pass null.
     */
    public static Object[] copyObjects(Object[] objs, ORB orb, Object reserved1, Object reserved2, Object reserved3)
            throws RemoteException {
        if (UtilDelegateImpl.doPassByReference(objs, orb))
            return objs;
        return (Object[]) copy(objs, orb);
    }

    /** A reference, written in place of the object it stands for. */
    private static final class Reference implements Serializable {
        private static final long serialVersionUID = 1L;

        final int index;

        Reference(int index) {
            this.index = index;
        }
    }

    private static Object copy(Object obj, final ORB orb) throws RemoteException {
        final List references = new ArrayList();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes) {
                {
                    enableReplaceObject(true);
                }

                protected Object replaceObject(Object o) {
                    if (Utility.autoConnect(o, orb, false) instanceof org.omg.CORBA.Object) {
                        references.add(o);
                        return new Reference(references.size() - 1);
                    }
                    return o;
                }
            };
            try {
                out.writeObject(obj);
            } catch (NotSerializableException e) {
                Utility.throwNotSerializableForCorba(e.getMessage());
            }
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
                {
                    enableResolveObject(true);
                }

                protected Object resolveObject(Object o) {
                    return o instanceof Reference ? references.get(((Reference) o).index) : o;
                }

                // A class this stream cannot find is loaded as for unmarshalling.
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    try {
                        return super.resolveClass(desc);
                    } catch (ClassNotFoundException e) {
                        return Util.loadClass(desc.getName(), null, null);
                    }
                }
            };
            return in.readObject();
        } catch (SystemException e) {
            // Includes the BAD_PARAM for a value that cannot be serialized.
            throw Util.mapSystemException(e);
        } catch (IOException e) {
            throw new MarshalException("Cannot copy " + obj.getClass().getName(), e);
        } catch (ClassNotFoundException e) {
            throw new MarshalException("Cannot copy " + obj.getClass().getName(), e);
        }
    }
}
