/*
 * Feeds an SftpClient's output straight back into its input, so each packet sent by writePacket is
 * read back by readPacket, which builds it from the classes registered for its type byte.
 * roundTrip checks that class, id and toString all survive the trip. A reflective proxy stands in
 * for the dispatcher to show which visitor method a packet calls, and a packet of an unregistered
 * type must be refused when read back.
 */
package com.elrorio.inet.sftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrorio.inet.sftp.packets.Dispatchable;
import com.elrorio.inet.sftp.packets.SshFxpRemove;
import com.elrorio.inet.sftp.v2.SftpClient2;
import com.elrorio.inet.sftp.v2.packets.SshFxpRename;
import com.elrorio.inet.sftp.v3.packets.PacketDispatcher3;
import com.elrorio.inet.sftp.v4.packets.AttributePresenceFlags2;
import com.elrorio.inet.sftp.v4.packets.SftpFileAttributes2;
import com.elrorio.inet.sftp.v4.packets.SshFxpMkdir2;
import com.elrorio.inet.sftp.v4.packets.SshFxpStat2;
import com.elrorio.inet.util.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import org.junit.jupiter.api.Test;

/** Packets written by the client's writer come back through its reader, which looks up the registered classes. */
class SftpPacketCodecTest {

  /**
   * Writing and reading happen on the same thread, so a whole packet has to fit in the pipe buffer
   * (64 KiB here) or the write would block with no reader.
   */
  private SftpClient loopback() throws IOException {
    PipedInputStream in = new PipedInputStream(1 << 16);
    PipedOutputStream out = new PipedOutputStream(in);
    Connection pipe = new Connection() {
      public InputStream getInputStream() {
        return in;
      }

      public OutputStream getOutputStream() {
        return out;
      }

      // There is nothing to release, since both pipe ends live only as long as the test.
      public void close() {
      }
    };
    // Only the three types registered below can be read back; any other type has no class to
    // build.
    SftpClient client = new SftpClient2(SftpClient2.VERSION, pipe, new SftpConfiguration()) {
    };
    client.registerPacket(SshFxpRename.TYPE, SshFxpRename.class);
    client.registerPacket(SshFxpMkdir2.TYPE, SshFxpMkdir2.class);
    client.registerPacket(SshFxpStat2.TYPE, SshFxpStat2.class);
    return client;
  }

  private SftpPacket roundTrip(SftpClient client, SftpPacket packet) throws IOException {
    // 0xfffffffe is above Integer.MAX_VALUE, so the id must travel as an unsigned 32-bit value to
    // come back equal.
    packet.setId(0xfffffffeL);
    client.writePacket(packet);
    SftpPacket read = client.readPacket();
    assertEquals(packet.getClass(), read.getClass());
    assertEquals(0xfffffffeL, read.getId());
    assertEquals(packet.toString(), read.toString());
    return read;
  }

  @Test
  void packetsRoundTripAndDispatch() throws IOException {
    SftpClient client = loopback();
    SshFxpRename rename = (SshFxpRename) roundTrip(client, new SshFxpRename("/a", "/\u00e9"));
    assertEquals("/\u00e9", rename.getNewPath());
    SftpFileAttributes2 attrs = new SftpFileAttributes2();
    attrs.setSize(5);
    attrs.setOwnerGroup("u", "g");
    attrs.setPermissions(0755);
    attrs.setCreateTime(7);
    attrs.setTimes(8, 9);
    roundTrip(client, new SshFxpMkdir2("/d", attrs));
    AttributePresenceFlags2 flags = new AttributePresenceFlags2();
    flags.setOwnerGroupPresent();
    // Only the owner/group presence bit is set, and it prints as 0x80.
    assertEquals("0x80", ((SshFxpStat2) roundTrip(client, new SshFxpStat2("/s", flags))).getFlags().toString());

    // The proxy returns the argument for onSshFxpRename and null for any other method, so
    // assertSame proves that accept called onSshFxpRename with the packet itself.
    PacketDispatcher3 dispatcher = (PacketDispatcher3) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {PacketDispatcher3.class}, (proxy, method, args) -> method.getName().equals("onSshFxpRename") ? args[0] : null);
    assertSame(rename, ((Dispatchable) rename).accept(dispatcher));
  }

  @Test
  void unregisteredTypeIsRefused() throws IOException {
    SftpClient client = loopback();
    // SshFxpRemove is never registered on this client, so its type byte has no class to build when
    // read back.
    client.writePacket(new SshFxpRemove("/x"));
    assertThrows(SftpException.class, client::readPacket);
  }
}
