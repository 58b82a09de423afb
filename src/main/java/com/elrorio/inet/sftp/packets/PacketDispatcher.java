/*
 * Server-side visitor over request packets: a Dispatchable request calls back the one of these ten
 * handlers that matches its own type, and the handler returns the reply packet to send.
 * Version-specific dispatchers extend this interface with handlers for further request types.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;

import java.io.IOException;

/** Server-side handler of request packets; each method returns the reply. */
public interface PacketDispatcher {

  SftpPacket onSshFxpClose(SshFxpClose packet) throws IOException;

  SftpPacket onSshFxpFsetstat(SshFxpFsetstat packet) throws IOException;

  SftpPacket onSshFxpFstat(SshFxpFstat packet) throws IOException;

  SftpPacket onSshFxpRead(SshFxpRead packet) throws IOException;

  SftpPacket onSshFxpReaddir(SshFxpReaddir packet) throws IOException;

  SftpPacket onSshFxpRealpath(SshFxpRealpath packet) throws IOException;

  SftpPacket onSshFxpRemove(SshFxpRemove packet) throws IOException;

  SftpPacket onSshFxpRmdir(SshFxpRmdir packet) throws IOException;

  SftpPacket onSshFxpSetstat(SshFxpSetstat packet) throws IOException;

  SftpPacket onSshFxpStat(SshFxpStat packet) throws IOException;
}
