/*
 * Writes SSH wire types on top of DataOutputStream, which still supplies writeByte and
 * writeBoolean for one-byte fields.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Writes the SSH data types (RFC 4251 section 5) to a stream.
 */
public class SshWriter extends DataOutputStream {

    public SshWriter(OutputStream out) {
        super(out);
    }

    public void writeString(byte[] value) throws IOException {
        SshString.writeValue(value, this);
    }

    /** Writes a string as UTF-8. */
    public void writeString(String value) throws IOException {
        writeString(value.getBytes(StandardCharsets.UTF_8));
    }

    public void writeUint32(long value) throws IOException {
        SshUint32.writeLongTo(value, this);
    }

    public void writeMpint(BigInteger value) throws IOException {
        // Zero is written as an empty string, as mpint requires. Other values use the minimal
        // two's complement form, so 128 becomes the two bytes 00 80, with a leading zero for the
        // sign.
        writeString(value.signum() == 0 ? new byte[0] : value.toByteArray());
    }
}
