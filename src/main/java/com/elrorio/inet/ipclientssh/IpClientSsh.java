/*
 * Opens an SSH connection to the server named in the SshParameters, then a direct TCP channel
 * through it to the target host and port. The channel's streams serve as this connection's
 * streams. disconnect closes the channel before the SSH connection.
 */
package com.elrorio.inet.ipclientssh;

import com.elrorio.inet.ssh.SshConfiguration;
import com.elrorio.inet.ssh.connection.ConnectionClient;
import com.elrorio.inet.ssh.connection.channels.TcpChannel;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.inet.ssh.util.User;
import com.elrorio.inet.util.ConnectionParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A TCP connection to host:port tunnelled through an SSH server (a direct channel).
 */
public class IpClientSsh {
  private final SshParameters sshParameters;
  private final String host;
  private final int port;
  private final int timeout;
  private ConnectionClient connection;
  private TcpChannel channel;

  public IpClientSsh(SshParameters sshParameters, String host, int port, int timeout) {
    this.sshParameters = sshParameters;
    this.host = host;
    this.port = port;
    this.timeout = timeout;
  }

  public void connect() throws IOException {
    connection = new SshConfiguration().createConnectionClient(
        new ConnectionParameters(sshParameters.getHost(), sshParameters.getPort(), timeout),
        new User(sshParameters.getUser(), sshParameters.getPassword()));
    // If opening the channel fails, the SSH connection just opened is closed before the error is
    // rethrown, so no connection is left open.
    try {
      channel = TcpChannel.createDirect(2097152L, 32768L, new ConnectionParameters(host, port),
          new ConnectionParameters("127.0.0.1", 0), connection);
    } catch (IOException e) {
      connection.disconnect();
      throw e;
    }
  }

  public InputStream getInputStream() {
    return channel.getInputStream();
  }

  public OutputStream getOutputStream() {
    return channel.getOutputStream();
  }

  public void disconnect() throws IOException {
    try {
      // The null checks let disconnect run after a failed or absent connect. The finally block
      // closes the SSH connection even if closing the channel throws.
      if (channel != null) {
        channel.close();
      }
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
