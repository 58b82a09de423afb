/*
 * Runs SftpClient2, SftpClient3 and SftpClient4 against real server binaries started in a fresh
 * temporary directory, checking results both through the client and directly on the file system.
 * Every server goes through start, which records it so stop can destroy them all after each test.
 * Paths are absolute strings built under the temporary directory. The two helpers take attribute
 * objects as arguments so the version 3 and version 4 tests can run the same steps with their own
 * attributes class.
 */
package com.elrorio.inet.sftp;

import static com.elrorio.inet.sftp.ServerConnection.GESFTP;
import static com.elrorio.inet.sftp.ServerConnection.OPENSSH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.packets.SshFxpStat;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.sftp.v2.SftpClient2;
import com.elrorio.inet.sftp.v3.SftpClient3;
import com.elrorio.inet.sftp.v3.packets.SshFxpStatus2;
import com.elrorio.inet.sftp.v4.SftpClient4;
import com.elrorio.inet.sftp.v4.packets.SftpFileAttributes2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The clients against Debian's sftp-server (answers version 3) and gesftpserver (version 4) run as child processes. */
class SftpClientTest {

  /**
   * JUnit injects a new directory for each test; the servers run with it as their working
   * directory and every path is built from it.
   */
  @TempDir
  Path dir;

  private final List<ServerConnection> servers = new ArrayList<>();

  /**
   * The server is recorded before it is returned, so it is destroyed after the test even if the
   * test fails right after starting it.
   */
  private ServerConnection start(String binary) throws IOException {
    ServerConnection server = new ServerConnection(binary, dir);
    servers.add(server);
    return server;
  }

  @AfterEach
  void stop() {
    servers.forEach(ServerConnection::close);
  }

  private String path(String name) {
    return dir.resolve(name).toString();
  }

  /**
   * Renders permissions as a string such as "rwx------" for 0700, so results are checked on the
   * file system rather than through the client.
   */
  private String mode(String name) throws IOException {
    return PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve(name)));
  }

  /** mkdir "d" with mode 700 and setStat "f" to mode 600, checked on the file system. */
  private void mkdirAndSetStat(SftpClient client, SftpFileAttributes dirMode, SftpFileAttributes fileMode) throws IOException {
    dirMode.setPermissions(0700);
    client.mkdir(path("d"), dirMode);
    assertEquals("rwx------", mode("d"));
    fileMode.setPermissions(0600);
    // The file "f" has to exist already; each caller writes "abc" into it first.
    client.setStat(path("f"), fileMode);
    assertEquals("rw-------", mode("f"));
  }

  /** open "f" (3 bytes), fstat its handle and set its times through the handle. */
  private void openAndSetTimes(SftpClient client, SftpFileAttributes none, SftpFileAttributes times) throws IOException {
    // Empty open flags and access mask; the returned handle is reused for fstat and setFstat.
    byte[] handle = client.open(path("f"), new JFileOpenFlags(), new JAcl.Mask(), none);
    assertEquals(3, client.fstat(handle).getSize());
    // Times are in seconds; the second one is the modification time, since 1200000000 s times 1000
    // is the 1200000000000 ms checked below.
    times.setTimes(1000000000, 1200000000);
    client.setFstat(handle, times);
    assertEquals(FileTime.fromMillis(1200000000000L), Files.getLastModifiedTime(dir.resolve("f")));
  }

  @Test
  void sessionsOpenAtEachVersion() throws IOException {
    // Masking with 0170000 keeps only the file type bits, and 040000 is a directory; path("")
    // resolves to the temporary directory itself.
    assertEquals(040000, new SftpClient2(start(OPENSSH), new SftpConfiguration()).stat(path("")).getPermissions() & 0170000);
    assertEquals(040000, new SftpClient3(start(OPENSSH), new SftpConfiguration()).stat(path("")).getPermissions() & 0170000);
    // At version 4 the type is a separate field, and 2 is a directory.
    assertEquals(2, ((SftpFileAttributes2) new SftpClient4(start(GESFTP), new SftpConfiguration()).stat(path(""))).getType());
  }

  @Test
  void renameMovesTheFile() throws IOException {
    Files.writeString(dir.resolve("a"), "abc");
    SftpClient2 client = new SftpClient2(start(OPENSSH), new SftpConfiguration());
    // The file is renamed twice, first by the client and then by JFile.renameTo, whose getPath
    // must then follow the new name.
    client.rename(path("a"), path("b"));
    JFile file = client.getFile(path("b"));
    file.renameTo(client.getFile(path("c")));
    assertEquals(path("c"), file.getPath());
    assertFalse(Files.exists(dir.resolve("b")));
    assertEquals("abc", Files.readString(dir.resolve("c")));
  }

  @Test
  void attributesAndLinksAtVersion3() throws IOException {
    Files.writeString(dir.resolve("f"), "abc");
    SftpClient3 client = new SftpClient3(start(OPENSSH), new SftpConfiguration());
    mkdirAndSetStat(client, new SftpFileAttributes(), new SftpFileAttributes());

    client.symlink(path("f"), path("l"));
    // The link target is stored as the absolute path that was passed in.
    assertEquals(dir.resolve("f"), Files.readSymbolicLink(dir.resolve("l")));
    assertEquals(path("f"), client.readLink(path("l")));
    // stat follows the link to "f", a regular file (0100000) with mode 600 from mkdirAndSetStat;
    // lstat reports the link itself, type 0120000.
    assertEquals(0100600, client.stat(path("l")).getPermissions());
    assertEquals(0120000, client.lstat(path("l")).getPermissions() & 0170000);

    openAndSetTimes(client, new SftpFileAttributes(), new SftpFileAttributes());
  }

  @Test
  void attributesAtVersion4() throws IOException {
    Files.writeString(dir.resolve("f"), "abc");
    Files.createSymbolicLink(dir.resolve("l"), dir.resolve("f"));
    SftpClient4 client = new SftpClient4(start(GESFTP), new SftpConfiguration());
    SftpFileAttributes2 stat = (SftpFileAttributes2) client.stat(path("f"));
    // Type 1 is a regular file and 3 a symbolic link; the owner is a name string, not a number.
    assertEquals(1, stat.getType());
    assertEquals(3, stat.getSize());
    assertEquals(Files.getOwner(dir.resolve("f")).getName(), stat.getOwner());
    assertEquals(3, ((SftpFileAttributes2) client.lstat(path("l"))).getType());

    mkdirAndSetStat(client, new SftpFileAttributes2(), new SftpFileAttributes2());

    openAndSetTimes(client, new SftpFileAttributes2(), new SftpFileAttributes2());
    // A version 4 client refuses the plain SftpFileAttributes class.
    assertThrows(IllegalArgumentException.class, () -> client.setStat(path("f"), new SftpFileAttributes()));
  }

  @Test
  void getFileJoinsPathsAndChecksTypes() throws IOException {
    SftpClient2 client2 = new SftpClient2(start(OPENSSH), new SftpConfiguration());
    SftpClient3 client3 = new SftpClient3(start(OPENSSH), new SftpConfiguration());
    SftpClient4 client4 = new SftpClient4(start(GESFTP), new SftpConfiguration());
    // The trailing slash of "/a/" is not doubled, and at version 3 a leading slash on the child
    // still gives "/a/b"; the root "/" plus "b" gives "/b".
    assertEquals("/a/b", client2.getFile(client2.getFile("/a/"), "b").getPath());
    assertEquals("/a/b", client3.getFile(client3.getFile("/a"), "/b", new SftpFileAttributes()).getPath());
    JFile file4 = client4.getFile(client4.getFile("/"), "b", new SftpFileAttributes2());
    assertEquals("/b", file4.getPath());
    assertEquals("com.elrorio.inet.sftp.v4.SftpFile4", file4.getClass().getName());
    // A file made by a client of another version, or attributes of the wrong class, are refused
    // with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> client3.getFile(client2.getFile("/a"), "b"));
    assertThrows(IllegalArgumentException.class, () -> client4.getFile(file4, "c", new SftpFileAttributes()));
  }

  @Test
  void errorRepliesBecomeExceptions() throws IOException {
    SftpClient3 client3 = new SftpClient3(start(OPENSSH), new SftpConfiguration());
    // A missing file gives status code 2; the status message becomes the exception message, and
    // the failing request is kept with it.
    RequestException e = assertThrows(RequestException.class, () -> client3.stat(path("missing")));
    assertEquals(2, ((SshFxpStatus2) e.getReply()).getCode());
    assertEquals(e.getMessage(), ((SshFxpStatus2) e.getReply()).getMessage());
    assertInstanceOf(SshFxpStat.class, e.getRequest());
    assertThrows(RequestException.class, () -> client3.readLink(path("missing")));

    SftpClient2 client2 = new SftpClient2(start(OPENSSH), new SftpConfiguration());
    e = assertThrows(RequestException.class, () -> client2.rename(path("missing"), path("x")));
    // Version 2 reads the status as SshFxpStatus, while version 3 reads it as SshFxpStatus2.
    assertEquals(2, ((SshFxpStatus) e.getReply()).getCode());
    SftpClient4 client4 = new SftpClient4(start(GESFTP), new SftpConfiguration());
    // A made-up one-byte handle is refused by the server.
    assertThrows(RequestException.class, () -> client4.fstat(new byte[] {1}));
  }

  @Test
  void serverBelowTheClientVersionIsRefused() throws IOException {
    // The OpenSSH server answers version 3, below what SftpClient4 needs, and the message names
    // that version; SftpClient2 against the version 4 server is refused as well.
    SftpException e = assertThrows(SftpException.class, () -> new SftpClient4(start(OPENSSH), new SftpConfiguration()));
    assertTrue(e.getMessage().contains("3"), e.getMessage());
    assertThrows(SftpException.class, () -> new SftpClient2(start(GESFTP), new SftpConfiguration()));
  }
}
