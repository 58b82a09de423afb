/*
 * IOException subtype for SFTP failures; SftpPacket.readFrom wraps reflective read failures in it,
 * keeping the cause.
 */
package com.elrorio.inet.sftp;

import java.io.IOException;

public class SftpException extends IOException {

  public SftpException(String message) {
    super(message);
  }

  public SftpException(String message, Throwable cause) {
    super(message, cause);
  }
}
