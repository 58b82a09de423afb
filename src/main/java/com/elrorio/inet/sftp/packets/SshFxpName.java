/*
 * NAME reply carrying a list of entries: after the request id comes a uint32 count and then that
 * many entries, each parsed and written by SftpName. readFrom and writeTo keep the same order, so
 * the count always equals the number of entries that follow.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class SshFxpName extends SftpPacket {

  public static final int TYPE = 104;

  public static SftpPacket readFrom(InputStream in, String charset) throws IOException {
    long id = SshUint32.readLongFrom(in);
    // The count word sizes the array; a count of 0 yields an empty array, which writeTo sends back
    // as a lone 0.
    SftpName[] names = new SftpName[SshUint32.readIntFrom(in)];
    for (int i = 0; i < names.length; i++) {
      names[i] = SftpName.readFrom(in, charset);
    }
    SftpPacket packet = new SshFxpName(names);
    packet.setId(id);
    return packet;
  }

  private final SftpName[] names;

  public SshFxpName(SftpName[] names) {
    super(TYPE);
    Toggles.checkNotNull(names);
    this.names = names;
  }

  public SftpName[] getNames() {
    // Returns the stored array itself, so changes a caller makes to it show up in a later writeTo.
    return names;
  }

  @Override
  public void writeTo(OutputStream out, String charset) throws IOException {
    super.writeTo(out, charset);
    SshUint32.writeIntTo(names.length, out);
    // Each entry writes itself, so entry objects of a subclass decide their own wire layout.
    for (SftpName name : names) {
      name.writeTo(out, charset);
    }
  }

  @Override
  public String toString() {
    return "SSH_FXP_NAME " + Arrays.toString(names);
  }
}
