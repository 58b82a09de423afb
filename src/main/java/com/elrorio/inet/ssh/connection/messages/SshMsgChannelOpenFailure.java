/*
 * Carries a refusal to open a channel: the opener's channel number, a numeric reason code and a
 * description text. readFrom reads those three fields after the type byte and stops there. writeTo
 * writes the type through Message, then the same fields, then a language tag.
 * SSH_OPEN_ADMINISTRATIVELY_PROHIBITED names reason code 1 for building such a refusal.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelOpenFailure extends Message {

	public static final int TYPE = 92;
	public static final int SSH_OPEN_ADMINISTRATIVELY_PROHIBITED = 1;

	private final long recipientChannel;
	private final long reasonCode;
	private final String description;

	public static SshMsgChannelOpenFailure readFrom(InputStream in) throws IOException {
		Toggles.checkNotNull(in);

		return new SshMsgChannelOpenFailure(
			SshUint32.readLongFrom(in),
			SshUint32.readLongFrom(in),
			SshString.readValue(in, "UTF-8")
		);
	}

	public SshMsgChannelOpenFailure(long recipientChannel, long reasonCode, String description) {
		super(TYPE);

		this.recipientChannel = recipientChannel;
		this.reasonCode = reasonCode;
		this.description = description;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);

		SshUint32.writeLongTo(recipientChannel, out);
		SshUint32.writeLongTo(reasonCode, out);
		SshString.writeValue(description, "UTF-8", out);
		// The language tag is always sent as an empty string.
		SshString.writeValue(new byte[0], out);
	}

	public long getRecipientChannel() {
		return recipientChannel;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "SSH_MSG_CHANNEL_OPEN_FAILURE recipient=" + recipientChannel + " reason=" + reasonCode + " " + description;
	}
}
