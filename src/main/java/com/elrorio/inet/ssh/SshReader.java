/*
 * Reads SSH wire types on top of DataInputStream, whose readInt, readByte and similar methods stay
 * available alongside these.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Reads the SSH data types (RFC 4251 section 5) from a stream.
 */
public class SshReader extends DataInputStream {

    public SshReader(InputStream in) {
        super(in);
    }

    /**
     * Reads from an in-memory array, such as one message payload.
     */
    public SshReader(byte[] data) {
        super(new ByteArrayInputStream(data));
    }

    public byte[] readStringAsByteArray() throws IOException {
        return SshString.readValue(this);
    }

    /** Reads a string as UTF-8. */
    public String readString() throws IOException {
        return new String(readStringAsByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Returned as a long because a uint32 may exceed Integer.MAX_VALUE.
     */
    public long readUint32() throws IOException {
        return SshUint32.readLongFrom(this);
    }

    public BigInteger readMpint() throws IOException {
        // The string bytes are taken as a big-endian two's complement value, the encoding the
        // mpint type defines.
        return new BigInteger(readStringAsByteArray());
    }

    /** Reads the rest of the stream. */
    public byte[] readRemaining() throws IOException {
        return readAllBytes();
    }
}
