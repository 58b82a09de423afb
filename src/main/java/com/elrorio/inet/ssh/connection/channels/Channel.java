/*
 * Client side of one channel. The connection's reader thread calls the onSshMsg methods: data is
 * queued in the input streams, and window adjusts refill the remote window. Success and failure
 * answer sendRequest, while EOF, CLOSE or a lost connection end the streams and wake every waiter.
 * Application threads read queued data, which returns window to the server in batches. They write
 * through the output stream, which splits data into packets and blocks while the remote window is
 * used up. This object's lock guards channel state; the output stream's lock guards the write
 * window.
 */
package com.elrorio.inet.ssh.connection.channels;

import com.elrorio.inet.ssh.connection.Connection;
import com.elrorio.inet.ssh.connection.messages.ChannelMessageDispatcher;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelClose;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelData;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelEof;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelExtendedData;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelFailure;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelSuccess;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelWindowAdjust;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * An SSH channel (RFC 4254 section 5): the data the server sends is read from the input streams
 * (stdout and extended data), the window is given back as it is read; writes are split to the
 * remote maximum packet size and wait while the remote window is used up.
 */
public class Channel implements ChannelMessageDispatcher {

	public static int counter;

	/**
	 * Fixed at open time: type, ids, initial windows and maximum packet sizes of both ends.
	 */
	public static class Parameters {

		final String type;
		final long localId;
		final long localWindow;
		final long localMaxPacket;
		final long remoteId;
		final long remoteWindow;
		final long remoteMaxPacket;

		public Parameters(
			String type,
			long localId,
			long localWindow,
			long localMaxPacket,
			long remoteId,
			long remoteWindow,
			long remoteMaxPacket
		) {
			this.type = type;
			this.localId = localId;
			this.localWindow = localWindow;
			this.localMaxPacket = localMaxPacket;
			this.remoteId = remoteId;
			this.remoteWindow = remoteWindow;
			this.remoteMaxPacket = remoteMaxPacket;
		}
	}

	protected final Parameters parameters;
	protected final Connection connection;

	private final ChannelInputStream in = new ChannelInputStream();
	private final ChannelInputStream err = new ChannelInputStream();
	private final ChannelOutputStream out = new ChannelOutputStream();
	/**
	 * Bytes read by the application but not yet given back with WINDOW_ADJUST.
	 */
	private long unadjusted = 0;
	/**
	 * closed means the server closed the channel or the connection is gone; closeSent means this
	 * side has sent or answered CLOSE.
	 */
	private boolean closed = false;
	private boolean closeSent = false;
	/**
	 * One field shared by all requests: null while waiting, then the answer to the latest request.
	 */
	private Boolean requestReply;
	private volatile boolean extendedDataMerged = false;

	protected Channel(Parameters parameters, Connection connection) {
		Toggles.checkNotNull(parameters);
		Toggles.checkNotNull(connection);

		this.parameters = parameters;
		this.connection = connection;
		out.remoteWindow = parameters.remoteWindow;
		// Registering makes the connection replay any early messages to this channel, so the
		// streams and window are set up first.
		connection.registerChannel(this);
	}

	public long getLocalChannelId() {
		return parameters.localId;
	}

	public long getRemoteChannelId() {
		return parameters.remoteId;
	}

	public InputStream getInputStream() {
		return in;
	}

	/** The extended data (stderr) of the channel. */
	public InputStream getErrorStream() {
		return err;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	/** With true, extended data (stderr) is read from the input stream, in the order it came. */
	public void setExtendedDataMerged(boolean merged) {
		extendedDataMerged = merged;
	}

	/** Sends CLOSE; the streams end. */
	public void close() throws IOException {
		synchronized (this) {
			// Only the first call, or the first of close and an incoming CLOSE, goes on.
			if (closeSent) {
				return;
			}
			closeSent = true;
		}
		// Local readers still get the data already queued, then -1.
		in.end();
		err.end();
		// No CLOSE is sent once the server has closed the channel or the connection is lost.
		if (!isClosed()) {
			connection.sendMessage(new SshMsgChannelClose(parameters.remoteId));
		}
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	/** Sends a channel request; with wantReply waits for the answer (true = success). */
	protected boolean sendRequest(String type, boolean wantReply, byte[] data) throws IOException {
		synchronized (this) {
			// Cleared before sending so an answer to an earlier request is not taken for this one.
			requestReply = null;
		}
		connection.sendMessage(new SshMsgChannelRequest(parameters.remoteId, type, wantReply, data));
		if (!wantReply) {
			return true;
		}
		synchronized (this) {
			while (requestReply == null && !closed) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			// If the channel closes without an answer, the result is false.
			return Boolean.TRUE.equals(requestReply);
		}
	}

	public void onSshMsgChannelWindowAdjust(SshMsgChannelWindowAdjust msg) {
		synchronized (out) {
			// Added credit lets waiting writers continue, so notifyAll wakes them.
			out.remoteWindow += msg.getBytesToAdd();
			out.notifyAll();
		}
	}

	public void onSshMsgChannelData(SshMsgChannelData msg) {
		in.add(msg.getData());
	}

	/**
	 * The data type code is ignored; all extended data goes to err, or to in when merged.
	 */
	public void onSshMsgChannelExtendedData(SshMsgChannelExtendedData msg) {
		(extendedDataMerged ? in : err).add(msg.getData());
	}

	public void onSshMsgChannelEof(SshMsgChannelEof msg) {
		// EOF only ends reading; writing stays possible until CLOSE.
		in.end();
		err.end();
	}

	public void onSshMsgChannelClose(SshMsgChannelClose msg) {
		boolean answer;
		synchronized (this) {
			// Answer with CLOSE only if this side has not sent one, so each side sends exactly
			// one.
			answer = !closeSent;
			closeSent = true;
		}
		onConnectionClosed();
		// After this the connection drops later messages for this local id.
		connection.unregisterChannel(this);
		if (answer) {
			try {
				connection.sendMessage(new SshMsgChannelClose(parameters.remoteId));
			} catch (IOException ignored) {
			}
		}
	}

	public synchronized void onSshMsgChannelSuccess(SshMsgChannelSuccess msg) {
		requestReply = Boolean.TRUE;
		notifyAll();
	}

	public synchronized void onSshMsgChannelFailure(SshMsgChannelFailure msg) {
		requestReply = Boolean.FALSE;
		notifyAll();
	}

	/** The channel or the whole connection is gone: readers see the end, writers fail. */
	public void onConnectionClosed() {
		synchronized (this) {
			closed = true;
			// Wakes sendRequest waiters, which then return false.
			notifyAll();
		}
		in.end();
		err.end();
		synchronized (out) {
			out.notifyAll();
		}
	}

	private void consumed(int count) {
		long adjust = 0;
		synchronized (this) {
			unadjusted += count;
			// Window is returned once half the local window has been read. With a 1000-byte
			// window, reads of 300 and 250 bytes send one adjust of 550.
			if (unadjusted >= parameters.localWindow / 2 && !closed) {
				adjust = unadjusted;
				unadjusted = 0;
			}
		}
		// Sent outside the lock; nothing is sent once the channel is closed.
		if (adjust > 0) {
			try {
				connection.sendMessage(new SshMsgChannelWindowAdjust(parameters.remoteId, adjust));
			} catch (IOException ignored) {
				// the reader sees the end of the connection
			}
		}
	}

	private class ChannelInputStream extends InputStream {

		/**
		 * Each data message is one chunk; offset is how far the head chunk has been read.
		 */
		private final ArrayDeque<byte[]> chunks = new ArrayDeque<byte[]>();
		private int offset = 0;
		private boolean ended = false;

		synchronized void add(byte[] data) {
			// Data that arrives after the end is discarded.
			if (!ended) {
				chunks.add(data);
				notifyAll();
			}
		}

		synchronized void end() {
			ended = true;
			notifyAll();
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int count;
			synchronized (this) {
				// Blocks until data is queued; returns -1 only when nothing is left and the stream
				// has ended.
				while (chunks.isEmpty()) {
					if (ended) {
						return -1;
					}
					try {
						wait();
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
				}
				byte[] chunk = chunks.peek();
				// A read returns at most the rest of the head chunk: with chunks of 5 and 3 bytes,
				// a read of 10 returns 5.
				count = Math.min(len, chunk.length - offset);
				System.arraycopy(chunk, offset, b, off, count);
				offset += count;
				if (offset == chunk.length) {
					chunks.poll();
					offset = 0;
				}
			}
			// Counted outside the stream lock, since it may send a message.
			consumed(count);
			return count;
		}

		@Override
		public synchronized int available() {
			// Starts at -offset so the already read part of the head chunk is not counted.
			int count = -offset;
			for (byte[] chunk : chunks) {
				count += chunk.length;
			}
			return count;
		}
	}

	private class ChannelOutputStream extends OutputStream {

		/**
		 * Bytes the server will still accept; window adjusts refill it.
		 */
		private long remoteWindow;
		private boolean eofSent = false;

		@Override
		public void write(int b) throws IOException {
			write(new byte[] {(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				int count;
				synchronized (this) {
					// Waits only when no window is left; CLOSE, a lost connection or EOF wakes it
					// and makes it throw.
					while (remoteWindow == 0 && !isClosed() && !eofSent) {
						try {
							wait();
						} catch (InterruptedException e) {
							throw new InterruptedIOException();
						}
					}
					if (isClosed() || eofSent) {
						throw new IOException("channel closed");
					}
					// Each packet is the smallest of what is left, the window and the maximum
					// packet size. 100000 bytes with window 65536 and maximum 32768 go as 32768
					// and 32768, then wait for more window.
					count = (int) Math.min(len, Math.min(remoteWindow, parameters.remoteMaxPacket));
					// Reserved under the lock before sending, so two writers never spend the same
					// window.
					remoteWindow -= count;
				}
				connection.sendMessage(new SshMsgChannelData(parameters.remoteId, Arrays.copyOfRange(b, off, off + count)));
				off += count;
				len -= count;
			}
		}

		/** Sends EOF: the server sees the end of its input. */
		@Override
		public void close() throws IOException {
			synchronized (this) {
				// EOF is sent at most once and never after the channel has closed.
				if (eofSent || isClosed()) {
					return;
				}
				eofSent = true;
				// Wakes writers waiting for window so they throw instead of blocking.
				notifyAll();
			}
			connection.sendMessage(new SshMsgChannelEof(parameters.remoteId));
		}
	}
}
