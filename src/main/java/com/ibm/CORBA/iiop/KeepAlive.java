package com.ibm.CORBA.iiop;

/**
 * A thread that does nothing but keep the process alive, since it is not a daemon, until quit
 * is called.
 */
public class KeepAlive extends Thread {

    private boolean quit = false;

    /**
     * Makes the thread; start runs it.
     */
    public KeepAlive() {
        super("ORB keep-alive");
        setDaemon(false);
    }

    /**
     * Waits until quit is called.
     */
    public synchronized void run() {
        while (!quit) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Ends the thread.
     */
    public synchronized void quit() {
        quit = true;
        notifyAll();
    }
}
