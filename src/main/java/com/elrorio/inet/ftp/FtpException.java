package com.elrorio.inet.ftp;

/**
 * Signals a failed FTP operation: an error reply (4xx/5xx) or a broken connection.
 */
public class FtpException extends Exception {

    public FtpException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception as the cause, with its own message.
     */
    public FtpException(String message, Exception cause) {
        super(message, cause);
    }

    public FtpException(Exception cause) {
        super(cause);
    }
}
