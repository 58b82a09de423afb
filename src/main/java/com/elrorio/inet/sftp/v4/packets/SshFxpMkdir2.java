/*
 * Decodes a mkdir request as a request id, a charset-decoded path and version-2 attributes for the
 * new directory, and returns a packet tagged with that id.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpMkdir;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

public class SshFxpMkdir2 extends SshFxpMkdir {
    public static SftpPacket readFrom(InputStream in, String charset)
            throws IOException {
        long id = SshUint32.readLongFrom(in);
        // The path is read before the attributes because that is its position on the wire.
        String path = SshString.readValue(in, charset);
        // ClassCastException results if readFrom returns a different attribute class.
        SftpFileAttributes2 attributes2 = (SftpFileAttributes2) SftpFileAttributes2
                .readFrom(in, charset);
        SftpPacket packet = new SshFxpMkdir2(path, attributes2);
        // The id is set after construction since the constructor has no id parameter.
        packet.setId(id);
        return packet;
    }

    public SshFxpMkdir2(String path, SftpFileAttributes2 attrs) {
        super(path, attrs);
    }
}
