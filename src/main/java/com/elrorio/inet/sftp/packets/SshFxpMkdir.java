/*
 * MKDIR request carrying a path and the attributes for the new directory; readFrom and writeTo
 * both use the order id, path, ATTRS. The attributes are always read with the version 3 layout of
 * SftpFileAttributes.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpMkdir extends SftpPacket {

  public static final int TYPE = 14;

  public static SftpPacket readFrom(InputStream in, String charset) throws IOException {
    long id = SshUint32.readLongFrom(in);
    String path = SshString.readValue(in, charset);
    // The path has to be consumed before the attributes because that is their order on the wire.
    SftpPacket packet = new SshFxpMkdir(path, SftpFileAttributes.readFrom(in, charset));
    packet.setId(id);
    return packet;
  }

  private final String path;
  private final SftpFileAttributes attrs;

  public SshFxpMkdir(String path, SftpFileAttributes attrs) {
    super(TYPE);
    Toggles.checkNotNull(path);
    Toggles.checkNotNull(attrs);
    this.path = path;
    this.attrs = attrs;
  }

  @Override
  public void writeTo(OutputStream out, String charset) throws IOException {
    super.writeTo(out, charset);
    SshString.writeValue(path, charset, out);
    // Delegates to the attrs object, so a version 4 attributes instance passed in is written in
    // its own layout.
    attrs.writeTo(out, charset);
  }

  @Override
  public String toString() {
    return "SSH_FXP_MKDIR " + path + " " + attrs;
  }
}
