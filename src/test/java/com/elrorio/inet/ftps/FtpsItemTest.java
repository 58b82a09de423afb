/*
 * Exercises the multi-file upload and download of Ftps against FtpTestServer with connection type
 * 2. Each test builds a local or server tree under the JUnit temp directory and runs a parallel
 * transfer of a file set. It then checks file contents on the other side, the error events passed
 * to listeners and the exception raised. Server setup and session creation come from FtpTestServer
 * and FtpsTest.session, so port, credentials and timeout match the single-file tests.
 */
package com.elrorio.inet.ftps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.inet.ftp.FtpErrorEvent;
import com.elrorio.inet.ftp.FtpErrorListener;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpProgressEvent;
import com.elrorio.inet.ftp.FtpTestServer;
import com.elrorio.inet.ftp.FtpUploadEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpsItemTest {

    @TempDir
    Path dir;

    @Test
    void parallelUploadSendsAFileSetWithItsSubdirectories() throws Exception {
        try (FtpTestServer server = new FtpTestServer(dir, 2)) {
            // resolveSibling on up/sub places a.txt beside sub, inside up, while c.txt goes into
            // up/sub.
            Path up = Files.createDirectories(dir.resolve("up/sub"));
            Path a = Files.writeString(up.resolveSibling("a.txt"), "aaa");
            Path c = Files.writeString(up.resolve("c.txt"), "ccc");
            // The file set holds absolute local paths; with up as the base directory and the last
            // argument true, each file keeps its place relative to up, so c.txt lands in sub on
            // the server.
            FtpsTest.session(server, 2).upload(new Vector<>(List.of(a.toString(), c.toString())), "/",
                up.getParent().toFile(), true);
            assertEquals("aaa", Files.readString(server.home.resolve("a.txt")));
            assertEquals("ccc", Files.readString(server.home.resolve("sub/c.txt")));
        }
    }

    @Test
    void parallelDownloadFetchesAFileSetAndReportsAMissingFile() throws Exception {
        try (FtpTestServer server = new FtpTestServer(dir, 2)) {
            // The server tree matches the request for a.txt and sub/c.txt, and holds no file named
            // missing.
            Files.writeString(Files.createDirectories(server.home.resolve("sub")).resolve("c.txt"), "ccc");
            Files.writeString(server.home.resolve("a.txt"), "aaa");
            Ftps ftps = FtpsTest.session(server, 2);
            // A CopyOnWriteArrayList lets listener calls from any thread add to the list while the
            // test reads it.
            List<FtpErrorEvent> errors = new CopyOnWriteArrayList<>();
            Vector<FtpErrorListener> listeners = new Vector<>();
            listeners.add(new FtpErrorListener() {
                public void error(FtpErrorEvent e) {
                    errors.add(e);
                }

                public void upload(FtpUploadEvent e) {
                }

                public void progress(FtpProgressEvent e) {
                }
            });
            ftps.setListeners(listeners);
            Path down = Files.createDirectory(dir.resolve("down"));
            // The missing path still raises an FtpException to the caller, while the two existing
            // files are downloaded.
            FtpException e = assertThrows(FtpException.class, () -> ftps.download(
                new Vector<>(List.of("/a.txt", "/sub/c.txt", "/missing")), "/", down.toFile(), true));
            assertTrue(e.getMessage().startsWith("550"), e.getMessage());
            assertEquals("aaa", Files.readString(down.resolve("a.txt")));
            assertEquals("ccc", Files.readString(down.resolve("sub/c.txt")));
            assertFalse(Files.exists(down.resolve("missing")));
            // Exactly one error event is raised, for the missing file, with the filename split
            // from its directory: missing and /.
            assertEquals(1, errors.size());
            assertEquals("missing", errors.get(0).getFilename());
            assertEquals("/", errors.get(0).getPath());
            // The event reports mode 1 for this failed download.
            assertEquals(1, errors.get(0).getMode());
            // No XCRC command reaches the server, so the download set runs without a checksum
            // exchange.
            assertFalse(server.received.stream().anyMatch(l -> l.startsWith("XCRC")));
        }
    }

    @Test
    void parallelTransfersReportAFailedLogin() throws Exception {
        try (FtpTestServer server = new FtpTestServer(dir, 2)) {
            // The session is built by hand with a wrong password, so the login inside each
            // parallel transfer is refused.
            Ftps ftps = new Ftps("127.0.0.1", "u", "wrong");
            ftps.setPort(server.port);
            ftps.setConnectionType(2);
            ftps.setTimeout(5000);
            Path a = Files.writeString(dir.resolve("a.txt"), "aaa");
            FtpException up = assertThrows(FtpException.class, () -> ftps.upload(new Vector<>(List.of(a.toString())),
                "/", dir.toFile(), false));
            // The 530 reply of the refused login becomes the exception message, for upload and
            // download alike.
            assertTrue(up.getMessage().startsWith("530"), up.getMessage());
            FtpException down = assertThrows(FtpException.class, () -> ftps.download(new Vector<>(List.of("/a.txt")),
                "/", dir.toFile(), false));
            assertTrue(down.getMessage().startsWith("530"), down.getMessage());
            // After the refused login nothing has been written on the server.
            assertFalse(Files.exists(server.home.resolve("a.txt")));
        }
    }
}
