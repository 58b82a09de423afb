package com.elrorio.inet.ftp;

import java.util.EventObject;

/**
 * An FXP transfer of one file from the source session to the destination session failed.
 */
public class FxpFailedEvent extends EventObject {

    private final Object destination;
    private final String filename;
    private final Exception exception;

    /**
     * exception holds the cause of the failure; source and destination are the two sessions,
     * passed untyped.
     */
    public FxpFailedEvent(Object source, Object destination, String filename, Exception exception) {
        super(source);
        this.destination = destination;
        this.filename = filename;
        this.exception = exception;
    }

    public Object getDestination() {
        return destination;
    }

    public String getFilename() {
        return filename;
    }

    public Exception getException() {
        return exception;
    }
}
