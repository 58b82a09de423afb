package com.elrorio.inet.ftp;

/**
 * An FtpListener that is also told of failed transfers.
 */
public interface FtpErrorListener extends FtpListener {

    /**
     * Called from FtpErrorEvent.accept and by the transfer items after a file fails.
     */
    void error(FtpErrorEvent event);
}
