package com.elrorio.inet.util;

import java.io.IOException;

/**
 * Opens a stream of a URLConnection in the background, so that TimedURLConnection can give up
 * after its timeout.
 */
abstract class StreamThread<T> extends Thread {
    /**
     * Volatile so that the polling thread sees the result written by run.
     */
    private volatile T stream;
    private volatile IOException exception;

    StreamThread() {
        // Daemon, so a thread stuck in open does not keep the JVM alive once the caller gives up.
        setDaemon(true);
    }

    abstract T open() throws IOException;

    @Override
    public void run() {
        try {
            stream = open();
        }
        catch (IOException ex) {
            exception = ex;
        }
        catch (Throwable t) {
            // Any other failure must end the caller's polling loop too
            exception = new IOException(t.toString(), t);
        }
    }

    /**
     * Neither connected nor in error means the stream is still being opened.
     */
    boolean isConnected() {
        return stream != null;
    }

    boolean isError() {
        return exception != null;
    }

    T getStream() {
        return stream;
    }

    IOException getException() {
        return exception;
    }
}
