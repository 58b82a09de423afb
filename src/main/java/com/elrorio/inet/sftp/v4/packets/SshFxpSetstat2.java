/*
 * Decodes a setstat request from a request id, a charset-decoded path and version-2 attributes,
 * then sets the id on the packet it builds.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpSetstat;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

public class SshFxpSetstat2 extends SshFxpSetstat {
    public static SftpPacket readFrom(InputStream in, String charset)
            throws IOException {
        long id = SshUint32.readLongFrom(in);
        // Java evaluates arguments left to right, so the path is read before the attributes,
        // matching their wire order.
        SftpPacket packet = new SshFxpSetstat2(SshString.readValue(in, charset),
                (SftpFileAttributes2) SftpFileAttributes2.readFrom(in,
                        charset));
        // The constructor has no id parameter, so the id is assigned here.
        packet.setId(id);
        return packet;
    }

    public SshFxpSetstat2(String path, SftpFileAttributes2 attrs) {
        super(path, attrs);
    }
}
