package com.elrorio.inet.ssh.transport;

import java.io.IOException;

/**
 * A failure of the SSH transport layer (protocol error, disconnect, bad MAC ...).
 */
public class TransportException extends IOException {

    public TransportException(String message) {
        super(message);
    }

    /**
     * The cause's message becomes this exception's message, so cause must not be null.
     */
    public TransportException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
