/*
 * Extends the base request dispatcher with a handler for rename requests that returns the reply.
 */
package com.elrorio.inet.sftp.v2.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.PacketDispatcher;

import java.io.IOException;

public interface PacketDispatcher2 extends PacketDispatcher {

  SftpPacket onSshFxpRename(SshFxpRename packet) throws IOException;
}
