/*
 * Exercises TimedSocket's static getSocket overloads and its SocketThread worker. The first test
 * expects every overload, including the proxy form, to throw IllegalArgumentException while
 * loopback server sockets are listening. The second test drives the worker directly, once against
 * a listening loopback server and once through a proxy port that refuses connections, and reads
 * back the worker's connected and error flags.
 */
package com.elrorio.inet.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

class TimedSocketTest {

  // Every getSocket form first reads a system property whose name is an emptied literal:
  // System.getProperty("") throws IllegalArgumentException before any connection is made.
  @Test
  void everyGetSocketFormStopsAtTheEmptiedPropertyName() throws Exception {
    // Both sockets bind only to loopback with a backlog of one, and the second one just provides a
    // live port for the proxy overload.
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

  /**
   * Runs a worker the way the tests need it. A SleepThread built with false and 0 is attached
   * before start, join waits at most five seconds so that a hung connect cannot stall the test,
   * and setRunning(false) follows. The worker is returned so its flags and socket can be read.
   */
  private static TimedSocket.SocketThread run(TimedSocket.SocketThread worker) throws Exception {
    TimedSocket.SocketThread.attachSleeper(worker, new TimedSocket.SleepThread(false, 0));
    worker.start();
    worker.join(5000);
    worker.setRunning(false);
    return worker;
  }

  // The worker behind getSocket: a host given by name is connected, a failed proxy connect is reported.
  @Test
  void workerConnectsByHostNameAndReportsAFailedProxy() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      TimedSocket.SocketThread byName = run(new TimedSocket.SocketThread("127.0.0.1", server.getLocalPort(), 2000));
      assertTrue(byName.isConnected());
      byName.getSocket().close();

      // Binding a server socket and closing it at once yields a port that is very likely unused,
      // so a connect to it is refused.
      int closed;
      try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
        closed = gone.getLocalPort();
      }
      TimedSocket.SocketThread proxied = run(new TimedSocket.SocketThread(InetAddress.getLoopbackAddress(),
          server.getLocalPort(), 2000, "127.0.0.1", closed, "u", "p", null));
      // The proxied worker must have ended within the join rather than still be running, and it
      // must have set its error flag.
      assertFalse(proxied.isAlive());
      assertTrue(proxied.isError());
    }
  }
}
