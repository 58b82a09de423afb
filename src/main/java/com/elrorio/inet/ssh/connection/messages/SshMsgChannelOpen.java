/*
 * Holds a request to open a channel: the channel type, the sender's channel number, its initial
 * window and maximum packet size, then type-specific bytes. readFrom parses a body positioned just
 * after the message type byte, in that order. writeTo lets Message emit the type and then writes
 * the same fields, so the two mirror each other. The trailing data is raw rather than
 * length-prefixed: readFrom takes every remaining byte and writeTo writes them unframed, so that
 * field has to stay last.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelOpen extends Message {

	public static final int TYPE = 90;

	private final String channelType;
	private final long senderChannel;
	private final long initialWindowSize;
	private final long maxPacketSize;
	private final byte[] data;

	public static SshMsgChannelOpen readFrom(InputStream in) throws IOException {
		Toggles.checkNotNull(in);

		// Java evaluates arguments left to right, so the three uint32 reads happen in wire order.
		// Each is held in a long so the full unsigned range fits.
		return new SshMsgChannelOpen(
			SshString.readValue(in, "UTF-8"),
			SshUint32.readLongFrom(in),
			SshUint32.readLongFrom(in),
			SshUint32.readLongFrom(in),
			in.readAllBytes()
		);
	}

	public SshMsgChannelOpen(
		String channelType,
		long senderChannel,
		long initialWindowSize,
		long maxPacketSize,
		byte[] data
	) {
		super(TYPE);

		this.channelType = channelType;
		this.senderChannel = senderChannel;
		this.initialWindowSize = initialWindowSize;
		this.maxPacketSize = maxPacketSize;
		this.data = data;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);

		SshString.writeValue(channelType, "UTF-8", out);
		SshUint32.writeLongTo(senderChannel, out);
		SshUint32.writeLongTo(initialWindowSize, out);
		SshUint32.writeLongTo(maxPacketSize, out);
		out.write(data);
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

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return "SSH_MSG_CHANNEL_OPEN " + channelType + " sender=" + senderChannel;
	}
}
