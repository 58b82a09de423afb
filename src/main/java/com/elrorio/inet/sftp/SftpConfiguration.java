package com.elrorio.inet.sftp;

public class SftpConfiguration {

  public SftpConfiguration() {
  }

  /** Charset of the path names on the wire. */
  public String getCharset() {
    return "UTF-8";
  }
}
