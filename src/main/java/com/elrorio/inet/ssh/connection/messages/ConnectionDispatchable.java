/*
 * Lets a connection-level dispatcher receive a message for routing onward.
 */
package com.elrorio.inet.ssh.connection.messages;

public interface ConnectionDispatchable {

	void accept(ConnectionMessageDispatcher d);
}
