/*
 * Runs the SFTP request-reply exchange over a connection's streams. Each packet is written as a
 * length-prefixed frame, and each incoming frame is turned into an object by the class registered
 * for its first byte. A subclass constructor must call setupReader, so that replies can be
 * decoded, and then initProtocol, which performs the version handshake before any request.
 * Requests go through sendRequest, which stamps a 32-bit id and waits for the reply with that id.
 * The stat, open and status helpers then check the reply's type and turn unwanted replies into
 * RequestException.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.packets.SshFxpAttrs;
import com.elrorio.inet.sftp.packets.SshFxpData;
import com.elrorio.inet.sftp.packets.SshFxpFsetstat;
import com.elrorio.inet.sftp.packets.SshFxpFstat;
import com.elrorio.inet.sftp.packets.SshFxpHandle;
import com.elrorio.inet.sftp.packets.SshFxpLstat;
import com.elrorio.inet.sftp.packets.SshFxpMkdir;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.sftp.packets.SshFxpOpen;
import com.elrorio.inet.sftp.packets.SshFxpSetstat;
import com.elrorio.inet.sftp.packets.SshFxpStat;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.inet.util.connection.Connection;
import com.elrorio.util.Toggles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * SFTP client over a {@link Connection}. Packets are framed as uint32 length + body; replies are decoded by the class
 * registered for their type. Subclass constructors call {@link #setupReader()} then {@link #initProtocol()}.
 */
public abstract class SftpClient {

  private static final int SSH_FXP_INIT = 1;
  private static final int SSH_FXP_VERSION = 2;

  protected final int version;
  protected final Connection connection;
  protected final SftpConfiguration configuration;
  private final InputStream in;
  private final OutputStream out;
  /**
   * Filled by setupReader and registerPacket; readPacket fails on any type not present here.
   */
  private final Map<Integer, Class<? extends SftpPacket>> packetClasses = new HashMap<>();
  /**
   * The request id counter, kept within the unsigned 32-bit range of the id field.
   */
  private long nextId;

  protected SftpClient(int version, Connection connection, SftpConfiguration configuration) throws IOException {
    Toggles.checkNotNull(connection);
    Toggles.checkNotNull(configuration);
    this.version = version;
    this.connection = connection;
    this.configuration = configuration;
    // The streams are fetched once here and reused for every packet.
    this.in = connection.getInputStream();
    this.out = connection.getOutputStream();
  }

  protected void setupReader() {
    registerPacket(SshFxpStatus.TYPE, SshFxpStatus.class);
    registerPacket(SshFxpHandle.TYPE, SshFxpHandle.class);
    registerPacket(SshFxpData.TYPE, SshFxpData.class);
    registerPacket(SshFxpName.TYPE, SshFxpName.class);
    registerPacket(SshFxpAttrs.TYPE, SshFxpAttrs.class);
  }

  protected void registerPacket(int type, Class<? extends SftpPacket> packetClass) {
    // A later registration for the same type replaces the earlier class, so a subclass can
    // register after setupReader to override a decoder or add one.
    packetClasses.put(type, packetClass);
  }

  /** Sends INIT and reads VERSION; a server version at or above the client's is accepted, the client's is used. */
  protected void initProtocol() throws IOException {
    ByteArrayOutputStream init = new ByteArrayOutputStream();
    // INIT is a type byte followed by the client version as a uint32; it carries no request id.
    init.write(SSH_FXP_INIT);
    SshUint32.writeIntTo(version, init);
    writeFrame(init.toByteArray());
    // VERSION is read directly, not through readPacket, because setupReader registers no decoder
    // for it. Any extension data after the version in the frame is ignored.
    InputStream reply = new ByteArrayInputStream(SshString.readValue(in));
    int type = reply.read();
    if (type != SSH_FXP_VERSION) {
      throw new SftpException("server refused protocol version " + version + " (reply type " + type + ")");
    }
    long serverVersion = SshUint32.readLongFrom(reply);
    // With version 3, a server reply of 6 passes and a reply of 2 fails.
    if (serverVersion < version) {
      throw new SftpException("server version " + serverVersion + " is below " + version);
    }
  }

  public abstract JFile getFile(String path);

  public abstract JFile getFile(JFile parent, String relPath);

  public abstract JFile getFile(JFile parent, String relPath, SftpFileAttributes createAttributes);

  public String getCharset() {
    return configuration.getCharset();
  }

  void writePacket(SftpPacket packet) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The configured charset is used to encode the packet's strings.
    packet.writeTo(body, getCharset());
    writeFrame(body.toByteArray());
  }

  SftpPacket readPacket() throws IOException {
    InputStream frame = new ByteArrayInputStream(SshString.readValue(in));
    // An empty frame gives -1 here, which matches no registered class and so raises SftpException.
    int type = frame.read();
    Class<? extends SftpPacket> packetClass = packetClasses.get(type);
    if (packetClass == null) {
      throw new SftpException("unexpected packet type " + type);
    }
    // The frame bytes after the type byte are the decoder's input.
    return SftpPacket.readFrom(frame, packetClass, getCharset());
  }

  private void writeFrame(byte[] body) throws IOException {
    SshString.writeValue(body, out);
    // Flushing after every frame makes the request reach the server before the client blocks
    // reading the reply.
    out.flush();
  }

  /** Sends the request with the next id and returns the reply carrying that id. */
  protected synchronized SftpPacket sendRequest(SftpPacket request) throws SftpException {
    request.setId(nextId);
    // After id 0xffffffff the next id is 0, which matches the unsigned 32-bit id field.
    nextId = (nextId + 1) & 0xffffffffL;
    try {
      writePacket(request);
      SftpPacket reply;
      do {
        reply = readPacket();
      } while (reply.getId() != request.getId());
      return reply;
    } catch (SftpException e) {
      throw e;
    } catch (IOException e) {
      // Other I/O failures are wrapped in an SftpException that keeps the cause; a null message
      // becomes the text "null".
      throw new SftpException(String.valueOf(e.getMessage()), e);
    }
  }

  protected void sendStatusRequest(SftpPacket request) throws SftpException {
    // A reply that is not a status, or a status with a non-zero code, becomes a RequestException
    // carrying both packets.
    assertStatusOK(request, sendRequest(request));
  }

  protected void assertNoError(SftpPacket request, SftpPacket reply) throws RequestException {
    // Used where a handle or attributes reply is expected: any status reply, even one with code 0,
    // is treated as a failure, with its code in the message.
    if (reply instanceof SshFxpStatus) {
      throw new RequestException("status " + ((SshFxpStatus) reply).getCode(), request, reply);
    }
  }

  protected void assertStatusOK(SftpPacket request, SftpPacket reply) throws RequestException {
    if (!(reply instanceof SshFxpStatus)) {
      throw new RequestException("expected a status reply", request, reply);
    }
    // Code 0 is SSH_FX_OK; every other code fails.
    if (((SshFxpStatus) reply).getCode() != 0) {
      throw new RequestException("status " + ((SshFxpStatus) reply).getCode(), request, reply);
    }
  }

  protected SftpFileAttributes getStat(SftpPacket request) throws SftpException {
    SftpPacket reply = sendRequest(request);
    assertNoError(request, reply);
    // A reply that is neither a status nor an attributes reply also fails, so callers always get
    // attributes or an exception.
    if (!(reply instanceof SshFxpAttrs)) {
      throw new RequestException("expected an attributes reply", request, reply);
    }
    return ((SshFxpAttrs) reply).getAttrs();
  }

  public void mkdir(String path, SftpFileAttributes attributes) throws SftpException {
    sendStatusRequest(new SshFxpMkdir(path, attributes));
  }

  public SftpFileAttributes stat(String path) throws SftpException {
    return getStat(new SshFxpStat(path));
  }

  public SftpFileAttributes lstat(String path) throws SftpException {
    // SSH_FXP_LSTAT reports on a symbolic link itself rather than on its target; otherwise this
    // works like stat.
    return getStat(new SshFxpLstat(path));
  }

  public SftpFileAttributes fstat(byte[] handle) throws SftpException {
    return getStat(new SshFxpFstat(handle));
  }

  public void setStat(String path, SftpFileAttributes attributes) throws SftpException {
    sendStatusRequest(new SshFxpSetstat(path, attributes));
  }

  public void setFstat(byte[] handle, SftpFileAttributes attributes) throws SftpException {
    sendStatusRequest(new SshFxpFsetstat(handle, attributes));
  }

  public byte[] open(String path, JFileOpenFlags flags, JAcl.Mask accessMask, SftpFileAttributes attributes)
      throws SftpException {
    return open(new SshFxpOpen(path, flags, accessMask, attributes));
  }

  /**
   * Protected so that subclasses can send their own open requests and still reuse the handle
   * checks. The returned handle bytes identify the open file in fstat and setFstat.
   */
  protected byte[] open(SftpPacket request) throws SftpException {
    SftpPacket reply = sendRequest(request);
    assertNoError(request, reply);
    if (!(reply instanceof SshFxpHandle)) {
      throw new RequestException("expected a handle reply", request, reply);
    }
    return ((SshFxpHandle) reply).getHandle();
  }
}
