/*
 * Holds the flow-control window size and maximum packet size shared by channel requests and
 * exposes them through getters; subclasses choose explicit values or the default pair.
 */
package com.elrorio.inet.ssh;

import com.elrorio.util.Toggles;

public abstract class AbstractChannelRequest implements ChannelRequest {
  /**
   * Window size in bytes, kept as a long; it is only assigned after passing the lower-bound check
   * in the two-argument constructor.
   */
  protected long windowSize;
  protected int packetSize;
  private static final String[] strings;

  /**
   * Each value is given to Toggles.checkLowerBound with a bound of 0 and a message from the string
   * table before it is stored, so the check runs ahead of each assignment.
   */
  protected AbstractChannelRequest(long windowSize, int packetSize) {
    Toggles.checkLowerBound(windowSize, 0L, strings[0]);
    this.windowSize = windowSize;
    Toggles.checkLowerBound(packetSize, 0L, strings[1]);
    this.packetSize = packetSize;
  }

  protected AbstractChannelRequest() {
    // Defaults are 2097152 bytes (2 × 1024 × 1024) for the window and 32768 bytes (32 × 1024) for
    // packets, and they pass through the same checks.
    this(2097152L, 32768);
  }

  static {
    // decode the string table
    String strings0[] = new String[2];
    // Both table entries are built the same way: each character is XORed with a key picked by its
    // index modulo 5, then the result is interned.
    char firstChars[] = "".toCharArray();
    for (int index = 0; index < firstChars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 58;
          break;
        case 1:
          key = 90;
          break;
        case 2:
          key = 16;
          break;
        case 3:
          key = 103;
          break;
        default:
          key = 19;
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
          key = 58;
          break;
        case 1:
          key = 90;
          break;
        case 2:
          key = 16;
          break;
        case 3:
          key = 103;
          break;
        default:
          key = 19;
          break;
      }
      secondChars[index] = (char) (secondChars[index] ^ key);
    }

    strings0[1] = new String(secondChars).intern();
    strings = strings0;
  }

  public long getWindowSize() {
    return windowSize;
  }

  public int getPacketSize() {
    return packetSize;
  }
}
