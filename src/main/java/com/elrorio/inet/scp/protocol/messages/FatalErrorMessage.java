package com.elrorio.inet.scp.protocol.messages;

/**
 * A fatal error reported by the peer; the transfer ends.
 */
public class FatalErrorMessage implements Message {

    public final String message;

    public FatalErrorMessage(String message) {
        // A null message is rejected at once; an empty one is accepted.
        if (message == null) throw new NullPointerException("message");
        this.message = message;
    }
}
