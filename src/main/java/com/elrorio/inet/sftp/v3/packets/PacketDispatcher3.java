/*
 * Adds handlers for readlink and symlink requests on top of the rename-capable dispatcher; each
 * returns the reply packet.
 */
package com.elrorio.inet.sftp.v3.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.v2.packets.PacketDispatcher2;

import java.io.IOException;

public interface PacketDispatcher3 extends PacketDispatcher2 {

  SftpPacket onSshFxpReadlink(SshFxpReadlink packet) throws IOException;

  SftpPacket onSshFxpSymlink(SshFxpSymlink packet) throws IOException;
}
