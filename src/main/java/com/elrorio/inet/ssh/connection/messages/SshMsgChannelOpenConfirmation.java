/*
 * Carries the reply that accepts a channel open: the opener's channel number echoed back, the
 * confirming side's own channel number, its initial window and its maximum packet size. Each is a
 * uint32 stored in a long. readFrom reads a body positioned after the type byte, and writeTo
 * writes the type through Message and then the same four fields, in the same order.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelOpenConfirmation extends Message {

	public static final int TYPE = 91;

	private final long recipientChannel;
	/**
	 * The confirming side's own number; SessionClient.open records it in the channel parameters as
	 * the peer's channel.
	 */
	private final long senderChannel;
	private final long initialWindowSize;
	private final long maxPacketSize;

	public static SshMsgChannelOpenConfirmation readFrom(InputStream in) throws IOException {
		Toggles.checkNotNull(in);

		// The four reads look alike but happen left to right, so their order here must match the
		// field order on the wire.
		return new SshMsgChannelOpenConfirmation(
			SshUint32.readLongFrom(in),
			SshUint32.readLongFrom(in),
			SshUint32.readLongFrom(in),
			SshUint32.readLongFrom(in)
		);
	}

	public SshMsgChannelOpenConfirmation(
		long recipientChannel,
		long senderChannel,
		long initialWindowSize,
		long maxPacketSize
	) {
		super(TYPE);

		this.recipientChannel = recipientChannel;
		this.senderChannel = senderChannel;
		this.initialWindowSize = initialWindowSize;
		this.maxPacketSize = maxPacketSize;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);

		SshUint32.writeLongTo(recipientChannel, out);
		SshUint32.writeLongTo(senderChannel, out);
		SshUint32.writeLongTo(initialWindowSize, out);
		SshUint32.writeLongTo(maxPacketSize, out);
	}

	public long getRecipientChannel() {
		return recipientChannel;
	}

	public long getSenderChannel() {
		return senderChannel;
	}

	public long getInitialWindowSize() {
		return initialWindowSize;
	}

	public long getMaxPacketSize() {
		return maxPacketSize;
	}

	@Override
	public String toString() {
		return "SSH_MSG_CHANNEL_OPEN_CONFIRMATION recipient=" + recipientChannel + " sender=" + senderChannel;
	}
}
