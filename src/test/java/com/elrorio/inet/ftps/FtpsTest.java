/*
 * Drives single Ftps sessions against the in-process FtpTestServer and checks both the files that
 * arrive and the commands the server records in received. session builds a client for a server's
 * port with fixed credentials, a connection type and a 5-second timeout, and the other FTPS tests
 * reuse it. Tests follow connect, transfer and disconnect in that order and assert on reply codes
 * carried in FtpException messages, on listener events, and on which commands were or were not
 * sent. The last tests work below Ftps, on BinaryMode and FtpsClient's passive connector, to check
 * how errors are wrapped without a full transfer.
 */
package com.elrorio.inet.ftps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpListener;
import com.elrorio.inet.ftp.FtpProgressEvent;
import com.elrorio.inet.ftp.FtpTestServer;
import com.elrorio.inet.ftp.FtpUploadEvent;
import com.elrorio.inet.util.ConnectionParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpsTest {

    @TempDir
    Path dir;

    /**
     * u and p are the credentials the test server accepts; the 5000 ms timeout makes a stalled
     * exchange throw instead of hanging the test.
     */
    static Ftps session(FtpTestServer server, int type) {
        Ftps ftps = new Ftps("127.0.0.1", "u", "p");
        ftps.setPort(server.port);
        ftps.setConnectionType(type);
        ftps.setTimeout(5000);
        return ftps;
    }

    @Test
    void implicitTlsSessionUploadsAndDownloads() throws Exception {
        try (FtpTestServer server = new FtpTestServer(dir, 2)) {
            Ftps ftps = session(server, 2);
            List<Object> events = new CopyOnWriteArrayList<>();
            Vector<FtpListener> listeners = new Vector<>();
            listeners.add(new FtpListener() {
                public void upload(FtpUploadEvent e) {
                    events.add(e);
                }

                public void progress(FtpProgressEvent e) {
                    events.add(e);
                }
            });
            ftps.setListeners(listeners);
            ftps.setBlockTransferSize(4096);
            // Each byte takes the low 8 bits of its index, so the content is not uniform and a
            // shifted or dropped block would fail the array comparison.
            byte[] data = new byte[10000];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) i;
            }
            Path local = Files.write(dir.resolve("f.bin"), data);
            ftps.connect();
            // A fresh login starts at the root, and setDir after makeDir moves into /d.
            assertEquals("/", ftps.getDir());
            ftps.makeDir("d");
            ftps.setDir("d");
            assertEquals("/d", ftps.getDir());
            // A null remote name uploads under the local file's own name, f.bin, into the current
            // directory /d.
            ftps.upload(null, local.toFile());
            assertArrayEquals(data, Files.readAllBytes(server.home.resolve("d/f.bin")));
            FtpUploadEvent upload = (FtpUploadEvent) events.get(events.size() - 1);
            assertEquals("f.bin", upload.getFilename());
            assertEquals("/d", upload.getPath());
            assertEquals(10000, upload.getSize());
            // Four events in all: the third is a progress event at 10000 bytes and the last is the
            // upload event, which fits 10000 bytes sent in blocks of 4096, 4096 and 1808.
            assertEquals(4, events.size());
            assertEquals(10000, ((FtpProgressEvent) events.get(2)).getBytes());
            // This parser keeps the text after the last space of each listing line as the
            // filename, so getDirListing returns f.bin without the built-in parser.
            ftps.setFtpFileParser(r -> Collections.enumeration(r.lines().map(l -> new FtpFile(l.substring(l.lastIndexOf(' ') + 1),
                l, null)).collect(Collectors.toList())));
            assertEquals("f.bin", ((FtpFile) ftps.getDirListing().nextElement()).getFilename());
            ftps.setFtpFileParser(null);
            // With the parser reset to null, getDirListing throws a LinkageError.
            assertThrows(LinkageError.class, ftps::getDirListing);
            Path down = Files.createDirectory(dir.resolve("down"));
            ftps.setLocalDir(down.toFile());
            // The remote name is resolved in /d, and the file is written into the local directory
            // set just before.
            ftps.download("f.bin");
            assertArrayEquals(data, Files.readAllBytes(down.resolve("f.bin")));
            ftps.disconnect();
            assertFalse(ftps.isConnected());
            // The recorded commands show that data protection was set to private and that binary
            // type was used.
            assertTrue(server.received.contains("PROT P"));
            assertTrue(server.received.contains("TYPE I"));
        }
    }

    @Test
    void authTlsAndAuthSslStopAtTheEmptyMechanism() throws Exception {
        try (FtpTestServer server = new FtpTestServer(dir, 1)) {
            for (int type = 0; type < 2; type++) {
                // Connection types 0 and 1 are each refused with a 5xx reply to AUTH.
                FtpException e = assertThrows(FtpException.class, session(server, type)::connect);
                assertTrue(e.getMessage().startsWith("5"), e.getMessage());
            }
            // AUTH is recorded with no argument and is followed straight by QUIT, so neither
            // attempt gets as far as a login.
            assertEquals(List.of("AUTH", "QUIT", "AUTH", "QUIT"), server.received);
        }
    }

    @Test
    void textModeStopsAndAutoModeSendsBinary() throws Exception {
        try (FtpTestServer server = new FtpTestServer(dir, 2)) {
            Path local = Files.writeString(dir.resolve("a.txt"), "a\r\nb\n");
            Ftps ftps = session(server, 2);
            ftps.setAscii();
            ftps.connect();
            // In ASCII mode the upload throws a NullPointerException, after TYPE A and STOR a.txt
            // have already been sent.
            assertThrows(NullPointerException.class, () -> ftps.upload(null, local.toFile()));
            assertTrue(server.received.containsAll(List.of("TYPE A", "STOR a.txt")));
            ftps.disconnect();
            Ftps auto = session(server, 2);
            auto.setAuto(true);
            auto.connect();
            // In auto mode the text file goes out unchanged: its mixed CRLF and LF endings arrive
            // byte for byte.
            auto.upload("b.txt", local.toFile());
            assertEquals("a\r\nb\n", Files.readString(server.home.resolve("b.txt")));
            assertEquals("TYPE I", server.received.get(server.received.indexOf("STOR b.txt") - 3));
            auto.disconnect();
        }
    }

    @Test
    void errorRepliesAndMissingFilesAreFtpExceptions() throws Exception {
        try (FtpTestServer server = new FtpTestServer(dir, 2)) {
            Ftps wrong = new Ftps("127.0.0.1", "u", "wrong");
            wrong.setPort(server.port);
            wrong.setConnectionType(2);
            // A wrong password is refused with 530 and leaves the client not connected.
            assertTrue(assertThrows(FtpException.class, wrong::connect).getMessage().startsWith("530"));
            assertFalse(wrong.isConnected());
            Ftps ftps = session(server, 2);
            ftps.connect();
            // An unknown command gets 502, which issueCommand raises as an FtpException.
            assertTrue(assertThrows(FtpException.class, () -> ftps.issueCommand("NOPE")).getMessage().startsWith("502"));
            ftps.setLocalDir(dir.toFile());
            // A local file named missing exists beforehand, and the failed download must leave its
            // content untouched.
            Files.writeString(dir.resolve("missing"), "kept");
            assertThrows(FtpException.class, () -> ftps.download("missing"));
            assertEquals("kept", Files.readString(dir.resolve("missing")));
            ftps.setErrorOnSizeCommand(true);
            // After setErrorOnSizeCommand(true) the same failed download carries the server's 550
            // reply in its message.
            assertTrue(assertThrows(FtpException.class, () -> ftps.download("missing")).getMessage().startsWith("550"));
            assertThrows(FtpException.class, () -> ftps.setDir("missing"));
            // Local preconditions fail before any command is sent: an absent source file, or an
            // absent local target directory, sends neither STOR nor RETR, as the check of received
            // below shows.
            assertThrows(FtpException.class, () -> ftps.upload(null, dir.resolve("absent.txt").toFile()));
            ftps.setLocalDir(dir.resolve("absent").toFile());
            Files.writeString(server.home.resolve("b.txt"), "b");
            assertThrows(FtpException.class, () -> ftps.download("b.txt"));
            assertFalse(server.received.contains("STOR absent.txt") || server.received.contains("RETR b.txt"));
            assertFalse(Files.exists(server.home.resolve("absent.txt")));
            // None of these failures changes the remote directory.
            assertEquals("/", ftps.getDir());
            ftps.disconnect();
        }
    }

    @Test
    void refusedDataProtectionFailsTheLogin() throws Exception {
        try (FtpTestServer server = new FtpTestServer(dir, 2)) {
            // The server refuses PROT P, so connect fails with the 504 reply and the client stays
            // disconnected.
            server.refused.add("PROT P");
            Ftps ftps = session(server, 2);
            FtpException e = assertThrows(FtpException.class, ftps::connect);
            assertTrue(e.getMessage().contains("504"), e.getMessage());
            assertFalse(ftps.isConnected());
        }
    }

    @Test
    void handshakeFailureDuringATransferIsAnError() {
        InputStream in = new InputStream() {
            public int read() throws IOException {
                throw new SSLHandshakeException("handshake failed");
            }
        };
        Ftps.BinaryMode binary = new Ftps.BinaryMode(new Ftps("127.0.0.1", "u", "p"));
        // transmit reads from a stream whose single-byte read throws SSLHandshakeException, and
        // that failure reaches the caller as an FtpException.
        assertThrows(FtpException.class, () -> binary.transmit(in, OutputStream.nullOutputStream(), "f", 1, 0, 0));
    }

    @Test
    void dataConnectionFailingBeforeTheCommandAwaitsNoReply() throws Exception {
        int closed;
        // Binding to port 0 and closing at once gives a local port with nothing listening, so
        // connecting to it is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        try (FtpTestServer server = new FtpTestServer(dir, 0)) {
            FtpsClient client = FtpsClient.openPlain(null, new ConnectionParameters("127.0.0.1", server.port, 2000), null);
            FtpsClient.PassiveConnector connector = new FtpsClient.PassiveConnector(client, client, "127.0.0.1",
                "127.0.0.1", closed, 2000, false, true);
            FtpException e = assertThrows(FtpException.class, () -> connector.openConnection("NOOP"));
            // The ConnectException from the data socket sits two causes down inside the
            // FtpException.
            assertInstanceOf(ConnectException.class, e.getCause().getCause());
            // USER still gets its own 331 reply, so no unread reply sits ahead of it on the
            // control connection.
            assertTrue(client.command("USER u").startsWith("331"));
            client.close();
        }
    }
}
