/*
 * Implements the javax.rmi.CORBA utility delegate. It turns CORBA system exceptions and
 * server-side throwables into RMI RemoteExceptions, and it reads and writes Anys, remote objects
 * and abstract objects on CORBA streams. It copies arguments for local calls unless the current
 * proxy servant reports a type mismatch. A static identity map links exported targets to their
 * Ties; registerTarget adds an entry and unexportObject removes one, each under a per-target lock,
 * and a class-wide count of entries starts a KeepAlive thread on its first entry and stops it when
 * the count is back to zero. Class loading and per-class codebases go through caches, and the
 * constructor records the instance statically so the static doPassByReference can delegate to it.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.ClassCache;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.JDKClassLoader;
import com.ibm.rmi.util.MPIdentityHashMap;
import com.ibm.rmi.util.ProxyUtil;
import com.ibm.rmi.util.Utility;

import java.io.NotSerializableException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.management.remote.rmi.RMIConnector;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;
import javax.transaction.InvalidTransactionException;
import javax.transaction.TransactionRequiredException;
import javax.transaction.TransactionRolledbackException;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;

public class UtilDelegateImpl implements UtilDelegate {
    private final static String CLASS = UtilDelegateImpl.class.getName();
    
    /**
     * Each construction overwrites the static utilDelegate, so doPassByReference uses the most
     * recently constructed instance.
     */
    public UtilDelegateImpl() {
	utilDelegate = this;
    }

    /**
     * An UnknownException carries a server-side throwable, which is wrapped by kind; a
     * RuntimeException among them is rethrown rather than returned. Any other system exception
     * gets a message built from its simple class name, minor code and completion status, then maps
     * by type to a RemoteException subclass that keeps the CORBA exception as cause or detail.
     */
    public final RemoteException mapSystemException(SystemException ex) {
	if (ex instanceof UnknownException) {
	    Throwable orig = ((UnknownException) ex).originalEx;
	    if (orig instanceof Error)
		return new ServerError("Error occurred in " + "server thread", (Error) orig);
	    else if (orig instanceof RemoteException)
		return new ServerException("RemoteException occurred in " + "server thread", (Exception) orig);
	    else if (orig instanceof RuntimeException) {
		// fillInStackTrace replaces the trace recorded on the server side with the current one
		// before the exception is rethrown.
		orig.fillInStackTrace();
		throw (RuntimeException) orig;
	    } else if (orig instanceof Exception)
		return new UnexpectedException("Exception " + "occurred in server thread", (Exception) orig);
	    else
		return new RemoteException("Throwable occurred in " + "server thread", orig);
	} else {
	    String exName = ex.getClass().getName();
	    // Keeps the text after the last dot, e.g. org.omg.CORBA.MARSHAL gives MARSHAL; with no dot
	    // lastIndexOf returns -1 and the whole name is kept.
	    exName = exName.substring(exName.lastIndexOf('.') + 1);
	    
	    // Maybe stays for COMPLETED_MAYBE and for any value matched by neither case.
	    String completedString = "Maybe";
	    switch (ex.completed.value()) {
	    case CompletionStatus._COMPLETED_YES:
		completedString = "Yes";
		break;
	    case CompletionStatus._COMPLETED_NO:
		completedString = "No";
		break;
	    }
	    // For example MARSHAL with minor 255 and COMPLETED_NO gives "CORBA MARSHAL 0xff No".
	    String message = "CORBA " + exName + " 0x" + Integer.toHexString(ex.minor) + " " + completedString;
	    RemoteException re;
	    
	    if (ex instanceof COMM_FAILURE)
		return new MarshalException(message, ex);
	    else if (ex instanceof INV_OBJREF) {
		// NoSuchObjectException has only a message constructor here, so the CORBA exception is
		// attached through the public detail field; the transaction branches below do the same.
		re = new NoSuchObjectException(message);
		re.detail = ex;
		return re;
	    } else if (ex instanceof NO_PERMISSION)
		return new AccessException(message, ex);
	    else if (ex instanceof MARSHAL)
		return new MarshalException(message, ex);
	    else if (ex instanceof OBJECT_NOT_EXIST) {
		re = new NoSuchObjectException(message);
		re.detail = ex;
		return re;
	    } else if (ex instanceof TRANSACTION_REQUIRED) {
		re = new TransactionRequiredException(message);
		re.detail = ex;
		return re;
	    } else if (ex instanceof TRANSACTION_ROLLEDBACK) {
		re = new TransactionRolledbackException(message);
		re.detail = ex;
		return re;
	    } else if (ex instanceof INVALID_TRANSACTION) {
		re = new InvalidTransactionException(message);
		re.detail = ex;
		return re;
	    } else if (ex instanceof BAD_PARAM) {
		Exception thrw = ex;
		// Only for this one minor code is the cause replaced by a NotSerializableException
		// carrying the CORBA message; any other BAD_PARAM is itself the cause.
		if (ex.minor == 1330446342)
		    thrw = new NotSerializableException(ex.getMessage());
		return new MarshalException(message, thrw);
	    } else {
		RemoteException result = null;
		
		try {
		    // Subclasses may map the remaining types through this hook. Failures inside it are
		    // logged and dropped, except ThreadDeath, which propagates, so a plain RemoteException
		    // is still returned.
		    result = mapSystemExceptionExtra(message, ex);
		} catch (Throwable e) {
		    if (e instanceof ThreadDeath)
			throw (ThreadDeath) e;
		    else if (e instanceof Exception) {
			ORBRas.orbTrcLogger.exception(4104L, this, "mapSystemException:306",
					(Exception) e);
		    } else {
			ORBRas.orbTrcLogger.trace(4104L, this, "mapSystemException:310",
					e.getMessage(), e);
		    }
		}
		
		// Whatever the hook returns has its detail overwritten with the original CORBA exception.
		if (result == null) {
		    result = new RemoteException(message, ex);
		} else
		    result.detail = ex;
		return result;
	    }
	}
    }

    /**
     * The default hook maps nothing, so every unmatched type becomes a plain RemoteException.
     */
    protected RemoteException mapSystemExceptionExtra(String msg, SystemException sex) {
	return null;
    }

    /**
     * CDR streams use their own optimized path. Other streams get the value passed through
     * autoConnect and inserted into a new Any from the stream's ORB: as an object reference, as a
     * value, or, for a null result, as only the abstract base type code.
     */
    public final void writeAny(OutputStream os, Object value) {
	if (os instanceof CDROutputStream) {
	    ((CDROutputStream) os).writeAnyOpt(value);
	} else {
	    org.omg.CORBA.ORB orb = os.orb();
	    Any any = orb.create_any();
	    Object connected = Utility.autoConnect(value, orb, false);
	    if (connected == null) {
		any.type(CDROutputStream.abstractBaseTC);
	    } else if (connected instanceof org.omg.CORBA.Object) {
		any.insert_Object((org.omg.CORBA.Object) connected);
	    } else if (connected instanceof Serializable) {
		any.insert_Value((Serializable) connected);
	    } else {
		Utility.throwNotSerializableForCorba(value.getClass().getName());
	    }
	    os.write_any(any);
	}
    }

    /**
     * Reverses writeAny: an object-reference type code is extracted as a CORBA object, and every
     * other kind is extracted as a value.
     */
    public final Object readAny(InputStream is) {
	if (is instanceof CDRInputStream) {
	    return ((CDRInputStream) is).readAnyOpt();
	}
	Any any = is.read_any();
	if (any.type().kind().value() == TCKind._tk_objref)
	    return any.extract_Object();
	return any.extract_Value();
    }

    public void writeRemoteObject(OutputStream os, Object object) {
	if (ORBRas.isTrcLogging)
	    ORBRas.orbTrcLogger.entry(4100L, this, "writeRemoteObject:433", object);
	
	// The stream receives whatever autoConnect returns, not the object that was passed in.
	Object connected = Utility.autoConnect(object, os.orb(), false);
	os.write_Object((org.omg.CORBA.Object) connected);
	
	if (ORBRas.isTrcLogging)
	    ORBRas.orbTrcLogger.exit(4100L, this, "writeRemoteObject:441", connected);
	
    }

    public final void writeAbstractObject(OutputStream os, Object object) {
	// If autoConnect rejects the object with INV_OBJREF, this is only traced, and the object is
	// written unconnected so write_abstract_interface decides how to encode it.
	try {
	    object = Utility.autoConnect(object, os.orb(), false);
	} catch (INV_OBJREF ex) {
	     if (ORBRas.isTrcLogging) {
	  	 ORBRas.orbTrcLogger.trace(4112L, this, "writeAbstractObject465",
	 		"write object is not an exported RMI/IDL implementation");
	     }
	}
	((org.omg.CORBA_2_3.portable.OutputStream) os).write_abstract_interface(object);
    }

    public final void registerTarget(Tie tie, Remote target) {
	Trc.begin2(Trc.clz(tie), Trc.clz(target), CLASS, "registerTarget:484");
	// Locking per target serializes work on one servant only. The first Tie registered for a
	// target is kept and counted; a later Tie for the same target is not bound or counted.
	synchronized (exportedServants.getLockObject(target)) {
	    if (null == exportedServants.get(target)) {
		tie.setTarget(target);
		exportedServants.put(target, tie);
		incrementExportedServantsCount();
	    }
	}
	Trc.complete(CLASS, "registerTarget:495");
    }

    /**
     * NULL_VALUE lets the codebase cache tell "no codebase" apart from "not cached", because
     * Map.get returns null in both cases; storedValueToValue checks for it by identity.
     */
    private static final Object valueToStoredValue(final Object value) {
	return value == null ? NULL_VALUE : value;
    }

    private static final Object storedValueToValue(final Object storedValue) {
	return storedValue == NULL_VALUE ? null : storedValue;
    }

    /**
     * Removal and deactivation run under the target's lock. The CORBA exceptions caught below are
     * only warned about, and because tie is assigned before deactivate runs, such a target still
     * counts as unexported.
     */
    public final void unexportObject(Remote target) throws NoSuchObjectException {
	Trc.begin1(target == null ? null : target.getClass(), CLASS, "unexportObject:517");

	Tie tie = null;
	try {
	    synchronized (exportedServants.getLockObject(target)) {
		tie = (Tie)exportedServants.remove(target);
		if (null != tie) {
		    tie.deactivate();
		}
	    }
	} catch (BAD_OPERATION ex) {
	    Trc.warn(ex, CLASS, "unexportObject:528");
	} catch (BAD_INV_ORDER ex) {
	    Trc.warn(ex, CLASS, "unexportObject:531");
	} catch (OBJ_ADAPTER ex) {
	    Trc.warn(ex, CLASS, "unexportObject:534");
	} catch (OBJECT_NOT_EXIST ex) {
	    Trc.warn(ex, CLASS, "unexportObject:537");
	}
		
	// A null tie means the target was never registered or was already removed, and it is reported
	// instead of changing the count.
	if (null == tie) {
	    String msg =
		"Tried to unexport an non-exported object: "
		+ target.getClass()
		+ "@"
		+ System.identityHashCode(target);
	    Trc.ffdc(msg, CLASS, "unexportObject:542");
            throw new NoSuchObjectException(msg);
        }
	
	// The count is lowered outside the per-target lock but inside the class lock taken by the
	// decrement method.
	decrementExportedServantsCount();
	Trc.complete(CLASS, "unexportObject:547");
    }

    /**
     * The class monitor guards both exportedServantsCount and keepAlive, so the thread starts only
     * on the transition from 0 to 1.
     */
    private void incrementExportedServantsCount() {
	synchronized (UtilDelegateImpl.class) {
	    exportedServantsCount++;
	    if (exportedServantsCount == 1)
		startKeepAliveThread();
	}
    }

    private void decrementExportedServantsCount() {
	synchronized (UtilDelegateImpl.class) {
	    --exportedServantsCount;
	    if (exportedServantsCount == 0)
		stopKeepAliveThread();
	}
    }

    /**
     * Reads under the same per-target lock as registerTarget, so a registration in progress is
     * either fully visible or not visible at all.
     */
    public Tie getTie(Remote target) {
	synchronized (exportedServants.getLockObject(target)) {
	    return (Tie)exportedServants.get(target);
	}
    }

    public final ValueHandler createValueHandler() {
	return ValueHandlerPool.createValueHandler();
    }

    /**
     * Weak keys let cached classes be unloaded, and the synchronized wrapper allows concurrent
     * getCodebase calls; two threads that miss at once both query JDKBridge, and the later put
     * wins.
     */
    private static final Map codeBaseCache =
	 Collections.synchronizedMap(new WeakHashMap());

    // Marker stored in the codebase cache for classes without a codebase
    private static final String NULL_VALUE = "NULL_VALUE";

    public String getCodebase(Class clz) {
	String result = null;
	if (clz != null) {
	    final String cachedValue = (String)codeBaseCache.get(clz);
	    // A null from the cache means the class was never looked up; NULL_VALUE means it was
	    // looked up and had no codebase.
	    if (cachedValue == null) {
		result = JDKBridge.getCodebase(clz);
		codeBaseCache.put(clz, valueToStoredValue(result));
	    } else
		result = (String)storedValueToValue(cachedValue);
	}
	Trc.info("codebase for ", clz, ": ", result, CLASS, "getCodebase:618");
	return result;
    }

    /**
     * Lookup order is the cache with the latest user-defined loader, then the sender's codebase,
     * then the supplied loader; only when all three yield nothing is ClassNotFoundException
     * thrown.
     */
    public Class loadClass(String name, String codebase, ClassLoader loader)
	    throws ClassNotFoundException {
	Trc.begin2(name, codebase, CLASS, "loadClass:638");
	Class clz = ClassCache.get(name, latestUserDefinedLoader());
	if (null == clz) {
	    // if we are not using codebase-only, try the sender's codebase
	    // before we fall back to our caller's loader
	    clz = ClassCache.get(name, JDKBridge.useCodebaseOnly() ? null : codebase);
	    if ((null == clz) && (null != loader)) {
	        clz = ClassCache.get(name, loader);
	    }
	    if (null == clz)
	        throw new ClassNotFoundException(name);
	}
	Trc.complete(clz, CLASS, "loadClass:654");
	return clz;
    }

    private static JDKClassLoader.LoaderRetriever latestLoaderRetriever;

    static {
	// The retriever is obtained once, in a privileged block during class initialization, and every
	// loadClass call reuses it.
	latestLoaderRetriever =
	    (JDKClassLoader.LoaderRetriever)AccessController
		    .doPrivileged(JDKClassLoader.getLatestLoaderRetrieverAction);
    }

    private static ClassLoader latestUserDefinedLoader() {
	return latestLoaderRetriever.get();
    }

    /**
     * Stub class of the proxy that javax.management.remote.rmi.RMIConnector
     * keeps in its "proxyStubClass" field. Stubs of this class are never
     * treated as local. If the field cannot be read, a placeholder class is
     * used that no stub will match.
     */
    private static final Class JMX_CLASSLOADER_HACK_UNAVAILABLE = new Object() {
    }.getClass();

    private static final Class JMX_CLASSLOADER_HACK =
	    (Class) AccessController.doPrivileged(
		    new PrivilegedAction() {
			    public Object run() {
				    try {
					    Field f = RMIConnector.class
						    .getDeclaredField("proxyStubClass");
					    // The field is private to RMIConnector, and f.get(null) reads a static
					    // value, so no connector instance is needed.
					    f.setAccessible(true);
					    return f.get(null);
				    } catch (Exception e) {
				    	Trc.ffdc(e, CLASS, "static initializer");
				    	return JMX_CLASSLOADER_HACK_UNAVAILABLE;
				    }
			    }
		    });

    /**
     * A stub of the JMX connector's proxy class is reported as remote without asking it. Other
     * stubs answer through _is_local, and any CORBA system exception is converted through
     * Util.mapSystemException, which reaches the installed delegate.
     */
    public final boolean isLocal(Stub self) throws RemoteException {
	if (ORBRas.isTrcLogging)
	    ORBRas.orbTrcLogger.entry(4100L, this, "isLocal:689", self == null ? null : self.getClass());
	
	try {
	    // See comments above on the JMX connector stub class
	    if (self.getClass() == JMX_CLASSLOADER_HACK) {
		Trc.info("Disabling local stub for jmx hack", CLASS, "isLocal:695");
		return false; // pretend that it's not local
	    }
	    final boolean isLocal = self._is_local();
	    if (ORBRas.isTrcLogging)
		ORBRas.orbTrcLogger.exit(4100L, this, "isLocal:704", String
														    .valueOf(isLocal));
	    return isLocal;
	} catch (SystemException e) {
	    ORBRas.orbTrcLogger.exception(4104L, this, "isLocal:712", e);
	    throw Util.mapSystemException(e);
	}
    }

    /**
     * Unlike an UnknownException in mapSystemException, a checked Exception here becomes an
     * UnexpectedException holding only its toString text, with no cause attached.
     */
    public final RemoteException wrapException(Throwable ex) {
	if (ex instanceof SystemException)
	    return mapSystemException((SystemException) ex);
	else if (ex instanceof Error)
	    return new ServerError("Error occurred in server thread", (Error) ex);
	else if (ex instanceof RemoteException)
	    return new ServerException("RemoteException occurred in server thread", (Exception) ex);
	else if (ex instanceof RuntimeException)
	    throw (RuntimeException) ex;
	else
	    return new UnexpectedException(ex.toString());
    }

    /**
     * Returns the typeMismatch flag of the proxy servant for the current invocation; the result is
     * false when the ORB is not the package's ORB class or when no such servant exists.
     */
    private boolean isCopyByProxy(org.omg.CORBA.ORB orb) {
	boolean result = false;
	if (orb instanceof com.ibm.rmi.corba.ORB) {
	    com.ibm.rmi.corba.ORB corbaOrb = (com.ibm.rmi.corba.ORB) orb;
	    
	    // A proxy servant for the current invocation tells whether
	    // client and server types differ.
	    ServantObject servant = corbaOrb.getProxyServantInvoke(); 
	    if (servant != null) {
		result = servant.typeMismatch;
	    }
	}
	return result;
    }

    /**
     * When copy-by-proxy applies, the same array is returned without copying; otherwise ProxyUtil
     * produces the copies.
     */
    public final Object[] copyObjects(Object[] objects, org.omg.CORBA.ORB orb) throws RemoteException {
	if (ORBRas.isTrcLogging)
	    ORBRas.orbTrcLogger.entry(4100L, this, "copyObjects:785");
	
	if ((objects == null) || (orb == null))
	    throw new NullPointerException("Null reference encountered in copyObjects (1)");
	
	Object[] result = objects;
	if (!isCopyByProxy(orb))
	    result = ProxyUtil.copyObjects(objects, orb, null, null, null);
	
	if (ORBRas.isTrcLogging)
	    ORBRas.orbTrcLogger.exit(4100L, this, "copyObjects:799");
	
	return result;
    }

    /**
     * A null object is allowed and goes to ProxyUtil; only the ORB must be non-null.
     */
    public final Object copyObject(Object object, org.omg.CORBA.ORB orb) throws RemoteException {
	if (ORBRas.isTrcLogging)
	    ORBRas.orbTrcLogger.entry(4100L, this, "copyObject:825", object == null ? null : object.getClass());
	
	if (orb == null)
	    throw new NullPointerException("Null reference encountered in copyObjects (2)");
	
	Object result = object;
	if (!isCopyByProxy(orb))
	    result = ProxyUtil.copyObject(object, orb, null, null, null);
	
	if (ORBRas.isTrcLogging)
	    ORBRas.orbTrcLogger.exit(4100L, this, "copyObject:840");
	
	return result;
    }

    /**
     * The default answer comes from the ORB's noLocalCopies setting and ignores obj; an ORB of
     * another type yields false.
     */
    protected boolean passByReference(final Object obj, final org.omg.CORBA.ORB orb) {
	boolean result = false;
	if (orb instanceof com.ibm.rmi.corba.ORB) {
	    result = ((com.ibm.rmi.corba.ORB) orb).noLocalCopies();
	}
	return result;
    }

    private static KeepAlive keepAlive = null;
    
    /**
     * Reached only with the class lock held, from the count's transition to 1. A keepAlive that is
     * already set is only reported, so at most one thread is created, and it is built inside a
     * privileged block.
     */
    protected void startKeepAliveThread() {
	if (keepAlive == null) {
	    keepAlive = (KeepAlive) AccessController.doPrivileged(
			new PrivilegedAction() {
			    public Object run() {
				return new KeepAlive();
			    }});
	    keepAlive.start();
	} else {
	    Trc.ffdc(
		    "Keep alive thread already (unexpectedly) active",
		    CLASS,
		    "startKeepAliveThread:895");
	}
    }
    
    /**
     * Clearing the field after quit lets the next transition to 1 create a fresh thread.
     */
    protected void stopKeepAliveThread() {
	if (keepAlive == null) {
	    Trc.ffdc("No active keep alive thread found", CLASS, "stopKeepAliveThread:909");
	} else {
	    keepAlive.quit();
	    keepAlive = null;
	}
    }

    /**
     * Static identity map shared by all instances, so distinct but equal servants each get their
     * own Tie entry.
     */
    static private MPIdentityHashMap exportedServants = new MPIdentityHashMap(31);
    static private int exportedServantsCount = 0;
    
    /**
     * Until some instance is constructed, doPassByReference returns false.
     */
    static private UtilDelegateImpl utilDelegate = null;

    public static boolean doPassByReference(Object obj, org.omg.CORBA.ORB orb) {
	boolean result = false;
	if (utilDelegate != null) {
	    result = utilDelegate.passByReference(obj, orb);
	}
	return result;
    }
    
    /**
     * print adds no line break, so the map's toString follows the heading directly.
     */
    public String getExportedServantsListing() {
	StringWriter stringWriter = new StringWriter();
	PrintWriter printWriter = new PrintWriter(stringWriter);
	printWriter.print("Currently exported servants map:");
	printWriter.print(exportedServants.toString());
	
	return stringWriter.toString();	
    }

}
