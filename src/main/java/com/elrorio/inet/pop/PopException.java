package com.elrorio.inet.pop;

/**
 * Signals a POP3 failure: an -ERR reply, a lost connection or a failed login.
 */
public class PopException extends Exception {
    public PopException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as an IOException, as the cause.
     */
    public PopException(String message, Throwable cause) {
        super(message, cause);
    }
}
