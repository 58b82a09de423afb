/*
 * Reads an armored private key. restoreKeyPair first finds the begin and end lines, collects the
 * header lines and the Base64 body, and decodes the body into a magic number, a key type, a cipher
 * name and a key blob. It then has the record decrypted with the cipher factory and a KeyFactory
 * built from the passphrase. Subclasses name the algorithm they accept and turn the resulting
 * record into a KeyPairSpec, which is then built into a KeyPair. Parse, decode and key errors all
 * surface as FormatException with the original message.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.util.Toggles;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Private key pair in the SSH.com format: an armored (RFC 4716 style) Base64 record holding
 * the key type, the cipher name and the (possibly encrypted) key data.
 */
public abstract class SSHComFormat implements KeyPairFormat {

    private static final String BEGIN = "---- BEGIN SSH2 ENCRYPTED PRIVATE KEY ----";
    private static final String END = "---- END SSH2 ENCRYPTED PRIVATE KEY ----";
    private static final int MAGIC = 0x3f6ff9eb;

    private final CipherFactory cipherFactory = new CipherFactory();

    protected abstract String getAlgorithm();

    protected abstract KeyPairSpec restoreKeyPair(Record record) throws IOException;

    public KeyPair restoreKeyPair(byte[] keyData, String passphrase) throws FormatException {
        Toggles.checkNotNull(keyData);
        Toggles.checkNotNull(passphrase);
        Record record = readRecord(keyData).decrypt(cipherFactory, new KeyFactory(passphrase));
        // This is a case-insensitive substring test, so a record type "ABC-x" passes when
        // getAlgorithm returns "abc".
        if (!record.getAlgorithm().toLowerCase().contains(getAlgorithm().toLowerCase())) {
            throw new FormatException("not a " + getAlgorithm() + " key: " + record.getAlgorithm());
        }
        try {
            return restoreKeyPair(record).toKeyPair();
        }
        catch (IOException | GeneralSecurityException e) {
            // Only the message is kept; the cause is not attached to the FormatException.
            throw new FormatException(e.getMessage());
        }
    }

    private Record readRecord(byte[] keyData) throws FormatException {
        try {
            BufferedReader reader = new BufferedReader(
                new StringReader(new String(keyData, StandardCharsets.ISO_8859_1)));
            String line = reader.readLine();
            // Lines before the trimmed BEGIN line are skipped, so text before the armor is
            // allowed.
            while (line != null && !line.trim().equals(BEGIN)) {
                line = reader.readLine();
            }
            if (line == null) {
                throw new FormatException("no " + BEGIN);
            }
            Map headers = new HashMap();
            StringBuilder body = new StringBuilder();
            while ((line = reader.readLine()) != null && !line.trim().equals(END)) {
                int colon = line.indexOf(':');
                // A line counts as a header only while no body line has been seen; after that,
                // lines with colons go into the body too. colon > 0 rejects lines that start with
                // ':'.
                if (body.length() == 0 && colon > 0) {
                    String name = line.substring(0, colon).trim();
                    String value = line.substring(colon + 1).trim();
                    // A trailing backslash continues the value on the next line: "C: ab\" then
                    // "cd" gives "abcd". If input ends first, the backslash stays and the END
                    // check below fails.
                    while (value.endsWith("\\") && (line = reader.readLine()) != null) {
                        value = value.substring(0, value.length() - 1) + line.trim();
                    }
                    headers.put(name, value);
                }
                else {
                    body.append(line.trim());
                }
            }
            if (line == null) {
                // line is null only when input ran out before the END line.
                throw new FormatException("no " + END);
            }
            // The body is the trimmed lines joined with no separators; characters outside the
            // Base64 alphabet raise IllegalArgumentException, which is caught below.
            DataReader data = new DataReader(new ByteArrayInputStream(Base64.getDecoder().decode(body.toString())));
            if (data.readInt() != MAGIC) {
                throw new FormatException("bad magic number");
            }
            data.readInt();
            // After the two ints come three strings: the key type, the cipher name and the key
            // blob.
            String type = new String(data.readStringAsByteArray(), StandardCharsets.US_ASCII);
            String cipher = new String(data.readStringAsByteArray(), StandardCharsets.US_ASCII);
            return new Record(type, cipher, headers, data.readStringAsByteArray());
        }
        catch (IOException | IllegalArgumentException e) {
            // I/O errors, including data that ends early, and invalid Base64 both become
            // FormatException.
            throw new FormatException(e.getMessage());
        }
    }
}
