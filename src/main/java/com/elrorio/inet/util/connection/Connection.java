package com.elrorio.inet.util.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A byte pipe to a server, handed in by the caller. */
public interface Connection {

  /** Bytes from the server. */
  InputStream getInputStream() throws IOException;

  /** Bytes to the server. */
  OutputStream getOutputStream() throws IOException;

  /**
   * I/O failures while closing are passed on to the caller.
   */
  void close() throws IOException;
}
