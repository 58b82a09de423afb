package com.elrorio.inet.sftp;

import com.elrorio.inet.util.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

/** Test adapter: an SFTP server binary run as a child process; its stdout and stdin are the connection. */
class ServerConnection implements Connection, AutoCloseable {

  /**
   * Fixed install paths; the tests need these binaries there.
   */
  static final String OPENSSH = "/usr/lib/openssh/sftp-server";
  static final String GESFTP = "/usr/libexec/gesftpserver";

  private final Process process;

  ServerConnection(String binary, Path dir) throws IOException {
    // stderr is discarded so a full, unread pipe cannot stall the server; its working directory is
    // the test directory.
    process = new ProcessBuilder(binary).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
  }

  public InputStream getInputStream() {
    return process.getInputStream();
  }

  public OutputStream getOutputStream() {
    return process.getOutputStream();
  }

  public void close() {
    // Destroys the child without waiting for it to exit.
    process.destroy();
  }
}
