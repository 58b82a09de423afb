/*
 * Version 4 file handle that only forwards to SftpFile3; its constructors require version 4
 * parents and clients and version 4 attributes.
 */
package com.elrorio.inet.sftp.v4;

import com.elrorio.inet.sftp.v3.SftpFile3;
import com.elrorio.inet.sftp.v4.packets.SftpFileAttributes2;

public class SftpFile4 extends SftpFile3 {

  public SftpFile4(String path, SftpClient4 client) {
    super(path, client);
  }

  public SftpFile4(SftpFile4 parent, String relPath, SftpClient4 client) {
    super(parent, relPath, client);
  }

  public SftpFile4(SftpFile4 parent, String relPath, SftpFileAttributes2 attributes, SftpClient4 client) {
    super(parent, relPath, attributes, client);
  }
}
