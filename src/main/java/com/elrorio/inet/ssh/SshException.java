/*
 * Checked exception carrying only a message, thrown by Ssh and SshScript.
 */
package com.elrorio.inet.ssh;

public class SshException extends Exception {
  public SshException(String message) {
    super(message);
  }
}
