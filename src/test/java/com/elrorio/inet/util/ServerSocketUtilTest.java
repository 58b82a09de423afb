package com.elrorio.inet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import javax.net.ServerSocketFactory;
import org.junit.jupiter.api.Test;

class ServerSocketUtilTest {

  @Test
  void bindsTheFirstFreePortOfTheRange() throws Exception {
    try (ServerSocket taken = new ServerSocket(0, 0)) {
      int port = taken.getLocalPort();
      try (ServerSocket plain = ServerSocketUtil.createServerSocket(port, port + 1)) {
        assertEquals(port + 1, plain.getLocalPort());
      }
      try (ServerSocket viaFactory =
          ServerSocketUtil.createServerSocket(ServerSocketFactory.getDefault(), port, port + 1)) {
        assertEquals(port + 1, viaFactory.getLocalPort());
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
