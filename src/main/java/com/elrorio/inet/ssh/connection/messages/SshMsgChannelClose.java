/*
 * Represents the channel close message: type 97, followed by the recipient channel id. readFrom
 * parses the id, and writeTo serializes it after the base Message part. Of the two accept
 * overloads, one passes the message with its channel id to a connection-level dispatcher, and the
 * other hands it to a channel-level dispatcher as a close.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelClose extends Message implements ConnectionDispatchable, ChannelDispatchable {

	public static final int TYPE = 97;
	
	/**
	 * Kept as a long, which has room for every unsigned 32-bit value up to 4294967295; that is
	 * beyond Integer.MAX_VALUE.
	 */
	private final long recipientChannel;
	
	// XOR-encoded strings, decoded once when the class is loaded
	private static final String[] STRINGS;
	
	static {
		String[] encoded = { "", "" };
		STRINGS = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 5) {
				case 0:
					mask = 89;
					break;
				case 1:
					mask = 14;
					break;
				case 2:
					mask = 2;
					break;
				case 3:
					mask = 78;
					break;
				default:
					mask = 36;
					break;
				}
				chars[k] = (char) (chars[k] ^ mask);
			}
			STRINGS[n] = new String(chars).intern();
		}
	}

	/**
	 * Reads only the recipient channel, so the stream must already be positioned past the part
	 * that super.writeTo emits.
	 */
	public static SshMsgChannelClose readFrom(InputStream in) throws IOException {
		Toggles.checkNotNull(in);
		
		return new SshMsgChannelClose(
			SshUint32.readLongFrom(in)
		);
	}
	
	public SshMsgChannelClose(long recipientChannel) {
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
	
	public void accept(ConnectionMessageDispatcher d) {
		Toggles.checkNotNull(d);
		
		// The id goes with the message, so the connection-level dispatcher gets the channel it
		// addresses.
		d.onSshMsgChannel(recipientChannel, this);
	}

	public void accept(ChannelMessageDispatcher d) {
		Toggles.checkNotNull(d);
		
		d.onSshMsgChannelClose(this);
	}
	
	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		
		// The text has a fixed prefix from STRINGS followed by the recipient channel id.
		s.append(STRINGS[0]);
		s.append(STRINGS[1] + recipientChannel);
		
		return s.toString();
	}
}
