/*
 * Runs an interactive remote shell and feeds its output to a script. connect logs in with the
 * stored host, port, user and password, then opens a session with a pseudo-terminal and a shell.
 * It publishes the client and session under the object lock, tells listeners, and starts a daemon
 * thread that passes each chunk of shell output to the attached SshScript. disconnect clears both
 * fields under the lock, closes them and tells listeners; the user or that thread calls it when
 * the output ends.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.connection.ConnectionClient;
import com.elrorio.inet.ssh.connection.channels.SessionClient;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.inet.ssh.util.User;
import com.elrorio.inet.util.ConnectionParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An interactive shell over SSH: password login, a session channel with a pseudo-terminal and a
 * shell; what the shell prints (stdout and stderr) goes to the attached {@link SshScript}.
 */
public class Ssh {
  private final SshParameters parameters;
  /**
   * Copy-on-write, so listeners may be added or removed while another thread iterates over them to
   * fire events.
   */
  private final List<SshListener> listeners = new CopyOnWriteArrayList<SshListener>();
  private volatile boolean debug = false;
  private volatile PrintStream debugStream = System.out;
  /**
   * Read only inside connect, so it affects only connections made after it is set.
   */
  private volatile int timeout = 0;
  /**
   * Read when the pseudo-terminal is requested, so it must be set before connect.
   */
  private volatile boolean echo = false;
  /**
   * Read by the reader thread for every chunk, so a script attached later sees only output from
   * then on.
   */
  private volatile SshScript script;
  private ConnectionClient client;
  private SessionClient session;

  public Ssh(SshParameters parameters) {
    this.parameters = new SshParameters(parameters);
  }

  public boolean getDebug() {
    return debug;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public PrintStream getDebugStream() {
    return debugStream;
  }

  public void setDebugStream(PrintStream debugStream) {
    this.debugStream = debugStream;
  }

  /**
   * Prints only when the flag is on and the stream is not null.
   */
  public void debug(String message) {
    if (debug && debugStream != null) {
      debugStream.println(message);
    }
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public boolean getEcho() {
    return echo;
  }

  public void setEcho(boolean echo) {
    this.echo = echo;
  }

  /**
   * Package-private: SshScript's constructor calls it, so only the latest script receives output.
   */
  void setScript(SshScript script) {
    this.script = script;
  }

  public void addSshListener(SshListener listener) {
    listeners.add(listener);
  }

  public void removeSshListener(SshListener listener) {
    listeners.remove(listener);
  }

  public void connect() throws SshException {
    ConnectionClient client;
    try {
      client = new SshConfiguration().createConnectionClient(
          new ConnectionParameters(parameters.getHost(), parameters.getPort(), timeout),
          new User(parameters.getUser(), parameters.getPassword()));
    } catch (IOException e) {
      // Only the message is kept in the SshException.
      throw new SshException(e.getMessage());
    }
    connect(client);
  }

  /** Opens the shell over an authenticated connection. */
  void connect(ConnectionClient client) throws SshException {
    SessionClient session;
    try {
      session = SessionClient.open(2097152L, 32768L, client);
      // Stderr is merged into the input stream so the single reader thread sees it in arrival
      // order.
      session.setExtendedDataMerged(true);
      session.requestPty("vt100", 80, 24, echo);
      session.startShell();
    } catch (IOException e) {
      // The client is disconnected before the error is rethrown, so a failed setup leaves no open
      // transport.
      client.disconnect();
      throw new SshException(e.getMessage());
    }
    // Both fields are published together under the lock that getOutputStream and disconnect also
    // take.
    synchronized (this) {
      this.client = client;
      this.session = session;
    }
    debug("connected to " + parameters.getHost() + ":" + parameters.getPort());
    for (SshListener listener : listeners) {
      listener.connected(new SshConnectedEvent(this, parameters.getHost(), parameters.getPort()));
    }
    startReader(session.getInputStream());
  }

  public OutputStream getOutputStream() throws IOException {
    SessionClient session;
    synchronized (this) {
      session = this.session;
    }
    // Null before connect and after disconnect.
    if (session == null) {
      throw new IOException("not connected");
    }
    return session.getOutputStream();
  }

  public void disconnect() {
    SessionClient session;
    ConnectionClient client;
    // Fields are taken and cleared in one locked step. When the user and the reader thread both
    // call disconnect, only the first closes and fires events; the second sees a null client and
    // returns.
    synchronized (this) {
      session = this.session;
      client = this.client;
      this.session = null;
      this.client = null;
    }
    if (client == null) {
      return;
    }
    try {
      // A failure to close the channel is ignored so the transport is still disconnected.
      session.close();
    } catch (IOException ignored) {
    }
    client.disconnect();
    debug("disconnected from " + parameters.getHost() + ":" + parameters.getPort());
    for (SshListener listener : listeners) {
      listener.disconnected(new SshDisconnectedEvent(this, parameters.getHost(), parameters.getPort()));
    }
  }

  private void startReader(final InputStream in) {
    Thread reader = new Thread("ssh-shell") {
      public void run() {
        // Reused for every read; SshScript.receive copies the bytes into its own buffer before the
        // next read.
        byte[] buffer = new byte[8192];
        try {
          // Loops until the stream ends with -1 or a read throws; either way the connection is
          // then torn down.
          for (int count; (count = in.read(buffer)) >= 0; ) {
            SshScript script = Ssh.this.script;
            if (script != null) {
              script.receive(buffer, 0, count);
            }
          }
        } catch (IOException e) {
          debug(e.getMessage());
        }
        disconnect();
      }
    };
    // Daemon, so a blocked read does not keep the JVM from exiting.
    reader.setDaemon(true);
    reader.start();
  }
}
