/*
 * Event handed to HttpListener.connected, carrying the object that raised it.
 */
package com.elrorio.inet.http;

import java.util.EventObject;

public class HttpConnectedEvent extends EventObject {

    public HttpConnectedEvent(Object source, String url) {
        super(source);
    }
}
