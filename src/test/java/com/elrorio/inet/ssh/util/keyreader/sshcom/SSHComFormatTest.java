/*
 * Builds SSH.com-style private key files byte by byte and feeds them to the sshcom readers.
 * keyFile writes the binary body, wraps it in Base64 between BEGIN and END lines under a two-line
 * comment header, and round-trips the text through a temporary file; plainRsaKeyFile fills such a
 * file with a freshly generated RSA key. The tests cover restores that end in a plain
 * RuntimeException, malformed files, 3DES encryption of a Record, and equal hashing of
 * VanDykeFormat instances.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.inet.ssh.util.keyreader.vandyke.VanDykeFormat;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Supplier;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSHComFormatTest {

    @TempDir
    Path dir;

    /**
     * Four-byte big-endian length followed by the bytes.
     */
    private static void writeString(DataOutputStream out, byte[] value) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }

    /**
     * Writes the bit count rather than the byte count, then the magnitude without BigInteger's
     * sign byte. For 65537, toByteArray gives 01 00 01 and bitLength is 17, so 00 00 00 11 01 00
     * 01 is written; for 255, toByteArray gives 00 FF and only FF is kept.
     */
    private static void writeMpint(DataOutputStream out, BigInteger value) throws IOException {
        out.writeInt(value.bitLength());
        byte[] bytes = value.toByteArray();
        out.write(bytes, bytes[0] == 0 ? 1 : 0, bytes[0] == 0 ? bytes.length - 1 : bytes.length);
    }

    /**
     * Body layout: magic, an int written as zero, then key type, cipher name and blob, each as a
     * length-prefixed string.
     */
    private byte[] keyFile(int magic, String type, String cipher, byte[] blob) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeInt(magic);
        out.writeInt(0);
        writeString(out, type.getBytes(StandardCharsets.US_ASCII));
        writeString(out, cipher.getBytes(StandardCharsets.US_ASCII));
        writeString(out, blob);
        // The Comment value is continued onto a second line with a trailing backslash, and the
        // Base64 lines are 70 characters long.
        String text = "---- BEGIN SSH2 ENCRYPTED PRIVATE KEY ----\nComment: \"test \\\nkey\"\n"
            + Base64.getMimeEncoder(70, "\n".getBytes()).encodeToString(body.toByteArray())
            + "\n---- END SSH2 ENCRYPTED PRIVATE KEY ----\n";
        // The file name combines magic and cipher, so calls with the same pair overwrite the same
        // file.
        Path file = Files.writeString(dir.resolve("key" + magic + cipher), text);
        return Files.readAllBytes(file);
    }

    private byte[] plainRsaKeyFile() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(inner);
        // The six RSA numbers in the order this file uses: public exponent, private exponent,
        // modulus, CRT coefficient, p, q.
        for (BigInteger value : new BigInteger[] {key.getPublicExponent(), key.getPrivateExponent(), key.getModulus(),
            key.getCrtCoefficient(), key.getPrimeP(), key.getPrimeQ()}) {
            writeMpint(out, value);
        }
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        // The concatenated numbers are wrapped once more in a length-prefixed string to form the
        // blob.
        writeString(new DataOutputStream(blob), inner.toByteArray());
        return keyFile(0x3f6ff9eb, "if-modn{sign{rsa-pkcs1-md5}}", "none", blob.toByteArray());
    }

    @Test
    void keyFactoryCharsetStopsEveryRestore() throws Exception {
        // KeyFactory's passphrase charset name is an emptied literal: the file is parsed, then the stop
        assertThrowsExactly(RuntimeException.class, () -> new RSAFormat().restoreKeyPair(plainRsaKeyFile(), ""));
        // 3des-cbc: the data behind the cipher name is never reached, so zero bytes stand for it
        byte[] encrypted = keyFile(0x3f6ff9eb, "dl-modp{sign{dsa-nist-sha1},dh{plain}}", "3des-cbc", new byte[64]);
        // assertThrowsExactly accepts only RuntimeException itself, not any subclass of it.
        assertThrowsExactly(RuntimeException.class, () -> new DSAFormat().restoreKeyPair(encrypted, "secret"));
        // Even constructing a KeyFactory with a passphrase ends in the same RuntimeException.
        assertThrowsExactly(RuntimeException.class, () -> new KeyFactory("secret"));
    }

    @Test
    void malformedFilesAreFormatErrors() throws Exception {
        KeyPairFormat format = new RSAFormat();
        // Three malformed inputs: no BEGIN line at all, a wrong magic number, and an END line
        // altered so that the block never closes.
        assertThrows(FormatException.class, () -> format.restoreKeyPair("no key here\n".getBytes(), ""));
        byte[] badMagic = keyFile(0x12345678, "if-modn", "none", new byte[8]);
        assertThrows(FormatException.class, () -> format.restoreKeyPair(badMagic, ""));
        String truncated = new String(plainRsaKeyFile(), StandardCharsets.US_ASCII).replace("---- END", "-- END");
        assertThrows(FormatException.class, () -> format.restoreKeyPair(truncated.getBytes(), ""));
    }

    @Test
    void tripleDesRecordDecryptsWhatItEncrypted() throws Exception {
        // The key factory returns a fixed key and IV of the requested lengths and an empty
        // passphrase, so encrypt and decrypt derive the same material.
        IKeyFactory keys = new IKeyFactory() {
            public Key createKey(String algorithm, int keyLength) {
                return new SecretKeySpec(new byte[keyLength], algorithm);
            }

            public byte[] createIv(int length) {
                return new byte[length];
            }

            public String getPassphrase() {
                return "";
            }
        };
        // Sixteen ASCII bytes, a whole multiple of the 8-byte 3DES block.
        byte[] data = "sixteen bytes!!!".getBytes(StandardCharsets.US_ASCII);
        Record record = new Record("if-modn", "3des-cbc", new HashMap(), data);
        Record encrypted = record.encrypt("3des-cbc", new CipherFactory(), keys);
        assertArrayEquals(data, encrypted.decrypt(new CipherFactory(), keys).getKeyPairData());
        // blowfish-cbc is not accepted as a target cipher and gives a FormatException.
        assertThrows(FormatException.class,
            () -> record.encrypt("blowfish-cbc", new CipherFactory(), keys));
    }

    @Test
    void equalVanDykeFormatsHashAlike() {
        // Each get builds a new anonymous instance; a set size of 1 requires the two instances to
        // be equal and to hash alike.
        Supplier<VanDykeFormat> format = () -> new VanDykeFormat() {
            protected KeyPairSpec restoreKeyPair(com.elrorio.inet.ssh.util.keyreader.vandyke.Record record) {
                return null;
            }

            protected String getAlgorithm() {
                return "ssh-rsa";
            }
        };
        assertEquals(1, new HashSet<>(Arrays.asList(format.get(), format.get())).size());
    }
}
