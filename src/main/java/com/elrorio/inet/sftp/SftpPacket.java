package com.elrorio.inet.sftp;

import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

/**
 * An SFTP packet: byte type, uint32 request id, then the fields of the subclass. Each subclass has a
 * {@code public static SftpPacket readFrom(InputStream, String charset)} that starts after the type byte.
 */
public abstract class SftpPacket {

  private final int type;
  private long id;

  protected SftpPacket(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  /**
   * Writes the type as one byte (OutputStream.write keeps the low 8 bits), then the id as uint32.
   * No length prefix is written here.
   */
  public void writeTo(OutputStream out, String charset) throws IOException {
    out.write(type);
    SshUint32.writeLongTo(id, out);
  }

  /** Calls the static readFrom of the packet class on a stream positioned after the type byte. */
  static SftpPacket readFrom(InputStream in, Class<? extends SftpPacket> packetClass, String charset) throws IOException {
    try {
      return (SftpPacket) packetClass.getMethod("readFrom", InputStream.class, String.class).invoke(null, in, charset);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      }
      throw new SftpException("cannot read " + packetClass.getName(), e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new SftpException("cannot read " + packetClass.getName(), e);
    }
  }
}
