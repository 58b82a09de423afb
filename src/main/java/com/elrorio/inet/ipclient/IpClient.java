/*
 * Opens a TCP socket to the host and port, either directly with a connect timeout or through
 * TimedSocket when a proxy host is set. The read timeout is then applied to whichever socket
 * results. The stream getters read the socket field on every call, so once setSocket swaps in a
 * wrapped socket, later callers get its streams. The setters only take effect if called before
 * connect.
 */
package com.elrorio.inet.ipclient;

import com.elrorio.inet.util.TimedSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP client connection, direct or through a proxy; its streams always come from the current socket, which a TLS
 * upgrade may replace.
 */
public class IpClient {
  protected final String host;
  protected final int port;
  protected final int connectTimeout;
  /**
   * Defaults to 0, which setSoTimeout treats as no timeout, so reads block until data arrives or
   * the socket closes.
   */
  private int readTimeout;
  private String proxyHost;
  private int proxyPort;
  private String proxyUser;
  private String proxyPassword;
  private String proxyType;
  private Socket socket;

  public IpClient(String host, int port, int connectTimeout) {
    this.host = host;
    this.port = port;
    this.connectTimeout = connectTimeout;
  }

  public void setProxyHost(String proxyHost, int proxyPort) {
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
  }

  public void setProxyAuthentication(String proxyUser, String proxyPassword) {
    this.proxyUser = proxyUser;
    this.proxyPassword = proxyPassword;
  }

  public void setProxyType(String proxyType) {
    this.proxyType = proxyType;
  }

  public void setReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
  }

  public void connect() throws IOException {
    // A null proxy host selects the direct path; the proxy user, password and type are only passed
    // on in the proxy case.
    if (proxyHost == null) {
      socket = new Socket();
      socket.connect(new InetSocketAddress(host, port), connectTimeout);
    } else {
      socket = TimedSocket.getSocket(host, port, connectTimeout, proxyHost, proxyPort, proxyUser, proxyPassword,
          proxyType);
    }
    socket.setSoTimeout(readTimeout);
  }

  public InputStream getInputStream() throws IOException {
    return socket.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    return socket.getOutputStream();
  }

  public Socket getSocket() {
    return socket;
  }

  public void setSocket(Socket socket) {
    this.socket = socket;
  }

  public void disconnect() throws IOException {
    socket.close();
  }
}
