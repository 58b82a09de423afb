/*
 * Decodes an attributes reply by reading a uint32 request id and then version-2 file attributes,
 * and wraps them in a packet tagged with that id.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpAttrs;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

public class SshFxpAttrs2 extends SshFxpAttrs {
    public static SftpPacket readFrom(InputStream in, String charset)
            throws IOException {
        // The id is read into a long, so unsigned values above Integer.MAX_VALUE stay positive.
        long id = SshUint32.readLongFrom(in);
        SftpPacket packet = new SshFxpAttrs2(
                (SftpFileAttributes2) SftpFileAttributes2.readFrom(in, charset));
        // The constructor takes no id, so it is set after construction.
        packet.setId(id);
        return packet;
    }

    public SshFxpAttrs2(SftpFileAttributes2 attrs) {
        super(attrs);
    }
}
