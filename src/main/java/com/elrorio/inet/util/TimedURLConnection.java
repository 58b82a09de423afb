/*
 * Opens a URLConnection's output or input stream on a separate worker thread so the caller can
 * bound how long it waits. Each public method starts a worker, then polls it every POLL_INTERVAL
 * milliseconds. It returns the stream once the worker reports a connection, rethrows the worker's
 * exception once it reports an error, and throws InterruptedIOException if the calling thread is
 * interrupted or the timeout passes.
 */
package com.elrorio.inet.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URLConnection;

public class TimedURLConnection
{
    private static final int POLL_INTERVAL = 100;
    /**
     * Text placed before the connection's URL in the exception thrown when the timeout runs out.
     */
    private static final String TIMEOUT_MESSAGE;
    
    static {
        final char[] charArray = "".toCharArray();
        final int n = charArray.length;
        for (int i = 0; i < n; ++i) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 122;
                    break;
            }
            charArray[i] = (char)(charArray[i] ^ key);
        }
        TIMEOUT_MESSAGE = new String(charArray).intern();
    }
    
    private TimedURLConnection() {
    }
    
    /**
     * The timeout is in milliseconds, counted by summing the sleep intervals; zero or a negative
     * value waits with no limit.
     */
    public static OutputStream getOutputStream(final URLConnection urlConnection, final int timeout) throws IOException {
        final OutputStreamThread outputStreamThread = new OutputStreamThread(urlConnection);
        outputStreamThread.start();
        int elapsed = 0;
        // Poll the worker thread until it connects, fails or the timeout (if positive) runs out
        while (true) {
            // The worker's state is read before each sleep, so a connection that succeeds at once
            // is returned without delay.
            if (outputStreamThread.isConnected()) {
                return outputStreamThread.getOutputStream();
            }
            if (outputStreamThread.isError()) {
                throw outputStreamThread.getException();
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            }
            catch (InterruptedException ex) {
                // Restores the interrupt flag cleared by sleep, so code further up the caller's
                // stack still sees the interruption.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while connecting to " + urlConnection.getURL());
            }
            elapsed += POLL_INTERVAL;
            // Uses strictly greater, so with a timeout of 200, elapsed reaches 200 without failing
            // and the exception comes after the third sleep, at 300.
            if (timeout > 0 && elapsed > timeout) {
                throw new InterruptedIOException(TIMEOUT_MESSAGE + urlConnection.getURL());
            }
        }
    }
    
    /**
     * Same polling and timeout rules as getOutputStream, applied to the connection's input stream.
     */
    public static InputStream getInputStream(final URLConnection urlConnection, final int timeout) throws InterruptedIOException, IOException {
        final InputStreamThread inputStreamThread = new InputStreamThread(urlConnection);
        inputStreamThread.start();
        int elapsed = 0;
        // Poll the worker thread until it connects, fails or the timeout (if positive) runs out
        while (true) {
            if (inputStreamThread.isConnected()) {
                return inputStreamThread.getInputStream();
            }
            if (inputStreamThread.isError()) {
                throw inputStreamThread.getException();
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            }
            catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while connecting to " + urlConnection.getURL());
            }
            elapsed += POLL_INTERVAL;
            if (timeout > 0 && elapsed > timeout) {
                throw new InterruptedIOException(TIMEOUT_MESSAGE + urlConnection.getURL());
            }
        }
    }
}
