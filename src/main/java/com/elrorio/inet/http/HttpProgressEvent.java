package com.elrorio.inet.http;

import java.util.EventObject;

/**
 * Progress of a transfer: the running total of bytes, and the direction (1 = sending, 0 = receiving).
 */
public class HttpProgressEvent extends EventObject {

    /**
     * EventObject rejects a null source with an IllegalArgumentException.
     */
    public HttpProgressEvent(Object source, String url, long bytes, int direction) {
        super(source);
    }
}
