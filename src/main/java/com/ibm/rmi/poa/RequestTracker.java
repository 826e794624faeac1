package com.ibm.rmi.poa;

/**
 * Tracks, per object id, the requests in progress and whether a deactivation is under way. The
 * waits use this tracker's monitor.
 */
public class RequestTracker {

    private final ActiveObjectMap requests = new ActiveObjectMap(false);

    private final ActiveObjectMap deactivations = new ActiveObjectMap(false);

    /**
     * Counts a request on an id.
     */
    public synchronized void beginRequest(byte[] oid) {
        Integer count = (Integer) requests.get(oid);
        requests.put(oid, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
    }

    /**
     * Ends a request on an id; for an id with no request begun it does nothing.
     */
    public synchronized void endRequest(byte[] oid) {
        Integer count = (Integer) requests.get(oid);
        if (count == null)
            return;
        if (count.intValue() > 1) {
            requests.put(oid, Integer.valueOf(count.intValue() - 1));
        } else {
            requests.remove(oid);
            notifyAll();
        }
    }

    /**
     * Tells whether requests on an id are in progress.
     */
    public synchronized boolean hasRequests(byte[] oid) {
        return requests.containsKey(oid);
    }

    /**
     * Waits until no request on an id is in progress.
     */
    public synchronized void waitForRequests(byte[] oid) {
        while (hasRequests(oid))
            waitHere();
    }

    /**
     * Marks an id as being deactivated.
     */
    public synchronized void beginDeactivation(byte[] oid) {
        deactivations.put(oid, Boolean.TRUE);
    }

    /**
     * Ends the deactivation of an id.
     */
    public synchronized void endDeactivation(byte[] oid) {
        deactivations.remove(oid);
        notifyAll();
    }

    /**
     * Tells whether an id is being deactivated.
     */
    public synchronized boolean inDeactivation(byte[] oid) {
        return deactivations.containsKey(oid);
    }

    /**
     * Waits until an id is not being deactivated.
     */
    public synchronized void waitForDeactivation(byte[] oid) {
        while (inDeactivation(oid))
            waitHere();
    }

    private void waitHere() {
        try {
            wait();
        } catch (InterruptedException e) {
        }
    }
}
