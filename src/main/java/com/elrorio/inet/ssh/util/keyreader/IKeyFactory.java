package com.elrorio.inet.ssh.util.keyreader;

import java.security.Key;

/**
 * Derives the cipher key and IV that protect a stored private key.
 */
public interface IKeyFactory {

    /**
     * keyLength is in bytes; CipherFactory asks for 24 for DESede.
     */
    Key createKey(String algorithm, int keyLength);

    byte[] createIv(int length);

    String getPassphrase();
}
