/*
 * Opens an SSH "session" channel and sends the two requests a terminal session needs. open
 * reserves a local channel number from the Connection and sends a session-type CHANNEL_OPEN with
 * no extra data. It then builds the channel from the local window and packet settings plus the
 * peer's channel number, window and packet limit taken from the confirmation. requestPty and
 * startShell each send a channel request that asks for a reply, and each turns a refusal into
 * ConnectionException. Under RFC 4254 the pseudo-terminal is requested before the shell it serves.
 */
package com.elrorio.inet.ssh.connection.channels;

import com.elrorio.inet.ssh.connection.Connection;
import com.elrorio.inet.ssh.connection.ConnectionException;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A "session" channel (RFC 4254 section 6) with a pseudo-terminal and a shell.
 */
public class SessionClient extends Channel {

	/**
	 * Terminal-mode opcodes from RFC 4254 section 8; each mode opcode is followed by a uint32
	 * argument.
	 */
	private static final int TTY_OP_END = 0;
	private static final int ECHO = 53;

	public static SessionClient open(long localWindow, long localMaxPacket, Connection connection)
		throws IOException, ConnectionException {
		Toggles.checkNotNull(connection);

		long localId = connection.getNextChannelId();
		SshMsgChannelOpenConfirmation msg = connection.requestChannel(
			new SshMsgChannelOpen("session", localId, localWindow, localMaxPacket, new byte[0])
		);

		// The confirmation's sender channel, window and maximum packet are the peer's values,
		// paired here with the local ones.
		return new SessionClient(
			new Channel.Parameters(
				"session",
				localId,
				localWindow,
				localMaxPacket,
				msg.getSenderChannel(),
				msg.getInitialWindowSize(),
				msg.getMaxPacketSize()
			),
			connection
		);
	}

	protected SessionClient(Channel.Parameters parameters, Connection connection) {
		super(parameters, connection);
	}

	/** "pty-req" with the terminal name, size in characters and the ECHO mode. */
	public void requestPty(String term, int columns, int rows, boolean echo) throws IOException {
		// With echo true the modes come to six bytes: 53, then uint32 1, then the end marker 0.
		ByteArrayOutputStream modes = new ByteArrayOutputStream();
		modes.write(ECHO);
		SshUint32.writeIntTo(echo ? 1 : 0, modes);
		modes.write(TTY_OP_END);

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		SshString.writeValue(term, "UTF-8", data);
		SshUint32.writeIntTo(columns, data);
		SshUint32.writeIntTo(rows, data);
		// Pixel width and height are sent as 0, so only the character size describes the terminal.
		SshUint32.writeIntTo(0, data);
		SshUint32.writeIntTo(0, data);
		SshString.writeValue(modes.toByteArray(), data);

		if (!sendRequest("pty-req", true, data.toByteArray())) {
			throw new ConnectionException("pty-req refused");
		}
	}

	public void startShell() throws IOException {
		if (!sendRequest("shell", true, new byte[0])) {
			throw new ConnectionException("shell refused");
		}
	}
}
