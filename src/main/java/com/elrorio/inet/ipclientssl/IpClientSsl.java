/*
 * Connects the plain socket through IpClient, then hands it to SecureSocket, which runs the TLS
 * handshake. The stored socket is then replaced with the secured one, so the inherited stream
 * getters return the encrypted streams.
 */
package com.elrorio.inet.ipclientssl;

import com.elrorio.inet.ipclient.IpClient;

import java.io.IOException;

import javax.net.ssl.SSLContext;

/**
 * A client connection that speaks TLS from the start (implicit TLS).
 */
public class IpClientSsl extends IpClient {
  private final SSLContext sslContext;
  private String serverCertificate;
  private String serverKey;
  private String serverExtra;
  private String clientCertificate;
  private String clientKey;
  private String clientExtra;

  public IpClientSsl(String host, int port, int connectTimeout, SSLContext sslContext) {
    super(host, port, connectTimeout);
    this.sslContext = sslContext;
  }

  public void setServerCertificates(String certificate, String key, String extra) {
    serverCertificate = certificate;
    serverKey = key;
    serverExtra = extra;
  }

  public void setClientCertificates(String certificate, String key, String extra) {
    clientCertificate = certificate;
    clientKey = key;
    clientExtra = extra;
  }

  public void connect() throws IOException {
    super.connect();
    SecureSocket secureSocket = new SecureSocket(getSocket(), sslContext);
    // Certificate settings are passed on only when a certificate path was given. With neither,
    // SecureSocket uses the given context or the platform default.
    if (serverCertificate != null) {
      secureSocket.setServerCertificates(serverCertificate, serverKey, serverExtra);
    }
    if (clientCertificate != null) {
      secureSocket.setClientCertificates(clientCertificate, clientKey, clientExtra);
    }
    setSocket(secureSocket.getSocket());
  }
}
