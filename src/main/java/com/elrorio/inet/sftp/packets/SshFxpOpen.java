/*
 * OPEN request: readFrom parses id, path, the pflags word and the attributes, and writeTo sends
 * the same fields in the same order with pflags always 0. Only the path and attributes are kept,
 * so the flags and access mask given to the constructor have no effect on the bytes sent, and an
 * OPEN read from the stream is rebuilt with fresh empty flag and mask objects.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * OPEN: string path, uint32 pflags, ATTRS. {@link JFileOpenFlags} carries no flag, so pflags are 0 (the OpenSSH server
 * then opens the file for reading).
 */
public class SshFxpOpen extends SftpPacket {

  public static final int TYPE = 3;

  public static SftpPacket readFrom(InputStream in, String charset) throws IOException {
    long id = SshUint32.readLongFrom(in);
    String path = SshString.readValue(in, charset);
    // Reads and discards the pflags word so the stream is positioned at the ATTRS that follow.
    SshUint32.readIntFrom(in);
    SftpPacket packet = new SshFxpOpen(path, new JFileOpenFlags(), new JAcl.Mask(), SftpFileAttributes.readFrom(in, charset));
    packet.setId(id);
    return packet;
  }

  private final String path;
  private final SftpFileAttributes attrs;

  /**
   * Only path and attrs are stored, so two opens differing only in flags or accessMask serialize
   * identically.
   */
  public SshFxpOpen(String path, JFileOpenFlags flags, JAcl.Mask accessMask, SftpFileAttributes attrs) {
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
    SshUint32.writeIntTo(0, out);
    // Written through the attrs object, so a version 4 attributes instance uses its own layout
    // here.
    attrs.writeTo(out, charset);
  }

  @Override
  public String toString() {
    return "SSH_FXP_OPEN " + path + " " + attrs;
  }
}
