/*
 * Models an fstat request that carries attribute presence flags after the handle. readFrom reads
 * the id, handle and flags in that order. writeTo emits the superclass fields and then the flags,
 * so output can be read back by readFrom.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpFstat;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpFstat2 extends SshFxpFstat {
    /**
     * Assigned once in the constructor after Toggles.requireNonNull, and returned as is by
     * getFlags.
     */
    private final AttributePresenceFlags2 flags;

    public static SftpPacket readFrom(InputStream in, String charset)
            throws IOException {
        long id = SshUint32.readLongFrom(in);
        byte[] handle = SshString.readValue(in);
        // The flags come last on the wire, after the handle.
        AttributePresenceFlags2 flags = (AttributePresenceFlags2) AttributePresenceFlags2
                .readFrom(in, charset);
        SftpPacket packet = new SshFxpFstat2(handle, flags);
        packet.setId(id);
        return packet;
    }

    public SshFxpFstat2(byte[] handle, AttributePresenceFlags2 flags) {
        super(handle);
        Toggles.requireNonNull(flags);
        this.flags = flags;
    }

    public AttributePresenceFlags2 getFlags() {
        return this.flags;
    }

    @Override
    public void writeTo(OutputStream out, String charset)
            throws IOException {
        super.writeTo(out, charset);
        // Flags must follow the superclass output; writing them first would not match readFrom. No
        // charset is passed to the flags.
        this.flags.writeTo(out);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(super.toString());
        // Adds the flags after the superclass description, separated by the text label.
        buf.append(text).append(this.flags);
        return buf.toString();
    }

    private static final String text = "".intern();
}
