/*
 * Carries a channel request: the recipient channel, a request type name, a one-byte want-reply
 * flag, and then request-specific bytes. The request-specific bytes are not framed. readFrom takes
 * every remaining byte and writeTo writes the array as is, so callers pass the request body
 * already encoded, as SessionClient builds the pty-req fields.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelRequest extends Message {

	public static final int TYPE = 98;

	private final long recipientChannel;
	private final String requestType;
	private final boolean wantReply;
	private final byte[] data;

	public static SshMsgChannelRequest readFrom(InputStream in) throws IOException {
		Toggles.checkNotNull(in);

		return new SshMsgChannelRequest(
			SshUint32.readLongFrom(in),
			SshString.readValue(in, "UTF-8"),
			in.read() > 0,
			in.readAllBytes()
		);
	}

	public SshMsgChannelRequest(long recipientChannel, String requestType, boolean wantReply, byte[] data) {
		super(TYPE);

		this.recipientChannel = recipientChannel;
		this.requestType = requestType;
		this.wantReply = wantReply;
		this.data = data;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);

		SshUint32.writeLongTo(recipientChannel, out);
		SshString.writeValue(requestType, "UTF-8", out);
		out.write(wantReply ? 1 : 0);
		out.write(data);
	}

	public long getRecipientChannel() {
		return recipientChannel;
	}

	public boolean getWantReply() {
		return wantReply;
	}

	@Override
	public String toString() {
		return "SSH_MSG_CHANNEL_REQUEST recipient=" + recipientChannel + " " + requestType;
	}
}
