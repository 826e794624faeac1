package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;

import com.sun.corba.ee.impl.encoding.EncapsInputStream;
import com.sun.corba.ee.impl.encoding.EncapsOutputStream;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;

/**
 * An interoperable object reference: a type id and an IIOP profile. It is written in the CORBA
 * layout: the type id, then the tagged profiles, where the IIOP profile is an encapsulation of the
 * IIOP version, host, port and object key, encoded by the served CORBA engine.
 */
public class IOR {

    private static final int TAG_INTERNET_IOP = 0;

    private final String typeId;

    private Profile profile;

    private ObjectKey objectKey;

    /**
     * Makes a reference of a type on a profile. With an object key, the profile carries that key.
     * The codebase and the template the reference is made from are not written: this ORB's
     * profiles carry no tagged components.
     */
    public IOR(com.ibm.CORBA.iiop.ORB orb, String typeId, com.ibm.CORBA.iiop.Profile profile, ObjectKey objectKey,
            String codebase, ObjectReferenceTemplate template) {
        this.typeId = typeId;
        this.profile = (Profile) profile;
        this.objectKey = objectKey;
        if (objectKey != null)
            this.profile.setObjectKey(objectKey.getBytes());
    }

    /**
     * Reads a reference; a null reference has no profile.
     */
    public IOR(InputStream in) {
        typeId = in.read_string();
        for (int n = in.read_ulong(); n > 0; n--) {
            int tag = in.read_ulong();
            byte[] data = new byte[in.read_ulong()];
            in.read_octet_array(data, 0, data.length);
            if (tag == TAG_INTERNET_IOP) {
                EncapsInputStream body = new EncapsInputStream(org.omg.CORBA.ORB.init(), data, data.length);
                body.consumeEndian();
                body.read_octet(); // IIOP version
                body.read_octet();
                String host = body.read_string();
                int port = body.read_ushort() & 0xffff;
                byte[] key = new byte[body.read_ulong()];
                body.read_octet_array(key, 0, key.length);
                profile = new Profile(host, port, key);
            }
        }
    }

    /**
     * Writes the reference.
     */
    public void write(OutputStream out) {
        EncapsOutputStream body = new EncapsOutputStream((com.sun.corba.ee.spi.orb.ORB) org.omg.CORBA.ORB.init());
        body.putEndian();
        body.write_octet((byte) 1); // IIOP 1.0
        body.write_octet((byte) 0);
        body.write_string(profile.getHost());
        body.write_ushort((short) profile.getPort());
        byte[] key = profile.getObjectKey();
        body.write_ulong(key.length);
        body.write_octet_array(key, 0, key.length);
        byte[] data = body.toByteArray();
        out.write_string(typeId);
        out.write_ulong(1);
        out.write_ulong(TAG_INTERNET_IOP);
        out.write_ulong(data.length);
        out.write_octet_array(data, 0, data.length);
    }

    /**
     * Returns the IIOP profile, or null for a null reference.
     */
    public com.ibm.CORBA.iiop.Profile getProfile() {
        return profile;
    }

    /**
     * Returns the type id.
     */
    public String getTypeId() {
        return typeId;
    }

    /**
     * Returns the object key that the profile carries.
     */
    public ObjectKey getObjectKey() {
        if (objectKey == null)
            objectKey = new ObjectKey(profile.getObjectKey());
        return objectKey;
    }

    public boolean equals(Object obj) {
        return obj instanceof IOR && typeId.equals(((IOR) obj).typeId) && profile.equals(((IOR) obj).profile);
    }

    public int hashCode() {
        return profile.hashCode();
    }
}
