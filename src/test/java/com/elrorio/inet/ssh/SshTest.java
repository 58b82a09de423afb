/*
 * Runs the SSH client stack against one in-process server that is started once for the whole
 * class, stopped after it, and bounds every test to thirty seconds. Two tests expect the
 * high-level entry points to fail at the service request with the STOP text. The other tests reach
 * the server through SshTestServer's own login path and exercise password checking, channel opens,
 * shell output through a small window, and a scripted SshSession with prompt matching, timeouts
 * and interruption. The scripted test overrides Ssh.connect so that the session runs on that
 * working connection.
 */
package com.elrorio.inet.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.connection.ConnectionClient;
import com.elrorio.inet.ssh.connection.ConnectionException;
import com.elrorio.inet.ssh.connection.channels.SessionClient;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.inet.ssh.util.User;
import com.elrorio.inet.util.ConnectionParameters;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class SshTest {
  /**
   * Exact message both high-level entry points must fail with: the server's disconnect with reason
   * code 7, with nothing after the trailing colon and space.
   */
  static final String STOP = "disconnected by server: 7 Bad service request: ";
  /**
   * Shared by all tests and bound to an ephemeral port, so each test reads server.getPort()
   * instead of a fixed number.
   */
  static SshServer server;

  @BeforeAll
  static void start() throws IOException {
    server = SshTestServer.start();
  }

  @AfterAll
  static void stop() throws IOException {
    server.stop(true);
  }

  @Test
  void connectionClientStopsAtServiceRequest() {
    // SshConfiguration's service name is an emptied literal: the server refuses it after key exchange
    IOException e = assertThrows(IOException.class, () -> new SshConfiguration().createConnectionClient(
        new ConnectionParameters("127.0.0.1", server.getPort()), new User("u", "pw")));
    // Same text as in sessionStopsAtServiceRequest, so both entry points fail at the same step.
    assertEquals(STOP, e.getMessage());
  }

  @Test
  void passwordLoginAcceptedAndRefused() throws IOException {
    // The accepted login's transport is closed at once; only the absence of an exception matters
    // here.
    SshTestServer.login(server, "pw").close();
    assertThrows(AuthenticationException.class, () -> SshTestServer.login(server, "wrong"));
  }

  @Test
  void shellOutputThroughSmallWindowAndRefusedOpen() throws IOException {
    ConnectionClient client = SshTestServer.connect(server);
    // The server refuses an unknown channel type, and the same client must stay usable for the
    // session opened next.
    assertThrows(ConnectionException.class, () -> client.requestChannel(
        new SshMsgChannelOpen("x-unknown", client.getNextChannelId(), 1024, 512, new byte[0])));
    // The window is 1024 bytes with 512-byte packets, while seq 1 3000 prints 18 + 270 + 3600 +
    // 10005 = 13893 bytes, so the window has to be replenished many times before readAllBytes can
    // reach the end.
    SessionClient session = SessionClient.open(1024, 512, client);
    session.startShell();
    // exit ends the shell, which is what lets readAllBytes below see end of stream and return.
    session.getOutputStream().write("seq 1 3000; exit\n".getBytes(StandardCharsets.US_ASCII));
    String out = new String(session.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
    // Only the two ends are compared; the message argument prints the whole output when the check
    // fails.
    assertTrue(out.startsWith("1\n2\n") && out.endsWith("\n2999\n3000\n"), out);
    client.disconnect();
  }

  @Test
  void sessionStopsAtServiceRequest() throws SshException {
    SshSession session = new SshSession("127.0.0.1", server.getPort(), "u", "pw");
    assertEquals(STOP, assertThrows(SshException.class, () -> session.connect(5000)).getMessage());
  }

  @Test
  void scriptedShellBehindTheStop() throws Exception {
    SshParameters parameters = new SshParameters("127.0.0.1", server.getPort(), "u", "pw");
    // Anonymous subclass that replaces only the no-argument connect: it hands
    // connect(ConnectionClient) an already authenticated client and turns an IOException into an
    // SshException with the same message.
    Ssh ssh = new Ssh(parameters) {
      @Override
      public void connect() throws SshException {
        try {
          connect(SshTestServer.connect(server));
        } catch (IOException e) {
          throw new SshException(e.getMessage());
        }
      }
    };
    // Records listener callbacks in arrival order; the final assertion requires exactly one
    // connect and one disconnect.
    List<String> events = new CopyOnWriteArrayList<>();
    SshSession session = new SshSession(parameters);
    // Set before connect(5000) so that the session goes through the overridden Ssh instead of its
    // own.
    session.setSsh(ssh);
    session.addSshListener(new SshListener() {
      public void connected(SshConnectedEvent event) {
        events.add("connected");
      }

      public void disconnected(SshDisconnectedEvent event) {
        events.add("disconnected");
      }
    });
    session.setShellPrompt("$ ");
    session.connect(5000);
    // sh -i prompts on stderr; output there too keeps its order with the prompt
    assertEquals("hi\n", session.send("echo hi >&2"));
    // With the flag set, the prompt is given as the pattern "[$#] $", which is a $ or # followed
    // by a space at the end.
    session.setShellPrompt("[$#] $", true);
    assertEquals("2\n", session.send("echo $((1+1)) >&2"));
    // ISO-8859-1 maps é to the single byte 0xE9, so od prints e9 followed by 0a for the newline
    // that echo adds.
    session.setCharacterSet("ISO-8859-1");
    session.sendNoWait("v=$(echo \u00e9 | od -An -tx1)");
    // Waits for the given end text instead of the prompt, so the od bytes and END both come back
    // in the result.
    String bytes = session.sendWait("echo $v END >&2", "END\n[$#] $", true);
    assertTrue(bytes.contains("e9 0a"), bytes);
    // sleep 5 outlasts the 300 ms limit, so send throws instead of returning output.
    assertThrows(SshTaskTimeoutException.class, () -> session.send("sleep 5", 300));
    // interrupting the waiting thread cancels the send and keeps the thread's interrupt status
    ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    // Interrupts this test thread while it is blocked in the send below.
    timer.schedule(Thread.currentThread()::interrupt, 300, TimeUnit.MILLISECONDS);
    assertNull(session.send("echo late >&2"));
    // Thread.interrupted also clears the flag, so the disconnect and later tests on this thread
    // run uninterrupted.
    assertTrue(Thread.interrupted());
    timer.shutdown();
    session.disconnect();
    assertEquals(List.of("connected", "disconnected"), events);
  }
}
