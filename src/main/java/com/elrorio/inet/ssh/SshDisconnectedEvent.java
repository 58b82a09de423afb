/*
 * Event carrying the host and port of an SSH connection that has closed, built the same way as the
 * connected event but with its own string table.
 */
package com.elrorio.inet.ssh;

import java.util.EventObject;

public class SshDisconnectedEvent extends EventObject {
  private String host;
  private int port;
  private static final String[] strings;

  /**
   * Host and port are stored as given, with no checks, and have no setters.
   */
  public SshDisconnectedEvent(Object source, String host, int port) {
    super(source);
    this.host = host;
    this.port = port;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  @Override
  public String toString() {
    // The text is built as table entry 0, then the host, then entry 1, then the port; a null host
    // appears as "null" through string concatenation.
    return strings[0] + host + strings[1] + port;
  }

  static {
    // decode the string table
    String strings0[] = new String[2];
    // Each character is XORed with a key picked by its index modulo 5, and the two results are
    // interned into entries 0 and 1.
    char firstChars[] = "".toCharArray();
    for (int index = 0; index < firstChars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 28;
          break;
        case 1:
          key = 98;
          break;
        case 2:
          key = 41;
          break;
        case 3:
          key = 101;
          break;
        default:
          key = 125;
          break;
      }
      firstChars[index] = (char) (firstChars[index] ^ key);
    }

    strings0[0] = new String(firstChars).intern();
    char secondChars[] = "".toCharArray();
    for (int index = 0; index < secondChars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 28;
          break;
        case 1:
          key = 98;
          break;
        case 2:
          key = 41;
          break;
        case 3:
          key = 101;
          break;
        default:
          key = 125;
          break;
      }
      secondChars[index] = (char) (secondChars[index] ^ key);
    }

    strings0[1] = new String(secondChars).intern();
    strings = strings0;
  }
}
