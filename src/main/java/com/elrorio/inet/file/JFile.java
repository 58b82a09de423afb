/*
 * A file abstraction that gives its path and renames to another JFile.
 */
package com.elrorio.inet.file;

import java.io.IOException;

public interface JFile {

  String getPath();

  void renameTo(JFile dest) throws IOException;
}
