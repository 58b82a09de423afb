/*
 * Turns an SSH cipher name into an initialized JCA Cipher whose key and IV come from an
 * IKeyFactory. The only name accepted is 3des-cbc, in any letter case.
 */
package com.elrorio.inet.ssh.util.keyreader;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Creates the JCA cipher for an SSH cipher name ("3des-cbc").
 */
public class CipherFactory {

    public Cipher createDecipher(String sshName, IKeyFactory keyFactory) throws GeneralSecurityException {
        return create(Cipher.DECRYPT_MODE, sshName, keyFactory);
    }

    public Cipher createEncipher(String sshName, IKeyFactory keyFactory) throws GeneralSecurityException {
        return create(Cipher.ENCRYPT_MODE, sshName, keyFactory);
    }

    private Cipher create(int mode, String sshName, IKeyFactory keyFactory) throws GeneralSecurityException {
        if (!"3des-cbc".equalsIgnoreCase(sshName)) {
            throw new NoSuchAlgorithmException("unsupported cipher " + sshName);
        }
        // With NoPadding, the data length must already be a multiple of the 8-byte block, or the
        // cipher rejects it.
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        // Asks the factory for a 24-byte DESede key, which is three 8-byte DES keys, and an 8-byte
        // IV to match the block size.
        cipher.init(mode, keyFactory.createKey("DESede", 24), new IvParameterSpec(keyFactory.createIv(8)));
        return cipher;
    }
}
