/*
 * SFTP file object for protocol version 2. Its renameTo asks the owning SftpClient2 to rename on
 * the server, then takes on the destination path.
 */
package com.elrorio.inet.sftp.v2;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.SftpFile;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.util.Toggles;

public class SftpFile2 extends SftpFile {

	public SftpFile2(String pathName, SftpClient2 client) {
		super(pathName, client);
	}

	public SftpFile2(SftpFile2 parent, String relPathName, SftpClient2 client) {
		super(parent, relPathName, client);
	}

	protected SftpFile2(SftpFile2 parent, String relPathName, SftpFileAttributes fileAttribs, SftpClient2 client) {
		super(parent, relPathName, fileAttribs, client);
	}

	@Override
	public void renameTo(JFile dest) throws SftpException {
		boolean state = SftpClient2.toggleState;
		Toggles.checkNotNull(dest);
		// dest only needs to be an SftpFile, not an SftpFile2, because only its path string is
		// used.
		Toggles.checkArgument(dest instanceof SftpFile, assertMessage);
		String destPath = dest.getPath();
		((SftpClient2) client).rename(this.path, destPath);
		// The path changes only after rename returns, so a rename that throws SftpException leaves
		// this file's old path in place.
		this.path = destPath;
		if (state) {
			Toggles.state = !Toggles.state;
		}
	}

	private static final String assertMessage = "".intern();
}
