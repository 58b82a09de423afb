/*
 * Holds one callback per channel message type for a single channel. A message's
 * ChannelDispatchable.accept picks which one runs; for example, SshMsgChannelSuccess calls
 * onSshMsgChannelSuccess.
 */
package com.elrorio.inet.ssh.connection.messages;

public interface ChannelMessageDispatcher {

	void onSshMsgChannelWindowAdjust(SshMsgChannelWindowAdjust msg);

	void onSshMsgChannelData(SshMsgChannelData msg);

	void onSshMsgChannelExtendedData(SshMsgChannelExtendedData msg);

	void onSshMsgChannelEof(SshMsgChannelEof msg);

	void onSshMsgChannelClose(SshMsgChannelClose msg);

	void onSshMsgChannelSuccess(SshMsgChannelSuccess msg);

	void onSshMsgChannelFailure(SshMsgChannelFailure msg);
}
