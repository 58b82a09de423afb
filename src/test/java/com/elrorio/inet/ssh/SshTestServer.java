/*
 * Starts an Apache MINA SSHD server for the SSH tests and logs clients into it by driving the
 * library's lower layers directly. start binds the server to an ephemeral loopback port. login
 * runs key exchange, requests the userauth service and authenticates with a password, and connect
 * builds a ConnectionClient on top of a successful login. Callers own the returned transport or
 * client and must close or disconnect it.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.authentication.requests.UserDataBasedRequest;
import com.elrorio.inet.ssh.connection.ConnectionClient;
import com.elrorio.inet.ssh.connection.ConnectionConfiguration;
import com.elrorio.inet.ssh.transport.ServiceRequest;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.transport.TransportConfiguration;
import com.elrorio.inet.ssh.util.User;
import com.elrorio.inet.util.ConnectionParameters;
import java.io.IOException;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

/** MINA SSHD on 127.0.0.1 (user "u", password "pw", sh -i with prompt "$ ", forwarding allowed). */
public class SshTestServer {
  public static SshServer start() throws IOException {
    SshServer server = SshServer.setUpDefaultServer();
    server.setHost("127.0.0.1");
    // Port 0 lets the system pick a free port; callers read it back with getPort.
    server.setPort(0);
    SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
    keys.setKeySize(256);
    server.setKeyPairProvider(keys);
    // Accepts only user "u" with password "pw"; any other pair fails authentication.
    server.setPasswordAuthenticator((user, password, session) -> "u".equals(user) && "pw".equals(password));
    // Shell channels run an interactive /bin/sh, and SshTest expects its prompt to be "$ ".
    server.setShellFactory(new ProcessShellFactory("PS1='$ ' exec /bin/sh -i", "/bin/sh", "-i"));
    server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
    server.start();
    return server;
  }

  /** Key exchange, service request and password login with the service names set by the caller. */
  public static TransportClient login(SshServer server, String password) throws IOException {
    TransportClient transport = new TransportClient(
        new ConnectionParameters("127.0.0.1", server.getPort()), new TransportConfiguration());
    ServiceRequest service = new ServiceRequest();
    service.setServiceName("ssh-userauth");
    service.setSession(transport);
    // run reports failure through getError instead of throwing, so the error is checked and
    // rethrown here.
    service.run();
    if (service.getError() != null) {
      throw new IOException(service.getError());
    }
    UserDataBasedRequest auth = new UserDataBasedRequest();
    auth.setUser(new User("u", password));
    auth.setServiceName("ssh-connection");
    auth.setTransportSession(transport);
    auth.run();
    if (auth.getError() != null) {
      // Closes the transport before rethrowing, so a refused password does not leave the
      // connection open; SshTest expects the rethrown error to be an AuthenticationException.
      transport.close();
      throw (IOException) auth.getError();
    }
    return transport;
  }

  public static ConnectionClient connect(SshServer server) throws IOException {
    // Always logs in with the correct password, so any failure here comes from the transport or
    // service request.
    return new ConnectionClient(login(server, "pw"), new ConnectionConfiguration());
  }
}
