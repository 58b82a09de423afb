/*
 * OPEN request of version 4: readFrom parses id, path and a discarded pflags word just as
 * SshFxpOpen does, but reads the attributes with SftpFileAttributes2. writeTo is inherited and
 * passes through the attributes object, so these attributes go back out in the version 4 layout.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpOpen;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

/** OPEN of version 4: the version 3 layout with version 4 attributes. */
public class SshFxpOpen2 extends SshFxpOpen {

  public static SftpPacket readFrom(InputStream in, String charset) throws IOException {
    long id = SshUint32.readLongFrom(in);
    String path = SshString.readValue(in, charset);
    SshUint32.readIntFrom(in);
    SftpPacket packet = new SshFxpOpen2(path, new JFileOpenFlags(), new JAcl.Mask(),
        (SftpFileAttributes2) SftpFileAttributes2.readFrom(in, charset));
    packet.setId(id);
    return packet;
  }

  public SshFxpOpen2(String path, JFileOpenFlags flags, JAcl.Mask accessMask, SftpFileAttributes2 attrs) {
    super(path, flags, accessMask, attrs);
  }
}
