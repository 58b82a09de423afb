/*
 * A holder class whose only member is an empty Mask class.
 */
package com.elrorio.inet.file;

public class JAcl {

  public static class Mask {
  }
}
