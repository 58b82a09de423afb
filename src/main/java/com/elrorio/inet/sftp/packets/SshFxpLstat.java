/*
 * LSTAT request carrying one path: readFrom parses the request id and then the path string from a
 * stream just past the type byte, and writeTo emits type, id and path in that same order,
 * converting the path with the given charset.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpLstat extends SftpPacket {

  public static final int TYPE = 7;

  public static SftpPacket readFrom(InputStream in, String charset) throws IOException {
    long id = SshUint32.readLongFrom(in);
    // The id is read before the path but applied after construction, because the constructor takes
    // only the path.
    SftpPacket packet = new SshFxpLstat(SshString.readValue(in, charset));
    packet.setId(id);
    return packet;
  }

  private final String path;

  public SshFxpLstat(String path) {
    super(TYPE);
    Toggles.checkNotNull(path);
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  @Override
  public void writeTo(OutputStream out, String charset) throws IOException {
    super.writeTo(out, charset);
    SshString.writeValue(path, charset, out);
  }

  @Override
  public String toString() {
    return "SSH_FXP_LSTAT " + path;
  }
}
