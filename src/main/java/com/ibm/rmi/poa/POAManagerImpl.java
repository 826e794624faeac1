package com.ibm.rmi.poa;

import com.ibm.rmi.iiop.ORB;

import java.util.Stack;
import java.util.Vector;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;

/**
 * The manager of the request flow to its POAs. It starts holding: requests wait until it is
 * activated. While discarding, requests get TRANSIENT; once inactive, they get OBJ_ADAPTER, and
 * its state can no longer change.
 */
public class POAManagerImpl extends LocalObject implements POAManager {

    private final ORB orb;

    private final Vector poas = new Vector();

    private int state = State._HOLDING;

    // requests entered and not yet exited, and those of them waiting while holding
    private int nInvocations = 0;

    private int nWaiting = 0;

    /**
     * Makes a holding manager of an ORB.
     */
    public POAManagerImpl(ORB orb) {
        this.orb = orb;
    }

    /**
     * Returns the ORB.
     */
    public ORB getORB() {
        return orb;
    }

    /**
     * Adds a POA that this manager serves.
     */
    public void addPOA(POAImpl poa) {
        poas.add(poa);
    }

    /**
     * Removes a POA that has been destroyed.
     */
    public void removePOA(POAImpl poa) {
        poas.remove(poa);
    }

    public void activate() throws AdapterInactive {
        changeState(State._ACTIVE, false);
    }

    public void hold_requests(boolean wait_for_completion) throws AdapterInactive {
        changeState(State._HOLDING, wait_for_completion);
    }

    public void discard_requests(boolean wait_for_completion) throws AdapterInactive {
        changeState(State._DISCARDING, wait_for_completion);
    }

    /**
     * Makes the manager inactive; with etherealize_objects, the servant activators of its POAs
     * then etherealize their objects.
     */
    public void deactivate(boolean etherealize_objects, boolean wait_for_completion) throws AdapterInactive {
        changeState(State._INACTIVE, wait_for_completion);
        if (etherealize_objects) {
            Object[] all = poas.toArray();
            for (int i = 0; i < all.length; i++)
                ((POAImpl) all[i]).etherealizeAll();
        }
    }

    public synchronized State get_state() {
        return State.from_int(state);
    }

    private synchronized void changeState(int newState, boolean wait_for_completion) throws AdapterInactive {
        if (wait_for_completion && isInInvocationContext()) {
            throw new BAD_INV_ORDER("wait_for_completion is TRUE and the current thread is in an invocation context", 1330446339, CompletionStatus.COMPLETED_NO);
        }
        if (state == State._INACTIVE) {
            throw new AdapterInactive();
        }
        state = newState;
        notifyAll();
        // Requests that wait while holding are not in progress.
        while (wait_for_completion && nInvocations > nWaiting) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Counts a request, then lets it in by the state: it waits while holding, and is refused while
     * discarding or inactive. Every enter is matched by an exit, also when it throws.
     */
    public synchronized void enter() {
        nInvocations++;
        while (state == State._HOLDING) {
            nWaiting++;
            notifyAll();
            try {
                wait();
            } catch (InterruptedException e) {
            }
            nWaiting--;
        }
        if (state == State._DISCARDING) {
            throw new TRANSIENT("The POA manager is discarding requests", 1330446337, CompletionStatus.COMPLETED_NO);
        }
        if (state == State._INACTIVE) {
            throw new OBJ_ADAPTER("The POA manager is inactive", 1330446337, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Ends a request.
     */
    public synchronized void exit() {
        nInvocations--;
        notifyAll();
    }

    /**
     * Tells whether this thread is inside a call dispatched by a POA of the same ORB.
     */
    public boolean isInInvocationContext() {
        return !((Stack) orb.getPOACurrent().getThreadLocal().get()).isEmpty();
    }
}
