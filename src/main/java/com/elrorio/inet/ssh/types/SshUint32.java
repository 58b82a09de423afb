/*
 * Converts between four big-endian bytes and Java numbers. Reading returns a long so values above
 * 2^31-1 stay positive, and the int variants treat the same 32 bits as signed.
 */
package com.elrorio.inet.ssh.types;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SSH {@code uint32} type (RFC 4251 section 5), big-endian.
 */
public final class SshUint32 {

    private SshUint32() {
    }

    public static long readLongFrom(InputStream in) throws IOException {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            // Example: the bytes 00 00 01 02 give (1 << 8) | 2 = 258.
            value = (value << 8) | SshByte.readIntFrom(in);
        }
        return value;
    }

    public static int readIntFrom(InputStream in) throws IOException {
        // The cast keeps the low 32 bits, so FF FF FF FF reads as -1.
        return (int) readLongFrom(in);
    }

    public static void writeLongTo(long value, OutputStream out) throws IOException {
        // Only the low 32 bits of value are written; higher bits are dropped.
        out.write(new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value });
    }

    public static void writeIntTo(int value, OutputStream out) throws IOException {
        // The mask turns -1 into 4294967295, which is written as FF FF FF FF.
        writeLongTo(value & 0xffffffffL, out);
    }
}
