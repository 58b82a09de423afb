/*
 * Receives a channel message with its recipient channel number, so it can route it.
 */
package com.elrorio.inet.ssh.connection.messages;

public interface ConnectionMessageDispatcher {

	void onSshMsgChannel(long recipientChannel, ChannelDispatchable msg);
}
