/*
 * Builds SSH channels that carry a TCP stream between two host and port pairs, either by asking
 * the peer to open one or by taking a peer's open message. createDirect goes through openChannel,
 * which encodes both endpoints with getOpenChannelData, sends the open request and merges the
 * peer's confirmation with the local window and packet limits. createForwarded sends nothing: it
 * parses the same two endpoints, in the same order, out of a received open message. Both paths end
 * in the protected constructor, which keeps the endpoints for the read-only getters.
 */
package com.elrorio.inet.ssh.connection.channels;

import com.elrorio.inet.ssh.connection.Connection;
import com.elrorio.inet.ssh.connection.ConnectionException;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.Toggles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TcpChannel extends Channel {

	// Private data 
	
	private final ConnectionParameters connectionParameters;
	/**
	 * connectionParameters holds the first host and port pair of the open data and
	 * originatorParameters the second; both are set once in the constructor.
	 */
	private final ConnectionParameters originatorParameters;
	
	// XOR-encoded strings, decoded once when the class is loaded
	private static final String[] STRINGS;
	
	static {
		String[] encoded = { "", "", "" };
		STRINGS = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				// The mask depends only on the position modulo five, so positions 0, 5, 10 and so
				// on share one mask, and positions 4, 9 and so on fall to the default.
				switch (k % 5) {
				case 0:
					mask = 127;
					break;
				case 1:
					mask = 74;
					break;
				case 2:
					mask = 68;
					break;
				case 3:
					mask = 98;
					break;
				default:
					mask = 78;
					break;
				}
				chars[k] = (char) (chars[k] ^ mask);
			}
			// Interning makes each decoded entry the canonical String instance. STRINGS[0] is the
			// charset name used to encode and decode host bytes, and STRINGS[1] and STRINGS[2] are
			// the channel types for createForwarded and createDirect.
			STRINGS[n] = new String(chars).intern();
		}
	}
	
	
	// Setup methods
	
	public static TcpChannel createDirect(
		long localChannelInitialWindowSize,
		long localChannelMaxPacketSize,
		ConnectionParameters connectionParameters,
		ConnectionParameters originatorParameters,
		Connection connection
	) throws IOException, ConnectionException {
		Toggles.checkNotNull(connectionParameters);
		Toggles.checkNotNull(originatorParameters);
		Toggles.checkNotNull(connection);
		
		// Any IOException or ConnectionException from the open exchange propagates from here,
		// before a TcpChannel is constructed.
		Channel.Parameters channelParameters = openChannel(
			STRINGS[2],
			localChannelInitialWindowSize,
			localChannelMaxPacketSize,
			connectionParameters,
			originatorParameters,
			connection
		);
		
		return new TcpChannel(
			channelParameters,
			connectionParameters,
			originatorParameters,
			connection
		);
	}
	
	public static TcpChannel createForwarded(
		long localChannelInitialWindowSize,
		long localChannelMaxPacketSize,
		SshMsgChannelOpen msg,
		Connection connection
	) throws IOException {
		// The shared counter is read on entry and written back only at the end, and only when
		// Toggles.enabled is set, so if any later step throws, the counter keeps its old value.
		int count = Channel.counter;
		Toggles.checkNotNull(msg);
		Toggles.checkNotNull(connection);
		
		// A local id is allocated even though nothing is sent here; the peer's sender channel,
		// window and packet size come straight from msg.
		long localChannelId = connection.getNextChannelId();
		
		Channel.Parameters channelParameters = new Channel.Parameters(
			STRINGS[1],
			localChannelId,
			localChannelInitialWindowSize,
			localChannelMaxPacketSize,
			msg.getSenderChannel(),
			msg.getInitialWindowSize(),
			msg.getMaxPacketSize()
		);
		
		// Reads in the order getOpenChannelData writes: a host string, then a 32-bit port for the
		// first endpoint, then the same pair for the originator. Swapping the two blocks would
		// swap the endpoints.
		ByteArrayInputStream bais = new ByteArrayInputStream(msg.getData());
		
		ConnectionParameters connectionParameters = new ConnectionParameters(
			new String(SshString.readValue(bais), STRINGS[0]), SshUint32.readIntFrom(bais)
		);
		
		ConnectionParameters originatorParameters = new ConnectionParameters(
			new String(SshString.readValue(bais), STRINGS[0]), SshUint32.readIntFrom(bais)
		);
		
		TcpChannel channel = new TcpChannel(
			channelParameters, 
			connectionParameters,
			originatorParameters,
			connection
		);
		
		if (Toggles.enabled) {
			count++;
			Channel.counter = count;
		}
		
		return channel;
	}
	
	
	// Protected methods
	
	protected static Channel.Parameters openChannel(
		String type,
		long localChannelInitialWindowSize,
		long localChannelMaxPacketSize,
		ConnectionParameters connectionParameters,
		ConnectionParameters originatorParameters,
		Connection connection
	) throws IOException, ConnectionException  {
		// The local id, window and packet size go into the open request and are also kept in the
		// returned parameters; the remote side's values come from the confirmation.
		long localChannelId = connection.getNextChannelId();
		byte[] openData = getOpenChannelData(
			connectionParameters, originatorParameters
		);
		
		SshMsgChannelOpenConfirmation msg = connection.requestChannel(
			new SshMsgChannelOpen(
				type, 
				localChannelId, 
				localChannelInitialWindowSize, 
				localChannelMaxPacketSize, 
				openData
			)
		);
		
		return new Channel.Parameters(
			type,
			localChannelId,
			localChannelInitialWindowSize,
			localChannelMaxPacketSize,
			msg.getSenderChannel(),
			msg.getInitialWindowSize(),
			msg.getMaxPacketSize()
		);
	}
	
	protected static byte[] getOpenChannelData(
		ConnectionParameters connectionParameters,
		ConnectionParameters originatorParameters
	) throws IOException {
		// Writes a host string followed by its port, first for connectionParameters and then for
		// originatorParameters, with host bytes encoded in the STRINGS[0] charset.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		SshString.writeValue(connectionParameters.getHost().getBytes(STRINGS[0]), baos);
		SshUint32.writeIntTo(connectionParameters.getPort(), baos);
		SshString.writeValue(originatorParameters.getHost().getBytes(STRINGS[0]), baos);
		SshUint32.writeIntTo(originatorParameters.getPort(), baos);
		
		return baos.toByteArray();
	}
	
	
	// Constructor
	
	protected TcpChannel(
		Channel.Parameters channelParameters,
		ConnectionParameters connectionParameters,
		ConnectionParameters originatorParameters,
		Connection connection		
	) {
		super(channelParameters, connection);
		
		this.connectionParameters = connectionParameters;
		this.originatorParameters = originatorParameters;
	}
	
	
	// Public methods
	
	public String getConnectionHost() {
		return connectionParameters.getHost();
	}
	
	public int getConnectionPort() {
		return connectionParameters.getPort();
	}
	
	public String getOriginatorHost() {
		return originatorParameters.getHost();
	}
	
	public int getOriginatorPort() {
		return originatorParameters.getPort();
	}
}
