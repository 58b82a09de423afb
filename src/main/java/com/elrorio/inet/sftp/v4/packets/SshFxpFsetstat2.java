/*
 * Decodes an fsetstat request whose wire order is request id, handle bytes and version-2
 * attributes, then builds a packet and tags it with the id.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpFsetstat;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

public class SshFxpFsetstat2 extends SshFxpFsetstat {
    public static SftpPacket readFrom(InputStream in, String charset)
            throws IOException {
        long id = SshUint32.readLongFrom(in);
        // The handle is kept as raw bytes; only the attributes use charset.
        byte[] handle = SshString.readValue(in);
        // This cast throws ClassCastException if readFrom returns attributes of another class.
        SftpFileAttributes2 attributes2 = (SftpFileAttributes2) SftpFileAttributes2
                .readFrom(in, charset);
        SftpPacket packet = new SshFxpFsetstat2(handle, attributes2);
        packet.setId(id);
        return packet;
    }

    public SshFxpFsetstat2(byte[] handle, SftpFileAttributes2 attrs) {
        super(handle, attrs);
    }
}
