/*
 * Runs ImapSsl and PopSsl against one GreenMail instance shared by all tests, started with dynamic
 * ports for IMAPS, POP3S, IMAP and POP3 and stopped after the class. start also takes GreenMail's
 * key store and builds an SSLContext trusting it, which tests pass to setSSLContext; other tests
 * write the server certificate to a PEM file through serverPem and pem. socket reads a client's
 * private connection field by reflection, so tests can check that a failed exchange closed its
 * socket. Each test checks the exception type, the reply prefix in its message and whether the
 * socket was closed.
 */
package com.elrorio.inet.ipclientssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.inet.imap.ImapException;
import com.elrorio.inet.imapssl.ImapSsl;
import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.pop.PopException;
import com.elrorio.inet.popssl.PopSsl;
import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ImapSsl and PopSsl against GreenMail on loopback, plain and with implicit TLS. */
class MailOverTlsTest {
  static GreenMail greenMail;
  static SSLContext trusting;
  static KeyStore store;

  @BeforeAll
  static void start() throws Exception {
    // dynamicPort picks free ports, so tests read the actual ports back from greenMail rather than
    // using fixed ones.
    ServerSetup[] setups = {ServerSetupTest.IMAPS.dynamicPort(), ServerSetupTest.POP3S.dynamicPort(),
        ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.POP3.dynamicPort()};
    for (ServerSetup setup : setups) {
      // Each server gets 30 seconds to come up.
      setup.setServerStartupTimeout(30000);
    }
    greenMail = new GreenMail(setups);
    greenMail.start();
    // The mailbox u@localhost logs in as u with password p, the credentials the tests use.
    greenMail.setUser("u@localhost", "u", "p");
    // The trust manager is built from the key store of GreenMail's dummy SSL server socket
    // factory, so a client given this context can finish the handshake without a certificate file.
    store = new DummySSLServerSocketFactory().getKeyStore();
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(store);
    trusting = SSLContext.getInstance("TLS");
    trusting.init(null, factory.getTrustManagers(), null);
  }

  static String serverPem(Path dir) throws Exception {
    Path pem = dir.resolve("server.pem");
    // Each alias overwrites server.pem, so the file ends up holding the certificate of the last
    // alias listed.
    for (String alias : Collections.list(store.aliases())) {
      Files.writeString(pem, pem("CERTIFICATE", store.getCertificate(alias).getEncoded()));
    }
    return pem.toString();
  }

  static String pem(String type, byte[] der) {
    // The MIME encoder splits the Base64 into lines of 76 characters separated by CRLF.
    return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
  }

  /** The socket of the client's connection, kept in a private field. */
  static Socket socket(Object mail, String field) throws ReflectiveOperationException {
    // getDeclaredField looks only at the runtime class itself, so the field must be declared there
    // and not in a superclass; setAccessible lets the test read it although it is private.
    Field client = mail.getClass().getDeclaredField(field);
    client.setAccessible(true);
    return ((IpClient) client.get(mail)).getSocket();
  }

  @AfterAll
  static void stop() {
    greenMail.stop();
  }

  @Test
  void popSslLogsInWithImplicitTlsTrustingAServerCertificateFile(@TempDir Path dir) throws Exception {
    PopSsl pop = new PopSsl("127.0.0.1", greenMail.getPop3s().getPort(), "u", "p");
    // Trust comes from the PEM file written by serverPem; no SSLContext is set on this client.
    pop.setServerCertificates(serverPem(dir), "unused");
    pop.connect();
    // the disconnect command is an emptied literal: GreenMail drops the connection instead of answering it
    assertEquals("connection closed", assertThrows(PopException.class, pop::disconnect).getMessage());
    // the failed command does not keep the socket open
    assertTrue(socket(pop, "ipClient").isClosed());
  }

  @Test
  void popSslRefusals() throws Exception {
    PopSsl wrongPassword = new PopSsl("127.0.0.1", greenMail.getPop3s().getPort(), "u", "wrong");
    wrongPassword.setSSLContext(trusting);
    // A wrong password returns the server's -ERR reply as the message, and the socket is closed
    // afterwards.
    assertTrue(assertThrows(PopException.class, wrongPassword::connect).getMessage().startsWith("-ERR"));
    assertTrue(socket(wrongPassword, "ipClient").isClosed());

    // an untrusted server certificate fails the handshake
    PopSsl untrusted = new PopSsl("127.0.0.1", greenMail.getPop3s().getPort(), "u", "p");
    assertThrows(PopException.class, untrusted::connect);

    // in-band upgrade: the upgrade command is an emptied literal, refused before TLS
    PopSsl upgrade = new PopSsl("127.0.0.1", greenMail.getPop3().getPort(), "u", "p");
    // The STARTTLS mode is pointed at the plain POP3 port, where the session starts unencrypted.
    upgrade.setConnectionType(PopSsl.STARTTLS);
    assertEquals("connection closed", assertThrows(PopException.class, upgrade::connect).getMessage());
    assertTrue(socket(upgrade, "ipClient").isClosed());

    PopSsl neverConnected = new PopSsl("127.0.0.1", "u", "p");
    // Disconnecting a client that never connected also throws.
    assertThrows(PopException.class, neverConnected::disconnect);
  }

  @Test
  void imapSslLogsInWithImplicitTlsThenStopsAtTheEmptiedCommand(@TempDir Path dir) throws Exception {
    // a client certificate and PKCS#8 key, made with keytool and written as PEM files
    Path p12 = dir.resolve("client.p12");
    // keytool from the running JDK makes an RSA key pair with a self-signed certificate for
    // CN=client, in a PKCS12 store protected by secret; inheritIO puts its output in the test log,
    // and exit code 0 is required.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
        "-alias", "c", "-dname", "CN=client", "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", "secret")
        .inheritIO().start();
    assertEquals(0, keytool.waitFor());
    KeyStore client = KeyStore.getInstance("PKCS12");
    client.load(Files.newInputStream(p12), "secret".toCharArray());
    // The certificate is written as a CERTIFICATE PEM and the key's PKCS#8 encoding as an
    // unencrypted PRIVATE KEY PEM.
    Path cert = Files.writeString(dir.resolve("client.pem"), pem("CERTIFICATE", client.getCertificate("c").getEncoded()));
    Path key = Files.writeString(dir.resolve("client.key"),
        pem("PRIVATE KEY", client.getKey("c", "secret".toCharArray()).getEncoded()));

    ImapSsl imap = new ImapSsl("127.0.0.1", greenMail.getImaps().getPort(), "u", "p");
    imap.setServerCertificates(serverPem(dir), "unused");
    imap.setClientCertificates(cert.toString(), key.toString());
    ImapException stop = assertThrows(ImapException.class, imap::connect);
    // A1 was the LOGIN, accepted; A2 is the emptied command after it
    assertTrue(stop.getMessage().startsWith("A2 BAD"), stop.getMessage());

    // the same key encrypted with PBES2 (PBKDF2 and AES-256), as openssl pkcs8 -topk8 writes it by default
    String pbes2 = "PBEWithHmacSHA256AndAES_256";
    Cipher cipher = Cipher.getInstance(pbes2);
    // A fixed salt of 8 bytes, 2048 iterations and a fixed 16-byte IV are used, with kp as the
    // password.
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(pbes2).generateSecret(new PBEKeySpec("kp".toCharArray())),
        new PBEParameterSpec(new byte[8], 2048, new IvParameterSpec(new byte[16])));
    byte[] encrypted = cipher.doFinal(client.getKey("c", "secret".toCharArray()).getEncoded());
    // The cipher's parameters are read back as PBES2 AlgorithmParameters, so
    // EncryptedPrivateKeyInfo can carry the PBES2 algorithm and its parameters in its DER.
    AlgorithmParameters parameters = AlgorithmParameters.getInstance("PBES2");
    parameters.init(cipher.getParameters().getEncoded());
    Path encryptedKey = Files.writeString(dir.resolve("client-pbes2.key"),
        pem("ENCRYPTED PRIVATE KEY", new EncryptedPrivateKeyInfo(parameters, encrypted).getEncoded()));
    // The three-argument form adds kp as the password of the encrypted key file.
    imap.setClientCertificates(cert.toString(), encryptedKey.toString(), "kp");
    stop = assertThrows(ImapException.class, imap::connect);
    // The second connect on the same client uses tags A3 and A4, so the counter keeps running
    // across connections: A3, the login, is accepted and A4 fails as A2 did.
    assertTrue(stop.getMessage().startsWith("A4 BAD"), stop.getMessage());
  }

  @Test
  void imapSslRefusals() throws Exception {
    ImapSsl wrongPassword = new ImapSsl("127.0.0.1", greenMail.getImaps().getPort(), "u", "wrong");
    wrongPassword.setSSLContext(trusting);
    // Over implicit TLS with the trusting context, the wrong password is refused with NO on the
    // first tagged command, A1.
    assertTrue(assertThrows(ImapException.class, wrongPassword::connect).getMessage().startsWith("A1 NO"));
    // the failed login closes the socket it opened
    assertTrue(socket(wrongPassword, "client").isClosed());

    ImapSsl upgrade = new ImapSsl("127.0.0.1", greenMail.getImap().getPort(), "u", "p");
    upgrade.setConnectionType(ImapSsl.STARTTLS);
    // On the plain IMAP port the upgrade command is rejected with A1 BAD, and the socket opened
    // for it is closed.
    assertTrue(assertThrows(ImapException.class, upgrade::connect).getMessage().startsWith("A1 BAD"));
    assertTrue(socket(upgrade, "client").isClosed());

    // a proxy goes through TimedSocket, which stops on its emptied property name
    ImapSsl proxied = new ImapSsl("127.0.0.1", greenMail.getImaps().getPort(), "u", "p");
    // The proxy is set to the plain IMAP port, and connect fails with an IllegalArgumentException
    // as the cause.
    proxied.setProxyHost("127.0.0.1", greenMail.getImap().getPort());
    assertInstanceOf(IllegalArgumentException.class, assertThrows(ImapException.class, proxied::connect).getCause());

    // Disconnecting an ImapSsl that never connected throws an ImapException.
    assertThrows(ImapException.class, new ImapSsl("127.0.0.1", "u", "p")::disconnect);
  }
}
