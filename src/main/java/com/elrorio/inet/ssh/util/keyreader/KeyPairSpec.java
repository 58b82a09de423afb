/*
 * Holds a public and a private KeySpec together with their algorithm name, and turns them into a
 * KeyPair through a JCA KeyFactory for that algorithm.
 */
package com.elrorio.inet.ssh.util.keyreader;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.spec.KeySpec;

/**
 * The public and private key specifications of a key pair and their JCA algorithm.
 */
public class KeyPairSpec {

    private final String algorithm;
    private final KeySpec publicKeySpec;
    private final KeySpec privateKeySpec;

    public KeyPairSpec(String algorithm, KeySpec publicKeySpec, KeySpec privateKeySpec) {
        this.algorithm = algorithm;
        this.publicKeySpec = publicKeySpec;
        this.privateKeySpec = privateKeySpec;
    }

    public KeyPair toKeyPair() throws GeneralSecurityException {
        // An unknown algorithm name raises NoSuchAlgorithmException, and a spec that does not fit
        // the algorithm raises InvalidKeySpecException; both are GeneralSecurityExceptions.
        KeyFactory factory = KeyFactory.getInstance(algorithm);
        return new KeyPair(factory.generatePublic(publicKeySpec), factory.generatePrivate(privateKeySpec));
    }
}
