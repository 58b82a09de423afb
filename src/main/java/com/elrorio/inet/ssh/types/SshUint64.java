/*
 * Reads and writes a 64-bit big-endian value as two uint32 halves, high half first.
 */
package com.elrorio.inet.ssh.types;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SSH {@code uint64} type (RFC 4251 section 5), big-endian.
 */
public final class SshUint64 {

    private SshUint64() {
    }

    public static long readLongFrom(InputStream in) throws IOException {
        // Java evaluates the left operand first, so the high half is read first; each half is
        // non-negative, so the OR carries no sign bits.
        return (SshUint32.readLongFrom(in) << 32) | SshUint32.readLongFrom(in);
    }

    public static void writeLongTo(long value, OutputStream out) throws IOException {
        // The unsigned shift keeps the top 32 bits free of sign extension.
        SshUint32.writeLongTo(value >>> 32, out);
        SshUint32.writeLongTo(value & 0xffffffffL, out);
    }
}
