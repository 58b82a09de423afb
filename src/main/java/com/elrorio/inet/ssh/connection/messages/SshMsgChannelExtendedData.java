/*
 * Represents extended channel data: type 95, a recipient channel id, a data type code and a byte
 * string payload. writeTo emits those three fields after the base Message part, in the order
 * readFrom reads them. One accept overload routes the message by channel id through a
 * connection-level dispatcher; the other passes it to the channel-level extended-data handler.
 */
package com.elrorio.inet.ssh.connection.messages;

import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgChannelExtendedData extends Message implements ConnectionDispatchable, ChannelDispatchable {

	public static final int TYPE = 95;
	/**
	 * This is the only data type code named here; the class itself stores and writes any
	 * dataTypeCode without comparing it to this value.
	 */
	public static final int SSH_EXTENDED_DATA_STDERR = 1;
	
	private final long recipientChannel;
	/**
	 * Stored as a long, like the channel id, so the full unsigned 32-bit range fits.
	 */
	private final long dataTypeCode;
	private final byte[] data;
	
	// XOR-encoded strings, decoded once when the class is loaded
	private static final String[] STRINGS;
	
	static {
		String[] encoded = { "", "", "" };
		STRINGS = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 5) {
				case 0:
					mask = 27;
					break;
				case 1:
					mask = 89;
					break;
				case 2:
					mask = 30;
					break;
				case 3:
					mask = 102;
					break;
				default:
					mask = 20;
					break;
				}
				chars[k] = (char) (chars[k] ^ mask);
			}
			STRINGS[n] = new String(chars).intern();
		}
	}

	/**
	 * Both leading fields are plain 32-bit numbers, so their order here must match writeTo:
	 * swapping the two reads would quietly exchange the channel id and the type code.
	 */
	public static SshMsgChannelExtendedData readFrom(InputStream in) throws IOException {
		Toggles.checkNotNull(in);
		
		return new SshMsgChannelExtendedData(
			SshUint32.readLongFrom(in),
			SshUint32.readLongFrom(in),
			SshString.readValue(in)
		);
	}
	
	public SshMsgChannelExtendedData(
		long recipientChannel, 
		long dataTypeCode,
		byte[] data
	) {
		super(TYPE);
		
		this.recipientChannel = recipientChannel;
		this.dataTypeCode = dataTypeCode;
		// The payload array is kept by reference, not copied.
		this.data = data;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		
		SshUint32.writeLongTo(recipientChannel, out);
		SshUint32.writeLongTo(dataTypeCode, out);
		SshString.writeValue(data, out);
	}
	
	public long getRecipientChannel() {
		return recipientChannel;
	}

	public long getDataTypeCode() {
		return dataTypeCode;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public void accept(ConnectionMessageDispatcher d) {
		Toggles.checkNotNull(d);
		
		// The connection-level dispatcher receives the recipient id with the message.
		d.onSshMsgChannel(recipientChannel, this);
	}

	public void accept(ChannelMessageDispatcher d) {
		Toggles.checkNotNull(d);
		
		d.onSshMsgChannelExtendedData(this);
	}
	
	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		
		// The text shows the prefix, the channel id and the type code, but never the payload.
		s.append(STRINGS[2]);
		s.append(STRINGS[0] + recipientChannel);
		s.append(STRINGS[1] + dataTypeCode);
		
		return s.toString();
	}
}
