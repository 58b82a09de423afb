package com.elrorio.inet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import javax.net.ServerSocketFactory;
import org.junit.jupiter.api.Test;

class ServerSocketUtilTest {

  @Test
  void bindsTheFirstFreePortOfTheRange() throws Exception {
    // The range starts at a taken port; the ports after it may be taken by other processes, so a few are allowed.
    try (ServerSocket taken = new ServerSocket(0, 0)) {
      int port = taken.getLocalPort();
      try (ServerSocket plain = ServerSocketUtil.createServerSocket(port, port + 20)) {
        // The top of the range is inclusive: port + 20 may be returned.
        assertTrue(plain.getLocalPort() > port && plain.getLocalPort() <= port + 20);
      }
      try (ServerSocket viaFactory =
          ServerSocketUtil.createServerSocket(ServerSocketFactory.getDefault(), port, port + 20)) {
        assertTrue(viaFactory.getLocalPort() > port && viaFactory.getLocalPort() <= port + 20);
      }
    }
  }

  @Test
  void failsWhenNoPortOfTheRangeIsFree() throws Exception {
    try (ServerSocket taken = new ServerSocket(0, 0)) {
      int port = taken.getLocalPort();
      // The message is an emptied literal.
      assertEquals("", assertThrows(Exception.class,
          () -> ServerSocketUtil.createServerSocket(port, port)).getMessage());
      assertThrows(Exception.class,
          () -> ServerSocketUtil.createServerSocket(ServerSocketFactory.getDefault(), port, port));
    }
  }
}
