package com.elrorio.inet.ftps;

import javax.net.ssl.SSLSession;

/**
 * Checks the certificate of an FTPS server once the TLS handshake is done.
 */
public interface FtpsCertificateVerifier {

    /**
     * True when the certificate needs no further check; startTls then skips verify.
     */
    boolean authorized();

    void verify(SSLSession session);
}
