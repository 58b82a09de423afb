/*
 * Callbacks that Ssh fires once a connection is set up and once it is torn down.
 */
package com.elrorio.inet.ssh;

import java.util.EventListener;

public interface SshListener extends EventListener {
  void connected(SshConnectedEvent event);

  void disconnected(SshDisconnectedEvent event);
}
