/*
 * Runs SSH-tunnelled clients against SshTestServer, an Apache SSHD server started in each test and
 * stopped in finally. One test opens a direct TCP tunnel through IpClientSsh and through
 * TcpChannel itself, the other tries the IMAP, POP and NNTP clients over SSH. Each records where
 * the exchange ends, with which exception type and which message. The class-wide 30-second timeout
 * keeps a stalled handshake from hanging the run.
 */
package com.elrorio.inet.ipclientssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrorio.inet.imap.ImapException;
import com.elrorio.inet.imapssh.ImapSsh;
import com.elrorio.inet.nntp.NntpException;
import com.elrorio.inet.nntpssh.NntpSsh;
import com.elrorio.inet.pop.PopException;
import com.elrorio.inet.popssh.PopSsh;
import com.elrorio.inet.ssh.SshTestServer;
import com.elrorio.inet.ssh.connection.ConnectionClient;
import com.elrorio.inet.ssh.connection.channels.TcpChannel;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.inet.util.ConnectionParameters;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class IpClientSshTest {
  @Test
  void directTunnelStopsBeforeSending() throws IOException {
    SshServer server = SshTestServer.start();
    // The target listens on loopback with a backlog of 1, which gives the tunnel a real port to
    // aim at.
    try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      IpClientSsh client = new IpClientSsh(new SshParameters("127.0.0.1", server.getPort(), "u", "pw"),
          "127.0.0.1", target.getLocalPort(), 5000);
      // connect throws an IOException before any data passes through the tunnel.
      assertThrows(IOException.class, client::connect);
      ConnectionClient connection = SshTestServer.connect(server);
      // The window of 2097152 and the packet size of 32768 are passed as they stand; createDirect
      // ends in UnsupportedEncodingException.
      assertThrows(UnsupportedEncodingException.class, () -> TcpChannel.createDirect(2097152L, 32768L,
          new ConnectionParameters("127.0.0.1", target.getLocalPort()), new ConnectionParameters("127.0.0.1", 0), connection));
      // createForwarded (no caller) stops on its first read of the host string: same emptied charset name
      byte[] hostString = {0, 0, 0, 1, 'h'};
      // hostString is an SSH string: a four-byte big-endian length of 1 followed by the single
      // byte h.
      assertThrows(UnsupportedEncodingException.class, () -> TcpChannel.createForwarded(2097152L, 32768L,
          new SshMsgChannelOpen("forwarded-tcpip", 1, 1024, 512, hostString), connection));
      connection.disconnect();
    } finally {
      server.stop(true);
    }
  }

  @Test
  void mailClientsOverSshStopAtTheServiceRequest() throws IOException {
    SshServer server = SshTestServer.start();
    try {
      SshParameters ssh = new SshParameters("127.0.0.1", server.getPort(), "u", "pw");
      // Each mail client's exception has as its cause the server's disconnect message, reason 7
      // with the text Bad service request.
      String stop = "disconnected by server: 7 Bad service request: ";
      assertEquals(stop, assertThrows(ImapException.class, new ImapSsh(ssh, "127.0.0.1", "u", "p")::connect)
          .getCause().getMessage());
      assertEquals(stop, assertThrows(PopException.class, new PopSsh(ssh, "127.0.0.1", "u", "p")::connect)
          .getCause().getMessage());
      assertEquals(stop, assertThrows(NntpException.class, new NntpSsh(ssh, "127.0.0.1")::connect)
          .getCause().getMessage());
      // nothing connected: the disconnects report it (Imap, Pop) or only print it (Nntp)
      assertThrows(ImapException.class, new ImapSsh(ssh, "127.0.0.1", "u", "p")::disconnect);
      assertThrows(PopException.class, new PopSsh(ssh, "127.0.0.1", "u", "p")::disconnect);
    } finally {
      server.stop(true);
    }
  }
}
