package com.elrorio.inet.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

class TimedSocketTest {

  // Every getSocket form first reads a system property whose name is an emptied literal:
  // System.getProperty("") throws IllegalArgumentException before any connection is made.
  @Test
  void everyGetSocketFormStopsAtTheEmptiedPropertyName() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      InetAddress host = InetAddress.getLoopbackAddress();
      int port = server.getLocalPort();
      assertThrows(IllegalArgumentException.class, () -> TimedSocket.getSocket("127.0.0.1", port, 2000));
      assertThrows(IllegalArgumentException.class, () -> TimedSocket.getSocket(host, port, 2000));
      assertThrows(IllegalArgumentException.class,
          () -> TimedSocket.getSocket("127.0.0.1", port, 2000, 8192, 8192));
      assertThrows(IllegalArgumentException.class, () -> TimedSocket.getSocket(host, port, 2000, 8192, 8192));
      assertThrows(IllegalArgumentException.class, () -> TimedSocket.getSocket(host, port, host, 0, 2000));
      assertThrows(IllegalArgumentException.class,
          () -> TimedSocket.getSocket(host, port, host, 0, 2000, 8192, 8192));
      assertThrows(IllegalArgumentException.class, () -> TimedSocket.getSocket("127.0.0.1", port, 2000,
          "127.0.0.1", proxy.getLocalPort(), "u", "p", null));
    }
  }
}
