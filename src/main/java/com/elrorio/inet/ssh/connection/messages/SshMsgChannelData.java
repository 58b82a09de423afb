/*
 * Represents channel data: type 94, a recipient channel id and a byte string payload. writeTo
 * emits the two fields after the base Message part, in the same order that readFrom reads them.
 * One accept overload routes the message by channel id through a connection-level dispatcher; the
 * other passes it to a channel-level data handler.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelData extends Message implements ConnectionDispatchable, ChannelDispatchable {

	public static final int TYPE = 94;
	
	private final long recipientChannel;
	/**
	 * The array is stored and returned by reference, so changing the caller's array after
	 * construction changes what writeTo sends and what getData returns.
	 */
	private final byte[] data;
	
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
					mask = 104;
					break;
				case 1:
					mask = 122;
					break;
				case 2:
					mask = 39;
					break;
				case 3:
					mask = 5;
					break;
				default:
					mask = 11;
					break;
				}
				chars[k] = (char) (chars[k] ^ mask);
			}
			STRINGS[n] = new String(chars).intern();
		}
	}

	/**
	 * The channel id comes first and the payload second, matching writeTo, and the stream must
	 * already be past the base part.
	 */
	public static SshMsgChannelData readFrom(InputStream in) throws IOException {
		Toggles.checkNotNull(in);
		
		return new SshMsgChannelData(
			SshUint32.readLongFrom(in),
			SshString.readValue(in)
		);
	}
	
	public SshMsgChannelData(
		long recipientChannel, 
		byte[] data
	) {
		super(TYPE);
		
		this.recipientChannel = recipientChannel;
		this.data = data;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		
		SshUint32.writeLongTo(recipientChannel, out);
		SshString.writeValue(data, out);
	}
	
	public long getRecipientChannel() {
		return recipientChannel;
	}

	public byte[] getData() {
		return data;
	}
	
	public void accept(ConnectionMessageDispatcher d) {
		Toggles.checkNotNull(d);
		
		// The connection-level dispatcher receives the recipient id together with the message.
		d.onSshMsgChannel(recipientChannel, this);
	}

	public void accept(ChannelMessageDispatcher d) {
		Toggles.checkNotNull(d);
		
		d.onSshMsgChannelData(this);
	}
	
	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		
		s.append(STRINGS[1]);
		// The payload is left out of the text; only the channel id follows the prefix.
		s.append(STRINGS[0] + recipientChannel);
		
		return s.toString();
	}
}
