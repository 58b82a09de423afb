/*
 * Reads and writes SSH strings as a uint32 length followed by that many bytes. The String
 * overloads convert through a named charset.
 */
package com.elrorio.inet.ssh.types;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SSH {@code string} type (RFC 4251 section 5): uint32 length and the bytes.
 */
public final class SshString {

    private SshString() {
    }

    public static byte[] readValue(InputStream in) throws IOException {
        long length = SshUint32.readLongFrom(in);
        // A uint32 length can reach 4294967295, so lengths that do not fit this bound are refused
        // before any array is allocated.
        if (length > Integer.MAX_VALUE - 8) {
            throw new IOException("string length " + length);
        }
        byte[] value = new byte[(int) length];
        int offset = 0;
        // read may return fewer bytes than asked, so the loop repeats until the array is full; -1
        // before that means the string was cut short.
        while (offset < value.length) {
            int count = in.read(value, offset, value.length - offset);
            if (count < 0) {
                throw new EOFException();
            }
            offset += count;
        }
        return value;
    }

    public static String readValue(InputStream in, String charset) throws IOException {
        return new String(readValue(in), charset);
    }

    public static void writeValue(byte[] value, OutputStream out) throws IOException {
        // The length written is the byte count after charset encoding, not the character count.
        SshUint32.writeLongTo(value.length, out);
        out.write(value);
    }

    public static void writeValue(String value, String charset, OutputStream out) throws IOException {
        writeValue(value.getBytes(charset), out);
    }
}
