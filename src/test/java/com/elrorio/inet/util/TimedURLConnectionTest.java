/*
 * Tests the static getInputStream and getOutputStream of TimedURLConnection, which take a
 * URLConnection and a timeout in milliseconds. The cases are a normal exchange with an in-process
 * HTTP echo server, a server that accepts but never answers, a refused connection, a connection
 * whose stream getter throws a runtime exception, and an interrupt already pending on the caller.
 * Two tests build anonymous URLConnection subclasses so the test controls how the stream calls
 * fail or block.
 */
package com.elrorio.inet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;
import org.junit.jupiter.api.Test;

class TimedURLConnectionTest {

  private static URL url(int port) throws Exception {
    return new URL("http://127.0.0.1:" + port + "/");
  }

  @Test
  void opensTheStreamsOfALoopbackServer() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // The handler echoes the request body back with its exact length, so reading "ping" in the
    // response proves both the output and the input stream worked.
    server.createContext("/", exchange -> {
      byte[] body = exchange.getRequestBody().readAllBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      URLConnection connection = url(server.getAddress().getPort()).openConnection();
      connection.setDoOutput(true);
      // Closing the output stream through try-with-resources ends the request body before the
      // response is read.
      try (OutputStream out = TimedURLConnection.getOutputStream(connection, 5000)) {
        out.write("ping".getBytes());
      }
      try (InputStream in = TimedURLConnection.getInputStream(connection, 5000)) {
        assertEquals("ping", new String(in.readAllBytes()));
      }
    } finally {
      server.stop(0);
    }
  }

  // The timeout text is an emptied literal: the message is just the URL.
  @Test
  void timesOutWhenTheServerDoesNotAnswer() throws Exception {
    // A ServerSocket that nobody accepts on still completes the TCP handshake into its backlog.
    // The connection therefore opens, but no HTTP reply ever comes, and only the 300 ms timeout
    // can end the read.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      URLConnection connection = url(silent.getLocalPort()).openConnection();
      InterruptedIOException e = assertThrows(InterruptedIOException.class,
          () -> TimedURLConnection.getInputStream(connection, 300));
      assertEquals(connection.getURL().toString(), e.getMessage());
    }
  }

  // Failures of the connection are thrown, also with timeout 0 and for errors that are not IOExceptions.
  @Test
  void throwsTheFailureOfTheConnection() throws Exception {
    // The port is read and the socket closed at once, so connects to that port are refused.
    int port;
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = closed.getLocalPort();
    }
    URLConnection refused = url(port).openConnection();
    // With timeout 0 the helper must still let the ConnectException itself, or a subclass of it,
    // come through.
    assertThrows(ConnectException.class, () -> TimedURLConnection.getInputStream(refused, 0));
    URLConnection broken = new URLConnection(url(port)) {
      @Override
      public void connect() {
      }

      @Override
      public OutputStream getOutputStream() {
        throw new IllegalStateException("broken");
      }
    };
    // The getter throws IllegalStateException, yet the helper surfaces an IOException, so failures
    // that are not IOExceptions are converted.
    assertThrows(IOException.class, () -> TimedURLConnection.getOutputStream(broken, 0));
  }

  // An interrupt of the waiting caller ends the wait at once and stays set.
  @Test
  void interruptEndsTheWait() throws Exception {
    // The latch keeps getOutputStream blocked until the finally block releases it, so the stream
    // call cannot finish before the caller gives up.
    CountDownLatch release = new CountDownLatch(1);
    URLConnection blocked = new URLConnection(url(1)) {
      @Override
      public void connect() {
      }

      @Override
      public InputStream getInputStream() throws IOException {
        // getInputStream blocks by delegating to getOutputStream, so both helpers meet the same
        // latch wait.
        getOutputStream();
        return null;
      }

      @Override
      public OutputStream getOutputStream() throws IOException {
        try {
          release.await();
        } catch (InterruptedException e) {
          throw new InterruptedIOException();
        }
        throw new IOException("released");
      }
    };
    try {
      // The test thread is interrupted before the call, so the wait is cut short immediately, well
      // inside the 1000 ms timeout.
      Thread.currentThread().interrupt();
      assertThrows(InterruptedIOException.class, () -> TimedURLConnection.getInputStream(blocked, 1000));
      // Thread.interrupted checks that the helper left the flag set and also clears it before the
      // next case.
      assertTrue(Thread.interrupted());
      Thread.currentThread().interrupt();
      assertThrows(InterruptedIOException.class, () -> TimedURLConnection.getOutputStream(blocked, 1000));
      assertTrue(Thread.interrupted());
    } finally {
      // Clears any flag left behind by a failed assertion and releases the latch so that blocked
      // stream calls can end.
      Thread.interrupted();
      release.countDown();
    }
  }
}
