/*
 * Version 3 file handle that only forwards to SftpFile2; its constructors narrow the parent and
 * client types to the version 3 classes.
 */
package com.elrorio.inet.sftp.v3;

import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.v2.SftpFile2;

public class SftpFile3 extends SftpFile2 {

  public SftpFile3(String path, SftpClient3 client) {
    super(path, client);
  }

  public SftpFile3(SftpFile3 parent, String relPath, SftpClient3 client) {
    super(parent, relPath, client);
  }

  public SftpFile3(SftpFile3 parent, String relPath, SftpFileAttributes attributes, SftpClient3 client) {
    super(parent, relPath, attributes, client);
  }
}
