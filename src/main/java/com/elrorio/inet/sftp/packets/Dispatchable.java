package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;

import java.io.IOException;

/** A request packet a server-side {@link PacketDispatcher} can handle. */
public interface Dispatchable {

  /**
   * Double dispatch: each packet calls the dispatcher method for its own type and returns that
   * reply.
   */
  SftpPacket accept(PacketDispatcher dispatcher) throws IOException;
}
