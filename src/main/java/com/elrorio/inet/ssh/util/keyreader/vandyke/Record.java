/*
 * Carries the parts of a parsed key file as fixed values. The constructor copies the header map
 * and all three byte arrays, and the getters return new array copies, so neither the caller nor a
 * reader can change the stored bytes later.
 */
package com.elrorio.inet.ssh.util.keyreader.vandyke;

import java.util.HashMap;
import java.util.Map;

/**
 * The parts of a key file in the VanDyke format: headers, public exponent, modulus and the
 * (possibly encrypted) private part.
 */
public class Record {

    private final String algorithm;
    private final String encryptionAlgorithm;
    private final Map headers;
    private final byte[] exponent;
    private final byte[] modulus;
    private final byte[] encrypted;

    public Record(String algorithm, String encryptionAlgorithm, Map headers, byte[] exponent, byte[] modulus,
            byte[] encrypted) {
        this.algorithm = algorithm;
        this.encryptionAlgorithm = encryptionAlgorithm;
        // Copies the map, so later changes to the caller's map do not show here.
        this.headers = new HashMap(headers);
        this.exponent = exponent.clone();
        this.modulus = modulus.clone();
        this.encrypted = encrypted.clone();
    }

    public boolean isEncrypted() {
        // Any cipher name other than "none", compared ignoring case, counts as encrypted, and so
        // does a null name.
        return !"none".equalsIgnoreCase(encryptionAlgorithm);
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public String getHeader(String name) {
        // Returns null for a header that is not there; the cast expects every stored value to be a
        // String.
        return (String) headers.get(name);
    }

    public byte[] getExponent() {
        return exponent.clone();
    }

    public byte[] getModulus() {
        return modulus.clone();
    }

    public byte[] getEncrypted() {
        return encrypted.clone();
    }
}
