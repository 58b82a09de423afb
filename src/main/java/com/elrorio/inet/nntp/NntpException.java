package com.elrorio.inet.nntp;

/**
 * Signals an NNTP failure: an error reply, a lost connection or a failed authentication.
 */
public class NntpException extends Exception {
    public NntpException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as an IOException, as the cause.
     */
    public NntpException(String message, Throwable cause) {
        super(message, cause);
    }
}
