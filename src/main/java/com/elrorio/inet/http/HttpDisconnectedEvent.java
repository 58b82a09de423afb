/*
 * Event handed to HttpListener.disconnected, carrying the object that raised it.
 */
package com.elrorio.inet.http;

import java.util.EventObject;

public class HttpDisconnectedEvent extends EventObject {

    public HttpDisconnectedEvent(Object source, String url) {
        super(source);
    }
}
