/*
 * Models a stat request holding a path plus attribute presence flags. readFrom reads the id, the
 * path and the flags in that order. writeTo writes the superclass fields and then the flags, so
 * encoding and decoding match.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpStat;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpStat2 extends SshFxpStat {
    /**
     * Assigned once after Toggles.requireNonNull, and exposed unchanged by getFlags.
     */
    private final AttributePresenceFlags2 flags;

    public static SftpPacket readFrom(InputStream in, String charset)
            throws IOException {
        long id = SshUint32.readLongFrom(in);
        // Arguments are evaluated left to right, so the path is consumed before the flags, as on
        // the wire.
        SftpPacket packet = new SshFxpStat2(SshString.readValue(in, charset),
                (AttributePresenceFlags2) AttributePresenceFlags2.readFrom(in,
                        charset));
        packet.setId(id);
        return packet;
    }

    public SshFxpStat2(String path, AttributePresenceFlags2 flags) {
        // Only the path reaches the superclass; the flags are stored in this class.
        super(path);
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
        // The flags are written after the superclass output to mirror readFrom, with no charset.
        this.flags.writeTo(out);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(super.toString());
        // The flags are appended after the superclass description.
        buf.append(text).append(this.flags);
        return buf.toString();
    }

    private static final String text = "".intern();
}
