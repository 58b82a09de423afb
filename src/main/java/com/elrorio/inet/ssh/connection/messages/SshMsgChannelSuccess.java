/*
 * Carries a positive reply to a channel request, addressed by recipient channel. It implements
 * both dispatch interfaces, so a received success travels in two steps. First a connection
 * dispatcher receives it with its channel number to choose the channel. Then that channel's
 * dispatcher gets the success callback.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelSuccess extends Message implements ConnectionDispatchable, ChannelDispatchable {

	public static final int TYPE = 99;

	private final long recipientChannel;

	public static SshMsgChannelSuccess readFrom(InputStream in) throws IOException {
		Toggles.checkNotNull(in);

		return new SshMsgChannelSuccess(SshUint32.readLongFrom(in));
	}

	public SshMsgChannelSuccess(long recipientChannel) {
		super(TYPE);

		this.recipientChannel = recipientChannel;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);

		SshUint32.writeLongTo(recipientChannel, out);
	}

	public long getRecipientChannel() {
		return recipientChannel;
	}

	/**
	 * The first step hands the recipient number to the connection dispatcher so it can find the
	 * target channel.
	 */
	public void accept(ConnectionMessageDispatcher d) {
		Toggles.checkNotNull(d);

		d.onSshMsgChannel(recipientChannel, this);
	}

	/**
	 * The second step, called with the chosen channel's dispatcher.
	 */
	public void accept(ChannelMessageDispatcher d) {
		Toggles.checkNotNull(d);

		d.onSshMsgChannelSuccess(this);
	}

	@Override
	public String toString() {
		return "SSH_MSG_CHANNEL_SUCCESS recipient=" + recipientChannel;
	}
}
