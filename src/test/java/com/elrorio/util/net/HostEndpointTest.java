/*
 * Checks that HostEndpoint values built from a URL, an InetAddress, an InetSocketAddress, a host
 * name and port, a copy or no arguments are equal exactly when host and port match, with matching
 * hash codes. It also checks that a URL without a port gets port 80. A third test turns on the
 * static DNS resolving switch, which is shared state, and shows that equality, hashing and the
 * switch itself are unaffected.
 */
package com.elrorio.util.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.util.Toggles;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class HostEndpointTest {

  // HostEndpoint FORMAT (the toString format) is emptied: toString gives "".
  @Test
  void endpointsFromUrlAddressAndSocketAddress() throws Exception {
    InetAddress loopback = InetAddress.getByName("127.0.0.1");
    HostEndpoint fromUrl = HostEndpoint.fromUrl(new URL("http://127.0.0.1:8080/index.html"));
    // The literal IP and explicit port 8080 in the URL give the same socket address as one built
    // directly from the loopback InetAddress.
    assertEquals(new InetSocketAddress(loopback, 8080), fromUrl.toSocketAddress());
    assertEquals(loopback, fromUrl.resolveAddress());

    HostEndpoint fromAddress = new HostEndpoint(loopback, 8080);
    // assertSame: an endpoint built from an InetAddress returns that very instance.
    assertSame(loopback, fromAddress.resolveAddress());
    // Equality holds across construction paths, and the next check keeps hash codes in step so
    // both work as one map key.
    assertEquals(fromUrl, fromAddress);
    assertEquals(fromUrl.hashCode(), fromAddress.hashCode());

    HostEndpoint fromSocket = new HostEndpoint(new InetSocketAddress("localhost", 21));
    assertEquals(new HostEndpoint("localhost", 21), fromSocket);
    assertEquals(fromSocket, new HostEndpoint(fromSocket));
    assertNotEquals(new HostEndpoint("localhost", 22), fromSocket);
    assertNotEquals(fromAddress, new HostEndpoint("127.0.0.2", 8080));
    assertEquals("", fromSocket.toString());
  }

  @Test
  void urlWithoutPortAndEndpointWithoutHost() throws Exception {
    // An http URL with no port yields 80, the scheme's default.
    assertEquals(80, HostEndpoint.fromUrl(new URL("http://127.0.0.1/")).getPort());
    assertEquals(new HostEndpoint(), new HostEndpoint());
    assertEquals(new HostEndpoint().hashCode(), new HostEndpoint().hashCode());
    // An empty endpoint is not the same as localhost with port 0.
    assertNotEquals(new HostEndpoint(), new HostEndpoint("localhost", 0));
  }

  @Test
  void dnsResolvingSwitchKeepsEqualityAndItself() {
    HostEndpoint.enableDnsResolving = true;
    try {
      HostEndpoint endpoint = new HostEndpoint("localhost", 21);
      assertEquals(new HostEndpoint("localhost", 21), endpoint);
      assertNotEquals(new HostEndpoint("localhost", 22), endpoint);
      // Finding a fresh equal endpoint in a HashSet needs hashCode to agree with equals while
      // resolving is on.
      assertTrue(new HashSet<>(Set.of(endpoint)).contains(new HostEndpoint("localhost", 21)));
      // Run only to show these calls don't throw with resolving on; their results are not checked.
      endpoint.toString();
      endpoint.hashCode();
      assertTrue(HostEndpoint.enableDnsResolving);
    } finally {
      // Static switches are reset so later tests in the same JVM see them off.
      HostEndpoint.enableDnsResolving = false;
      Toggles.flag = false;
    }
  }
}
