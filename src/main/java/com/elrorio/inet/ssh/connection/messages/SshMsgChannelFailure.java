/*
 * Represents the channel failure message: type 100, followed by the recipient channel id. readFrom
 * and writeTo handle that single field after the base Message part. One accept overload routes the
 * message by id through a connection-level dispatcher; the other calls the channel-level failure
 * handler.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelFailure extends Message implements ConnectionDispatchable, ChannelDispatchable {

	public static final int TYPE = 100;
	
	/**
	 * A long, which holds every unsigned 32-bit id up to 4294967295; that is past what an int can
	 * represent.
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
					mask = 85;
					break;
				case 1:
					mask = 40;
					break;
				case 2:
					mask = 33;
					break;
				case 3:
					mask = 33;
					break;
				default:
					mask = 108;
					break;
				}
				chars[k] = (char) (chars[k] ^ mask);
			}
			STRINGS[n] = new String(chars).intern();
		}
	}

	/**
	 * Parsing starts at the channel id, so the stream must already be past the base part that
	 * super.writeTo writes.
	 */
	public static SshMsgChannelFailure readFrom(InputStream in) throws IOException {
		Toggles.checkNotNull(in);
		
		return new SshMsgChannelFailure(
			SshUint32.readLongFrom(in)
		);
	}
	
	public SshMsgChannelFailure(long recipientChannel) {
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
		
		// The connection-level dispatcher gets the channel id and the message together.
		d.onSshMsgChannel(recipientChannel, this);
	}

	public void accept(ChannelMessageDispatcher d) {
		Toggles.checkNotNull(d);
		
		d.onSshMsgChannelFailure(this);
	}
	
	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		
		// The entries are appended as STRINGS[1] and then STRINGS[0], so the string leads with
		// STRINGS[1] and the channel id comes last.
		s.append(STRINGS[1]);
		s.append(STRINGS[0] + recipientChannel);
		
		return s.toString();
	}
}
