package com.elrorio.inet.ssh.connection;

import com.elrorio.inet.ssh.connection.channels.Channel;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.inet.ssh.transport.Message;

import java.io.IOException;

public interface Connection {

	/**
	 * Local id to put in the next channel open request.
	 */
	long getNextChannelId();

	/** Opens a channel; an OPEN_FAILURE answer is thrown as ConnectionException. */
	SshMsgChannelOpenConfirmation requestChannel(SshMsgChannelOpen msg) throws IOException, ConnectionException;

	void sendMessage(Message msg) throws IOException;

	/** Routes the messages for the channel's local id to it, first those that came before. */
	void registerChannel(Channel channel);

	/**
	 * After this the channel no longer receives messages for its id.
	 */
	void unregisterChannel(Channel channel);
}
