/*
 * Wraps an already connected socket in a client-mode TLS socket and starts the handshake. When no
 * certificate file is set, the handshake uses the SSLContext given to the constructor, or the
 * platform default if that is null. Otherwise each getSocket call builds a fresh TLS context: its
 * trust store holds only the certificates of the server certificate file, and its key store holds
 * the client key with its chain. Trust and key material each fall back to the platform defaults
 * when their file is absent.
 */
package com.elrorio.inet.ipclientssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Lays TLS over an open socket. Certificates are files in PEM or DER form, keys PKCS#8 PEM, plain or encrypted. The third
 * argument of the certificate setters is either a file of further chain certificates or the password of the key.
 */
public class SecureSocket {
  private final Socket plain;
  private final SSLContext sslContext;
  private String serverCertificate;
  private String clientCertificate;
  private String clientKey;
  private String clientExtra;

  public SecureSocket(Socket plain, SSLContext sslContext) {
    this.plain = plain;
    this.sslContext = sslContext;
  }

  /** The server certificate is trusted; the key is not used on the client side. */
  public void setServerCertificates(String certificate, String key, String extra) {
    serverCertificate = certificate;
  }

  public void setClientCertificates(String certificate, String key, String extra) {
    clientCertificate = certificate;
    clientKey = key;
    clientExtra = extra;
  }

  /** Starts the TLS handshake in client mode and returns the secured socket. */
  public Socket getSocket() throws IOException {
    try {
      SSLSocket socket = (SSLSocket) createContext().getSocketFactory()
          .createSocket(plain, plain.getInetAddress().getHostAddress(), plain.getPort(), true);
      socket.setUseClientMode(true);
      // The handshake runs here, so certificate or key problems surface from getSocket as an
      // IOException rather than on the first read.
      socket.startHandshake();
      return socket;
    } catch (GeneralSecurityException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  private SSLContext createContext() throws IOException, GeneralSecurityException {
    if (serverCertificate == null && clientCertificate == null) {
      return sslContext != null ? sslContext : SSLContext.getDefault();
    }
    // Null managers passed to init below make the TLS context use the platform's default trust and
    // key managers.
    TrustManagerFactory trust = null;
    if (serverCertificate != null) {
      KeyStore store = emptyStore();
      List<Certificate> certificates = readCertificates(serverCertificate);
      for (int i = 0; i < certificates.size(); i++) {
        // Each certificate in the file gets its own alias (server0, server1, ...), so a file
        // holding several certificates trusts all of them.
        store.setCertificateEntry("server" + i, certificates.get(i));
      }
      trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trust.init(store);
    }
    KeyManagerFactory keys = null;
    if (clientCertificate != null) {
      List<Certificate> chain = readCertificates(clientCertificate);
      String password = null;
      // The third argument is read as a chain file only if it names an existing regular file;
      // otherwise it is taken as the key password.
      if (clientExtra != null && new File(clientExtra).isFile()) {
        chain.addAll(readCertificates(clientExtra));
      } else {
        password = clientExtra;
      }
      KeyStore store = emptyStore();
      // The in-memory store and the key manager are opened with the same empty password; the two
      // must match.
      char[] storePassword = new char[0];
      store.setKeyEntry("client", readKey(clientKey, password), storePassword, chain.toArray(new Certificate[0]));
      keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, storePassword);
    }
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys == null ? null : keys.getKeyManagers(), trust == null ? null : trust.getTrustManagers(), null);
    return context;
  }

  private static KeyStore emptyStore() throws IOException, GeneralSecurityException {
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    store.load(null, null);
    return store;
  }

  private static List<Certificate> readCertificates(String file) throws IOException, GeneralSecurityException {
    try (InputStream in = new FileInputStream(file)) {
      // generateCertificates reads every certificate in the file, in order. The ArrayList copy
      // lets the client chain be extended with addAll.
      return new ArrayList<>(CertificateFactory.getInstance("X.509").generateCertificates(in));
    }
  }

  private static PrivateKey readKey(String file, String password) throws IOException, GeneralSecurityException {
    String pem = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.US_ASCII);
    // The header and footer lines are removed, and the MIME decoder skips the line breaks, leaving
    // the DER bytes.
    byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
    PKCS8EncodedKeySpec spec;
    if (pem.contains("ENCRYPTED PRIVATE KEY")) {
      EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
      // With no password, an empty one is used.
      char[] chars = password == null ? new char[0] : password.toCharArray();
      // a PBES2 key names its cipher in its parameters (e.g. PBEWithHmacSHA256AndAES_256)
      String algorithm = "PBES2".equals(info.getAlgName()) ? info.getAlgParameters().toString() : info.getAlgName();
      Cipher cipher = Cipher.getInstance(algorithm);
      cipher.init(Cipher.DECRYPT_MODE,
          SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(chars)), info.getAlgParameters());
      spec = info.getKeySpec(cipher);
    } else {
      spec = new PKCS8EncodedKeySpec(der);
    }
    GeneralSecurityException failure = null;
    // The key's algorithm is not read from its bytes. Each factory is tried in turn and the first
    // that accepts the spec wins; if all three fail, the DSA failure is thrown.
    for (String algorithm : new String[] {"RSA", "EC", "DSA"}) {
      try {
        return KeyFactory.getInstance(algorithm).generatePrivate(spec);
      } catch (GeneralSecurityException e) {
        failure = e;
      }
    }
    throw failure;
  }
}
