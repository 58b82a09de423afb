/*
 * NAME reply of version 4: the same count-prefixed entry list as SshFxpName, but readFrom parses
 * each entry with SftpName2. The static readFrom hides the parent's, so the reflective
 * SftpPacket.readFrom picks this layout when given this class; writing is inherited and lets each
 * entry write itself.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

/** NAME of version 4: entries without the long name. */
public class SshFxpName2 extends SshFxpName {

  /**
   * Mirrors SshFxpName.readFrom step by step, differing only in the entry parser and the packet
   * class built.
   */
  public static SftpPacket readFrom(InputStream in, String charset) throws IOException {
    long id = SshUint32.readLongFrom(in);
    SftpName[] names = new SftpName[SshUint32.readIntFrom(in)];
    for (int i = 0; i < names.length; i++) {
      names[i] = SftpName2.readFrom(in, charset);
    }
    SftpPacket packet = new SshFxpName2(names);
    packet.setId(id);
    return packet;
  }

  public SshFxpName2(SftpName[] names) {
    super(names);
  }
}
