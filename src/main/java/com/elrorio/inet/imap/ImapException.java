package com.elrorio.inet.imap;

/**
 * Signals an IMAP failure: a refused command, a lost connection or a failed login.
 */
public class ImapException extends Exception {
  public ImapException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure, such as an IOException, as the cause.
   */
  public ImapException(String message, Throwable cause) {
    super(message, cause);
  }
}
