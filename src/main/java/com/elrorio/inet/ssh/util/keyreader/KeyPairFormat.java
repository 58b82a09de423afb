package com.elrorio.inet.ssh.util.keyreader;

import java.security.KeyPair;

/**
 * A private key file format.
 */
public interface KeyPairFormat {

    /**
     * passphrase is used for encrypted key data; SSHComFormat rejects a null one.
     */
    KeyPair restoreKeyPair(byte[] keyData, String passphrase) throws FormatException;
}
