/*
 * Implements the connection layer over an authenticated transport. The constructor starts a daemon
 * thread that reads each payload, parses it by its first byte and handles it. Channel messages go
 * to the registered Channel with that recipient id; open confirmations and failures wake the
 * thread waiting in requestChannel. The server's channel requests, channel opens and global
 * requests are refused. When reading fails, the error is stored, every channel and waiter is
 * woken, and later sends throw that error. The object lock guards all three maps.
 */
package com.elrorio.inet.ssh.connection;

import com.elrorio.inet.ssh.connection.channels.Channel;
import com.elrorio.inet.ssh.connection.messages.ChannelDispatchable;
import com.elrorio.inet.ssh.connection.messages.ConnectionDispatchable;
import com.elrorio.inet.ssh.connection.messages.ConnectionMessageDispatcher;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelClose;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelData;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelEof;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelExtendedData;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelFailure;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelOpenFailure;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelSuccess;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelWindowAdjust;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.transport.messages.SshMsgUnknown;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Logger;
import com.elrorio.util.Toggles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SSH connection protocol (RFC 4254) over an authenticated transport: a reader thread routes
 * channel messages by recipient id and answers the server's requests.
 */
public class ConnectionClient implements Connection, ConnectionMessageDispatcher {

	private static final int SSH_MSG_GLOBAL_REQUEST = 80;
	/**
	 * Sent as a one-byte payload, which needs no message class.
	 */
	private static final byte SSH_MSG_REQUEST_FAILURE = 82;

	private final TransportClient transport;
	private final Logger logger;
	/**
	 * Registered channels by local id.
	 */
	private final Map<Long, Channel> channels = new HashMap<Long, Channel>();
	/**
	 * Queues messages that arrive after a channel is confirmed but before it registers;
	 * registerChannel replays them.
	 */
	private final Map<Long, List<ChannelDispatchable>> early = new HashMap<Long, List<ChannelDispatchable>>();
	/**
	 * Pending channel opens by local id. A null value means still waiting, so containsKey, not
	 * get, tells whether an id is pending.
	 */
	private final Map<Long, Message> replies = new HashMap<Long, Message>();
	private long nextChannelId = 0;
	/**
	 * Set by the reader thread when it stops; volatile so senders see it without the lock.
	 */
	private volatile IOException error;

	public ConnectionClient(TransportClient transport, ConnectionConfiguration configuration) {
		Toggles.checkNotNull(transport);
		Toggles.checkNotNull(configuration);

		this.transport = transport;
		this.logger = configuration.createLogger();

		// The reader starts in the constructor, so messages are handled from construction on.
		Thread reader = new Thread(this::readMessages, "ssh-connection");
		reader.setDaemon(true);
		reader.start();
	}

	public synchronized long getNextChannelId() {
		// Ids start at 0 and each call returns a new one.
		return nextChannelId++;
	}

	public SshMsgChannelOpenConfirmation requestChannel(SshMsgChannelOpen msg) throws IOException, ConnectionException {
		Long id = msg.getSenderChannel();
		Message reply;
		synchronized (this) {
			// Marked pending before sending, so a fast reply is not dropped as unknown.
			replies.put(id, null);
		}
		sendMessage(msg);
		synchronized (this) {
			try {
				// Woken by handle when the reply is stored, or by the reader thread when the
				// connection ends.
				while ((reply = replies.get(id)) == null && error == null) {
					wait();
				}
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			} finally {
				// The pending entry is removed however the wait ends, so a late reply is ignored.
				replies.remove(id);
			}
		}
		// No reply means the connection ended; its stored error is rethrown.
		if (reply == null) {
			throw error;
		}
		if (reply instanceof SshMsgChannelOpenFailure) {
			throw new ConnectionException(((SshMsgChannelOpenFailure) reply).getDescription());
		}
		return (SshMsgChannelOpenConfirmation) reply;
	}

	public void sendMessage(Message msg) throws IOException {
		// Once the connection has ended, every send fails with the same stored error.
		if (error != null) {
			throw error;
		}
		logger.fine("> " + msg);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		msg.writeTo(bytes);
		transport.sendPayload(bytes.toByteArray());
	}

	public synchronized void registerChannel(Channel channel) {
		// Put in the map before the replay; since onSshMsgChannel takes the same lock, newer
		// messages wait and then go straight to the channel.
		channels.put(channel.getLocalChannelId(), channel);
		List<ChannelDispatchable> waiting = early.remove(channel.getLocalChannelId());
		if (waiting != null) {
			for (ChannelDispatchable msg : waiting) {
				msg.accept(channel);
			}
		}
		// A channel registered after the connection died is ended at once, so its readers don't
		// block forever.
		if (error != null) {
			channel.onConnectionClosed();
		}
	}

	public synchronized void unregisterChannel(Channel channel) {
		channels.remove(channel.getLocalChannelId());
	}

	public synchronized void onSshMsgChannel(long recipientChannel, ChannelDispatchable msg) {
		Channel channel = channels.get(recipientChannel);
		if (channel != null) {
			msg.accept(channel);
		} else if (early.containsKey(recipientChannel)) {
			early.get(recipientChannel).add(msg);
		}
	}

	/** Closes the transport; the channels see the end of their streams. */
	public void disconnect() {
		transport.close();
	}

	private void readMessages() {
		try {
			while (true) {
				byte[] payload = transport.readPayload();
				// The first byte is the message type, masked to 0..255; the rest is the body.
				Message msg = parse(payload[0] & 0xff, new ByteArrayInputStream(payload, 1, payload.length - 1));
				logger.fine("< " + msg);
				handle(msg);
			}
		} catch (IOException e) {
			error = e;
		} catch (RuntimeException e) {
			// Runtime errors, such as indexing an empty payload, also end the connection, wrapped
			// as an IOException.
			error = new IOException(e.toString(), e);
		}
		logger.fine("connection closed: " + error.getMessage());
		synchronized (this) {
			// Every channel sees the end of the connection, and notifyAll wakes requestChannel
			// waiters, which then throw the stored error.
			for (Channel channel : new ArrayList<Channel>(channels.values())) {
				channel.onConnectionClosed();
			}
			notifyAll();
		}
	}

	private void handle(Message msg) throws IOException {
		if (msg instanceof ConnectionDispatchable) {
			((ConnectionDispatchable) msg).accept(this);
		} else if (msg instanceof SshMsgChannelOpenConfirmation || msg instanceof SshMsgChannelOpenFailure) {
			long id = msg instanceof SshMsgChannelOpenFailure
				? ((SshMsgChannelOpenFailure) msg).getRecipientChannel()
				: ((SshMsgChannelOpenConfirmation) msg).getRecipientChannel();
			synchronized (this) {
				// Replies for ids with no pending request are ignored.
				if (replies.containsKey(id)) {
					if (msg instanceof SshMsgChannelOpenConfirmation) {
						// On confirmation an early queue is made before the waiter wakes, so data
						// arriving before registerChannel is kept.
						early.put(id, new ArrayList<ChannelDispatchable>());
					}
					replies.put(id, msg);
					notifyAll();
				}
			}
		} else if (msg instanceof SshMsgChannelRequest) {
			SshMsgChannelRequest request = (SshMsgChannelRequest) msg;
			Channel channel;
			synchronized (this) {
				channel = channels.get(request.getRecipientChannel());
			}
			// Requests from the server get CHANNEL_FAILURE when a reply is wanted; requests for
			// unknown channels get no answer.
			if (request.getWantReply() && channel != null) {
				sendMessage(new SshMsgChannelFailure(channel.getRemoteChannelId()));
			}
		} else if (msg instanceof SshMsgChannelOpen) {
			// Channel opens from the server are refused, addressed to the server's sender id.
			sendMessage(new SshMsgChannelOpenFailure(
				((SshMsgChannelOpen) msg).getSenderChannel(),
				SshMsgChannelOpenFailure.SSH_OPEN_ADMINISTRATIVELY_PROHIBITED,
				"channel open not accepted"
			));
		} else if (msg.getType() == SSH_MSG_GLOBAL_REQUEST) {
			// The body is the request name followed by the want-reply byte. A failure is sent only
			// when that byte is present and nonzero. Other unknown types are ignored.
			InputStream in = new ByteArrayInputStream(((SshMsgUnknown) msg).getData());
			SshString.readValue(in);
			if (in.read() > 0) {
				transport.sendPayload(new byte[] {SSH_MSG_REQUEST_FAILURE});
			}
		}
	}

	private static Message parse(int type, InputStream in) throws IOException {
		switch (type) {
		case SshMsgChannelOpen.TYPE:
			return SshMsgChannelOpen.readFrom(in);
		case SshMsgChannelOpenConfirmation.TYPE:
			return SshMsgChannelOpenConfirmation.readFrom(in);
		case SshMsgChannelOpenFailure.TYPE:
			return SshMsgChannelOpenFailure.readFrom(in);
		case SshMsgChannelWindowAdjust.TYPE:
			return SshMsgChannelWindowAdjust.readFrom(in);
		case SshMsgChannelData.TYPE:
			return SshMsgChannelData.readFrom(in);
		case SshMsgChannelExtendedData.TYPE:
			return SshMsgChannelExtendedData.readFrom(in);
		case SshMsgChannelEof.TYPE:
			return SshMsgChannelEof.readFrom(in);
		case SshMsgChannelClose.TYPE:
			return SshMsgChannelClose.readFrom(in);
		case SshMsgChannelRequest.TYPE:
			return SshMsgChannelRequest.readFrom(in);
		case SshMsgChannelSuccess.TYPE:
			return SshMsgChannelSuccess.readFrom(in);
		case SshMsgChannelFailure.TYPE:
			return SshMsgChannelFailure.readFrom(in);
		default:
			// Any other type keeps its raw body for handle to inspect.
			return new SshMsgUnknown(type, in.readAllBytes());
		}
	}
}
