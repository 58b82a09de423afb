/*
 * Gathers logger, transport, connection and authentication settings and turns them into a
 * connected ConnectionClient. createConnectionClient opens a TransportClient, runs a service
 * request and then an authentication request over it, and hands the transport to a
 * ConnectionClient only after both succeed. Logger level and stream are mirrored into the
 * transport and connection configurations when they are set. The stored AuthenticationRequest acts
 * as a template that is cloned for each connection, so one configuration can create several
 * clients.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.AuthenticationRequest;
import com.elrorio.inet.ssh.authentication.requests.UserDataBasedRequest;
import com.elrorio.inet.ssh.connection.ConnectionClient;
import com.elrorio.inet.ssh.connection.ConnectionConfiguration;
import com.elrorio.inet.ssh.transport.ServiceRequest;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.transport.TransportConfiguration;
import com.elrorio.inet.ssh.util.User;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.Exceptions;
import com.elrorio.util.Logger;
import com.elrorio.util.Logger.Level;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.PrintStream;

public class SshConfiguration {
  private volatile Level loggerLevel;
  private volatile PrintStream loggerStream;
  private volatile TransportConfiguration transportConfiguration;
  private volatile ConnectionConfiguration connectionConfiguration;
  /**
   * Template request; createConnectionClient works only on a clone, so the user and session set
   * there never reach this instance.
   */
  private AuthenticationRequest authenticationRequest;
  private static final String[] strings;

  public SshConfiguration() {
    loggerLevel = Level.OFF;
    loggerStream = System.out;
    connectionConfiguration = new ConnectionConfiguration();
    authenticationRequest = new UserDataBasedRequest();
    transportConfiguration = new TransportConfiguration();
  }

  /**
   * Unlike setTransportConfiguration, this constructor stores the argument without a null check.
   */
  public SshConfiguration(TransportConfiguration transportConfiguration) {
    loggerLevel = Level.OFF;
    loggerStream = System.out;
    connectionConfiguration = new ConnectionConfiguration();
    authenticationRequest = new UserDataBasedRequest();
    this.transportConfiguration = transportConfiguration;
  }

  public Level getLoggerLevel() {
    return loggerLevel;
  }

  /**
   * The level is pushed into the configurations held at call time; a transport or connection
   * configuration set afterwards keeps its own level.
   */
  public void setLoggerLevel(Level loggerLevel) {
    this.loggerLevel = loggerLevel;
    transportConfiguration.setLoggerLevel(loggerLevel);
    connectionConfiguration.setLoggerLevel(loggerLevel);
  }

  public PrintStream getLoggerStream() {
    return loggerStream;
  }

  /**
   * Like setLoggerLevel, this only updates the two configurations currently held.
   */
  public void setLoggerStream(PrintStream loggerStream) {
    this.loggerStream = loggerStream;
    transportConfiguration.setLoggerStream(loggerStream);
    connectionConfiguration.setLoggerStream(loggerStream);
  }

  public Logger createLogger() {
    return new Logger(loggerLevel, loggerStream);
  }

  public TransportConfiguration getTransportConfiguration() {
    return transportConfiguration;
  }

  /**
   * Replacing the transport configuration does not copy the current logger level or stream into
   * the new one.
   */
  public void setTransportConfiguration(TransportConfiguration transportConfiguration) {
    Toggles.checkNotNull(transportConfiguration);
    this.transportConfiguration = transportConfiguration;
  }

  public ConnectionConfiguration getConnectionConfiguration() {
    return connectionConfiguration;
  }

  public void setConnectionConfiguration(ConnectionConfiguration connectionConfiguration) {
    this.connectionConfiguration = connectionConfiguration;
  }

  public AuthenticationRequest getAuthenticationRequest() {
    return authenticationRequest;
  }

  public void setAuthenticationRequest(AuthenticationRequest authenticationRequest) {
    Toggles.checkNotNull(authenticationRequest);
    this.authenticationRequest = authenticationRequest;
  }

  /**
   * The steps must run in this order: the transport must exist before the service request, and
   * authentication must succeed before the connection client is created.
   */
  public ConnectionClient createConnectionClient(ConnectionParameters parameters, User user)
      throws IOException {
    TransportClient transportClient = new TransportClient(parameters, transportConfiguration);
    ServiceRequest serviceRequest = new ServiceRequest();
    // The service request uses table entry 1, while the authentication request uses entry 0.
    serviceRequest.setServiceName(strings[1]);
    serviceRequest.setSession(transportClient);
    serviceRequest.run();
    // The transport is closed before every throw so that a failed attempt leaves no open
    // connection.
    if (serviceRequest.getError() != null) {
      transportClient.close();
      throw Exceptions.wrap(serviceRequest.getError());
    }
    // Cloning keeps the setUser, setServiceName and setTransportSession calls below on the copy,
    // which lets concurrent or repeated connections share one template.
    AuthenticationRequest authenticationRequest =
        (AuthenticationRequest) this.authenticationRequest.clone();
    authenticationRequest.setUser(user);
    authenticationRequest.setServiceName(strings[0]);
    authenticationRequest.setTransportSession(transportClient);
    authenticationRequest.run();
    Throwable throwable = authenticationRequest.getError();
    // Authentication failures are rethrown as they are, so callers can tell them apart from other
    // errors.
    if (throwable instanceof AuthenticationException) {
      transportClient.close();
      throw (AuthenticationException) throwable;
    }
    // Any other error becomes an IOException that carries only the original message, not the
    // original throwable as its cause.
    if (throwable != null) {
      transportClient.close();
      throw new IOException(throwable.getMessage());
    }
    // From here the ConnectionClient holds the transport; this method closes it only on the
    // failure paths above.
    return new ConnectionClient(transportClient, connectionConfiguration);
  }

  static {
    // decode the string table
    String strings0[] = new String[2];
    // Each character is XORed with a key chosen by its index modulo 5, repeating every five
    // characters, and the two results fill table entries 0 and 1.
    char firstChars[] = "".toCharArray();
    for (int index = 0; index < firstChars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 39;
          break;
        case 1:
          key = 93;
          break;
        case 2:
          key = 39;
          break;
        case 3:
          key = 72;
          break;
        default:
          key = 28;
          break;
      }
      firstChars[index] = (char) (firstChars[index] ^ key);
    }

    strings0[0] = new String(firstChars).intern();
    char secondChars[] = "".toCharArray();
    for (int index = 0; index < secondChars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 39;
          break;
        case 1:
          key = 93;
          break;
        case 2:
          key = 39;
          break;
        case 3:
          key = 72;
          break;
        default:
          key = 28;
          break;
      }
      secondChars[index] = (char) (secondChars[index] ^ key);
    }

    strings0[1] = new String(secondChars).intern();
    strings = strings0;
  }
}
