/*
 * Lets a channel message pick its own handler on a ChannelMessageDispatcher.
 */
package com.elrorio.inet.ssh.connection.messages;

public interface ChannelDispatchable {

	void accept(ChannelMessageDispatcher d);
}
