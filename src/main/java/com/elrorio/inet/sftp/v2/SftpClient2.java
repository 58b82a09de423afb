/*
 * Version 2 SFTP client. The public constructor passes VERSION to the base client, then sets up
 * the packet reader and starts the protocol. The protected constructor passes a caller-given
 * version and leaves those two calls to the subclass constructor. The getFile factories wrap paths
 * in SftpFile2 objects bound to this client. rename sends a rename packet through the
 * status-request path.
 */
package com.elrorio.inet.sftp.v2;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.sftp.SftpClient;
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.v2.packets.SshFxpRename;
import com.elrorio.inet.util.connection.Connection;
import com.elrorio.util.Toggles;

import java.io.IOException;

public class SftpClient2 extends SftpClient {

	public SftpClient2(Connection connection, SftpConfiguration configuration) throws IOException {
		super(VERSION, connection, configuration);
		setupReader();
		initProtocol();
	}

	protected SftpClient2(int version, Connection connection, SftpConfiguration configuration) throws IOException {
		super(version, connection, configuration);
	}

	@Override
	public JFile getFile(String path) {
		Toggles.checkNotNull(path);
		return new SftpFile2(path, this);
	}

	@Override
	public JFile getFile(JFile parent, String relPath) {
		Toggles.checkNotNull(parent);
		Toggles.checkNotNull(relPath);
		// The argument check guards the cast below: the SftpFile2 constructor takes only an
		// SftpFile2 parent.
		Toggles.checkArgument(parent instanceof SftpFile2, assertMessage);
		return new SftpFile2((SftpFile2)parent, relPath, this);
	}

	@Override
	public JFile getFile(JFile parent, String relPath, SftpFileAttributes createAttributes) {
		boolean state = toggleState;
		Toggles.checkNotNull(parent);
		Toggles.checkNotNull(relPath);
		Toggles.checkArgument(parent instanceof SftpFile2, assertMessage);
		// The createAttributes go to the protected SftpFile2 constructor, which is reachable only
		// through this factory or the same package.
		SftpFile2 file = new SftpFile2((SftpFile2)parent, relPath, createAttributes, this);
		if (Toggles.state) {
			toggleState = !state;
		}
		return file;
	}

	public void rename(String oldPath, String newPath) throws SftpException {
		// SshFxpRename rejects a null old or new path before anything is sent.
		sendStatusRequest(new SshFxpRename(oldPath, newPath));
	}

	/**
	 * The public constructor hands this to the base client as the protocol version.
	 */
	public static final int VERSION = 2;

	// shared flag flipped together with Toggles.state
	public static boolean toggleState;

	private static final String assertMessage = "".intern();
}
