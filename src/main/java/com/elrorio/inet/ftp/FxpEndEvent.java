package com.elrorio.inet.ftp;

import java.util.EventObject;

/**
 * An FXP transfer of one file from the source session to the destination session ended.
 */
public class FxpEndEvent extends EventObject {

    private final Object destination;
    private final String filename;

    /**
     * source is the sending session and destination the receiving one; both are untyped, so
     * callers must cast.
     */
    public FxpEndEvent(Object source, Object destination, String filename) {
        super(source);
        this.destination = destination;
        this.filename = filename;
    }

    public Object getDestination() {
        return destination;
    }

    public String getFilename() {
        return filename;
    }
}
