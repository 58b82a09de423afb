/*
 * Carries window credit for a channel: the recipient channel and a number of bytes, each a uint32
 * held in a long. It dispatches in two steps like the other channel messages. The connection
 * dispatcher gets it with the recipient number to locate the channel. Then that channel's
 * dispatcher gets onSshMsgChannelWindowAdjust to apply the credit.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelWindowAdjust extends Message implements ConnectionDispatchable, ChannelDispatchable {

	public static final int TYPE = 93;

	private final long recipientChannel;
	/**
	 * Under RFC 4254, bytes the receiver of this message may send on top of what it was already
	 * allowed.
	 */
	private final long bytesToAdd;

	public static SshMsgChannelWindowAdjust readFrom(InputStream in) throws IOException {
		Toggles.checkNotNull(in);

		return new SshMsgChannelWindowAdjust(
			SshUint32.readLongFrom(in),
			SshUint32.readLongFrom(in)
		);
	}

	public SshMsgChannelWindowAdjust(long recipientChannel, long bytesToAdd) {
		super(TYPE);

		this.recipientChannel = recipientChannel;
		this.bytesToAdd = bytesToAdd;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);

		SshUint32.writeLongTo(recipientChannel, out);
		SshUint32.writeLongTo(bytesToAdd, out);
	}

	public long getRecipientChannel() {
		return recipientChannel;
	}

	public long getBytesToAdd() {
		return bytesToAdd;
	}

	public void accept(ConnectionMessageDispatcher d) {
		Toggles.checkNotNull(d);

		d.onSshMsgChannel(recipientChannel, this);
	}

	public void accept(ChannelMessageDispatcher d) {
		Toggles.checkNotNull(d);

		d.onSshMsgChannelWindowAdjust(this);
	}

	@Override
	public String toString() {
		return "SSH_MSG_CHANNEL_WINDOW_ADJUST recipient=" + recipientChannel + " bytes=" + bytesToAdd;
	}
}
