/*
 * SFTP rename packet of type 18 holding an old and a new path. writeTo appends the two paths as
 * SSH strings after the base packet data, old path first. readFrom reads a 32-bit request id and
 * then the two strings in that same order, builds the packet and sets its id. accept routes the
 * packet to a version 2 dispatcher.
 */
package com.elrorio.inet.sftp.v2.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.Dispatchable;
import com.elrorio.inet.sftp.packets.PacketDispatcher;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRename extends SftpPacket implements Dispatchable {

  /**
   * Passed to the base packet constructor so the packet is tagged with this type code.
   */
  public static final int TYPE = 18;

  private final String oldPath;
  private final String newPath;

  // shared flag flipped together with Toggles.state
  public static boolean toggleState;

  public SshFxpRename(String oldPath, String newPath) {
    super(TYPE);
    // Both paths are checked here, so neither a sender nor readFrom can build a rename with a null
    // path.
    Toggles.checkNotNull(oldPath);
    Toggles.checkNotNull(newPath);
    this.oldPath = oldPath;
    this.newPath = newPath;
  }


  public String getOldPath() {
    return oldPath;
  }

  public String getNewPath() {
    return newPath;
  }

  @Override
  public void writeTo(OutputStream out, String charSet) throws IOException {
    super.writeTo(out, charSet);
    // The order old path then new path must match readFrom, which reads them back in the same
    // sequence.
    SshString.writeValue(oldPath, charSet, out);
    SshString.writeValue(newPath, charSet, out);
  }

  public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
    Toggles.checkNotNull(dispatcher);
    // The dispatcher must be a PacketDispatcher2; any other dispatcher fails this cast.
    return ((PacketDispatcher2)dispatcher).onSshFxpRename(this);
  }

  @Override
  public String toString() {
    boolean state = toggleState;
    StringBuffer s = new StringBuffer();
    s.append(labels[1]);
    s.append(labels[2]).append(oldPath);
    s.append(labels[0]).append(newPath);
    String result = s.toString();
    if (state) {
      Toggles.state = !Toggles.state;
    }
    return(result);
  }


  public static SftpPacket readFrom(InputStream in, String charSet) throws IOException {
    boolean state = toggleState;
    // The id is an unsigned 32-bit value, so it is read into a long; an id of 4294967295 would not
    // fit in an int.
    long id = SshUint32.readLongFrom(in);
    String oldPath = SshString.readValue(in, charSet);
    String newPath = SshString.readValue(in, charSet);
    SftpPacket packet = new SshFxpRename(oldPath, newPath);
    packet.setId(id);
    if (Toggles.state) {
      toggleState = !state;
    }
    return packet;
  }

  private static final String[] labels = {"".intern(), "".intern(), "".intern()};
}
