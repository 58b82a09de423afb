/*
 * Base file handle on the SFTP server: it holds a path, the client it belongs to and, when a
 * listing supplied them, cached attributes, while subclasses supply renameTo. Child handles get
 * their path by joining the parent's path with a relative one.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.util.Toggles;

/** A path on the server; creating one does no I/O. */
public abstract class SftpFile implements JFile {

  protected String path;
  protected SftpClient client;
  protected SftpFileAttributes attributes;

  protected SftpFile(String path, SftpClient client) {
    Toggles.checkNotNull(path);
    Toggles.checkNotNull(client);
    this.path = path;
    this.client = client;
  }

  /**
   * The parent and relPath are dereferenced by join before the null checks in the main constructor
   * run.
   */
  protected SftpFile(SftpFile parent, String relPath, SftpClient client) {
    this(join(parent.path, relPath), client);
  }

  protected SftpFile(SftpFile parent, String relPath, SftpFileAttributes attributes, SftpClient client) {
    this(parent, relPath, client);
    this.attributes = attributes;
  }

  /**
   * Drops at most one trailing slash from parent and one leading slash from relPath:
   * join("/home/", "/a") gives "/home/a" and join("/", "x") gives "/x", but join("a//", "b") gives
   * "a//b".
   */
  private static String join(String parent, String relPath) {
    String head = parent.endsWith("/") ? parent.substring(0, parent.length() - 1) : parent;
    return head + "/" + (relPath.startsWith("/") ? relPath.substring(1) : relPath);
  }

  public String getPath() {
    return path;
  }

  public abstract void renameTo(JFile dest) throws SftpException;
}
