package com.elrorio.util;

/**
 * A boolean flag that threads can wait on. Setting it true marks a start; setting it false after a start marks it done.
 */
public class SyncFlag {
    private boolean value;
    private boolean started;
    private boolean done;

    public SyncFlag(boolean value) {
        this.value = value;
    }

    public synchronized boolean get() {
        return value;
    }

    public synchronized void set(boolean value) {
        this.value = value;
        if (value) {
            started = true;
            done = false;
        } else if (started) {
            done = true;
        }
        notifyAll();
    }

    /** Clears the started and done marks. */
    public synchronized void reset() {
        started = false;
        done = false;
    }

    public synchronized boolean isDone() {
        return done;
    }

    /** Waits up to the given milliseconds (0 = without limit) until done. */
    public synchronized boolean waitFor(long timeout) {
        return awaitDone(timeout);
    }

    public synchronized boolean awaitDone(long timeout) {
        long end = System.currentTimeMillis() + timeout;
        try {
            while (!done) {
                long left = end - System.currentTimeMillis();
                if (timeout > 0 && left <= 0) {
                    break;
                }
                wait(timeout > 0 ? left : 0);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return done;
    }

    public synchronized void wakeWaiters() {
        notifyAll();
    }
}
