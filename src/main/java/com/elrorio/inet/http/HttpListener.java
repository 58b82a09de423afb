package com.elrorio.inet.http;

import java.util.EventListener;

/**
 * Receives the events of an Http client.
 */
public interface HttpListener extends EventListener {

    /**
     * Each callback gets its own event type; an implementation must supply all three.
     */
    void connected(HttpConnectedEvent event);

    void progress(HttpProgressEvent event);

    void disconnected(HttpDisconnectedEvent event);
}
