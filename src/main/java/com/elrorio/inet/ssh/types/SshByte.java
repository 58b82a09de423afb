/*
 * Reads and writes one SSH byte as an int from 0 to 255, and turns end of stream into an
 * EOFException instead of returning -1.
 */
package com.elrorio.inet.ssh.types;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SSH {@code byte} type (RFC 4251 section 5).
 */
public final class SshByte {

    private SshByte() {
    }

    public static int readIntFrom(InputStream in) throws IOException {
        int value = in.read();
        if (value < 0) {
            throw new EOFException();
        }
        return value;
    }

    public static void writeIntTo(int value, OutputStream out) throws IOException {
        // OutputStream.write keeps only the low 8 bits, so 256 is written as 0.
        out.write(value);
    }
}
