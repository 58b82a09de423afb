package com.elrorio.util.task;

import com.elrorio.util.SyncFlag;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements common functionality required to perform work on a separate background thread.  Tasks support
 * listener notification hooks, logging, and state inquiry methods.
 */
public abstract class BackgroundTask implements Task {

    /** When set, errors are logged without the level check. */
    public static boolean verbose = false;

    /**
     * Name of this task -- for tracking
     */
    protected final String name;

    /** Task state lock */
    protected final SyncFlag stateLock;

    /** Task cancellation flag */
    protected final SyncFlag cancelFlag;

    /** Useful for various logging purposes.  Use sparingly. */
    protected final Logger logger;

    /** Task listener */
    protected volatile TaskListener listener;

    private static final String[] strings;

    // Decodes the encoded string constants.
    static {
        String[] decoded = new String[2];
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        decoded[0] = new String(chars).intern();
        chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        decoded[1] = new String(chars).intern();
        strings = decoded;
    }

    protected BackgroundTask(String name) {
        this.name = name;
        stateLock = new SyncFlag(false);
        cancelFlag = new SyncFlag(false);
        logger = Logger.getLogger(strings[0]);
    }

    protected BackgroundTask() {
        this("");
    }

    public String getName() { return name; }

    public TaskListener getListener() {
        return listener;
    }

    public void setListener(TaskListener newListener) {
        listener = newListener;
    }

    public boolean isRunning() {
        return stateLock.get();
    }

    /**
     * Waits for the specified amount of time (ms) for completion.
     *
     * @param timeout the number of ms to wait
     */
    public boolean waitFor(long timeout) {
        return stateLock.waitFor(timeout);
    }

    /**
     * Resets task done / started status
     */
    public void reset() {
        stateLock.reset();
    }
    
    public boolean isDone() {
    	return stateLock.isDone();
    }
    
    public boolean awaitDone(long timeout) {
    	return stateLock.awaitDone(timeout);
    }
    
    public void wakeWaiters() {
    	stateLock.wakeWaiters();
    }

    /**
     * Joins this task by waiting in 100 ms steps until it has completed or has been cancelled.
     *
     * @throws TaskCancelledException if the task was cancelled or the waiting thread was interrupted
     */
    public void join() throws TaskCancelledException {
        boolean cancelled = false;
        synchronized (stateLock) {
            while (true) {
                if (isDone()) {
                    cancelled = isCancelled();
                    break;
                }

                cancelled = isCancelled();
                if (cancelled)
                    break;

                try {
                    stateLock.wait(100);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new TaskCancelledException();
                }
            }
            if (cancelled)
                throw new TaskCancelledException();
        }
    }

    public void cancel() {
        cancelFlag.set(true);
    }
    
    public boolean isCancelled() {
    	return cancelFlag.get();
    }
    
    public void clearCancel() {
        cancelFlag.set(false);
    }

    public synchronized void run() {
        stateLock.set(true);
        try {
            onStart();
            notifyStarted();
            execute();
        }
        catch (Throwable t) {
            logError(t);
            onError(t);
            notifyError(t);
        }
        finally {
            onDone();
            stateLock.set(false);
            notifyDone();
        }
    }

    /**
     * Performs the actual task work.
     *
     * @throws Exception if an exception occurs during the task
     */
    protected abstract void execute() throws Exception;

    protected void onStart() { }
    protected void onError(Throwable t) { }
    protected void onDone() { }

    protected void notifyStarted() {
        TaskListener current = listener;
        if (current != null)
            current.taskStarted(this);
    }

    protected void notifyError(Throwable t) {
        TaskListener current = listener;
        if (current != null)
            current.taskFailed(this, t);
    }

    protected void notifyDone() {
        TaskListener current = listener;
        if (current != null)
            current.taskDone(this);
    }

    protected void logError(Throwable t) {
        if (verbose || logger.isLoggable(Level.FINE))
            logger.log(Level.FINE, strings[1], t);
    }
}
