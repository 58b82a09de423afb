/*
 * A thread on loopback plays a scripted NNTP server, and PlainNntp connects to it over a plain
 * socket, filling in the hostname, port, reader and writer that the inherited authenticate and
 * issueCommand use. The test authenticates, checks the replies kept in serverResponse, and expects
 * each error reply to become an NntpException carrying the reply text without its code.
 */
package com.elrorio.inet.nntp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Nntp's reply handling and AUTHINFO against a small NNTP responder on loopback. */
class NntpTest {

  /** Answers 200, AUTHINFO USER with 381, AUTHINFO PASS with 281 for "secret" else 481, anything else with 500. */
  static ServerSocket responder() throws Exception {
    // Port 0 lets the system choose a free port, read back through getLocalPort; a backlog of 1 is
    // enough because only one client ever connects.
    ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
    Thread thread = new Thread(() -> {
      try (Socket socket = server.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        // The greeting is sent before any command because connect reads exactly one line first;
        // print with an explicit \r\n keeps the NNTP line ending on every platform.
        out.print("200 news ready\r\n");
        out.flush();
        // The loop ends when the client closes and readLine returns null; any exception simply
        // ends the thread.
        for (String line; (line = in.readLine()) != null; ) {
          String reply = line.startsWith("AUTHINFO USER ") ? "381 password required"
              : line.equals("AUTHINFO PASS secret") ? "281 authentication accepted"
              : line.startsWith("AUTHINFO PASS ") ? "481 authentication failed" : "500 unknown command";
          out.print(reply + "\r\n");
          out.flush();
        }
      } catch (Exception ignored) {
      }
    });
    // As a daemon, a thread still blocked in accept or readLine cannot keep the JVM alive after
    // the test.
    thread.setDaemon(true);
    thread.start();
    return server;
  }

  static class PlainNntp extends Nntp {
    Socket socket;

    PlainNntp(int port) {
      super("127.0.0.1");
      // The constructor of Nntp takes only the host, so the responder's port goes into the
      // inherited port field afterwards.
      this.port = port;
    }

    public void connect() throws NntpException {
      try {
        socket = new Socket(hostname, port);
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        writer = socket.getOutputStream();
        String greeting = reader.readLine();
        // A code of 400 or more counts as a refused connection, and message(greeting) gives the
        // exception text.
        if (code(greeting) >= 400) {
          throw new NntpException(message(greeting));
        }
      } catch (java.io.IOException e) {
        throw new NntpException(e.getMessage(), e);
      }
    }

    public void disconnect() {
    }
  }

  @Test
  void authenticatesAndTurnsErrorRepliesIntoExceptions() throws Exception {
    try (ServerSocket server = responder()) {
      PlainNntp nntp = new PlainNntp(server.getLocalPort());
      nntp.connect();
      nntp.authenticate("user", "secret");
      // Both replies are kept in order: 381 for AUTHINFO USER, then 281 for AUTHINFO PASS secret.
      assertEquals(List.of("381 password required", "281 authentication accepted"), nntp.serverResponse);
      // LIST falls to the 500 branch, so the message is "500 unknown command" without its code.
      assertEquals("unknown command", assertThrows(NntpException.class, () -> nntp.issueCommand("LIST")).getMessage());
      assertEquals("authentication failed",
          assertThrows(NntpException.class, () -> nntp.authenticate("user", "wrong")).getMessage());
    }
  }
}
