/*
 * Drives TransportClient against real MINA SSHD servers and against hand-written loopback peers.
 * Each test may start one server, kept in a field so that the after-each hook stops it, and host
 * keys are generated into the test's temporary directory. The tests check the negotiated
 * algorithms and an encrypted service request for EC and RSA host keys, detection of an altered
 * byte by a relay placed between client and server, and connect failures on a bad version line or
 * on output that ends early.
 */
package com.elrorio.inet.ssh.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrorio.inet.util.ConnectionParameters;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TransportClientTest {

    @TempDir
    Path dir;

    private SshServer server;

    @AfterEach
    void stopServer() throws IOException {
        // Tests that never start a server leave the field null.
        if (server != null) {
            server.stop(true);
        }
    }

    private int startServer(String keyAlgorithm) throws IOException {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        // The key file goes in this test's temp directory; EC gets a 256-bit key, and any other
        // algorithm gets 2048 bits.
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(dir.resolve("host-" + keyAlgorithm));
        keys.setAlgorithm(keyAlgorithm);
        keys.setKeySize(keyAlgorithm.equals("EC") ? 256 : 2048);
        server.setKeyPairProvider(keys);
        server.start();
        return server.getPort();
    }

    private static TransportClient connect(int port) throws IOException {
        return new TransportClient(new ConnectionParameters("127.0.0.1", port), new TransportConfiguration());
    }

    /**
     * Returns the request's error, which is null on success, so tests can assert on either
     * outcome.
     */
    private static Throwable requestService(TransportClient client, String name) {
        ServiceRequest request = new ServiceRequest();
        request.setServiceName(name);
        request.setSession(client);
        request.run();
        return request.getError();
    }

    @ParameterizedTest
    @ValueSource(strings = {"EC", "RSA"})
    void exchangesKeysAndCarriesEncryptedServiceRequest(String keyAlgorithm) throws IOException {
        TransportClient client = connect(startServer(keyAlgorithm));
        AlgorithmSuite suite = client.getAlgorithmSuite();
        // Key exchange and cipher are expected to be the same for both host keys; only the host
        // key format follows the key algorithm.
        assertEquals("diffie-hellman-group14-sha256", suite.getKeyExchange());
        assertEquals(keyAlgorithm.equals("EC") ? "ecdsa-sha2-nistp256" : "rsa-sha2-512", suite.getServerHostKeyFormat());
        assertEquals("aes128-ctr", suite.getServerClientCipher());
        // A null error means the service request, sent after key exchange, was accepted.
        assertNull(requestService(client, "ssh-userauth"));
        client.close();
    }

    @Test
    void corruptedPacketFailsMacCheck() throws Exception {
        int port = startServer("EC");
        // Stays off during key exchange and is set only once connect has returned, so only later
        // server packets are altered.
        AtomicBoolean corrupt = new AtomicBoolean();
        // Loopback relay with a backlog of 1, since it accepts just the one client connection.
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> {
                try (Socket client = relay.accept(); Socket upstream = new Socket("127.0.0.1", port)) {
                    // Client-to-server bytes pass through unchanged; only the server-to-client
                    // pump receives the flag.
                    Thread up = new Thread(() -> pump(client, upstream, null));
                    up.setDaemon(true);
                    up.start();
                    pump(upstream, client, corrupt);
                }
                catch (IOException ignored) {
                    // test over
                }
            });
            thread.setDaemon(true);
            thread.start();
            TransportClient client = connect(relay.getLocalPort());
            // From here on, every chunk read from the server has its last byte altered before it
            // is forwarded.
            corrupt.set(true);
            Throwable error = requestService(client, "ssh-userauth");
            // The altered byte makes the next server packet fail verification, which is reported
            // with exactly this message.
            assertEquals("MAC error", error.getMessage());
            client.close();
        }
    }

    /**
     * Copies one socket to the other until end of stream or an I/O error. When the flag is
     * non-null and set, the low bit of the last byte in each chunk is flipped, so 0x41 becomes
     * 0x40.
     */
    private static void pump(Socket from, Socket to, AtomicBoolean corrupt) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int count;
            while ((count = in.read(buffer)) > 0) {
                if (corrupt != null && corrupt.get()) {
                    buffer[count - 1] ^= 1;
                }
                out.write(buffer, 0, count);
                out.flush();
            }
        }
        catch (IOException ignored) {
            // connection closed
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"banner\r\nSSH-1.5-old\r\n", "SSH-2.0-peer\r\n"})
    void badOrShortServerOutputFailsConnect(String output) throws IOException {
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> {
                try (Socket socket = peer.accept()) {
                    // ISO-8859-1 writes each character as one byte, so the peer sends exactly this
                    // text.
                    socket.getOutputStream().write(output.getBytes(StandardCharsets.ISO_8859_1));
                    // Half-closes the socket so the client sees end of stream after this output,
                    // while the peer still drains whatever the client sends.
                    socket.shutdownOutput();
                    socket.getInputStream().readAllBytes();
                }
                catch (IOException ignored) {
                    // test over
                }
            });
            thread.setDaemon(true);
            thread.start();
            IOException error = assertThrows(IOException.class, () -> connect(peer.getLocalPort()));
            // The banner line before the version is passed over and the SSH-1.5 line is rejected
            // by name; a bare SSH-2.0 line with nothing after it ends the stream early, which
            // surfaces as an EOFException.
            if (output.startsWith("banner")) {
                assertEquals("unsupported protocol version: SSH-1.5-old", error.getMessage());
            }
            else {
                assertInstanceOf(EOFException.class, error);
            }
        }
    }
}
