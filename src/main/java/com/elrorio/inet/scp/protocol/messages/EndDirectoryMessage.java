package com.elrorio.inet.scp.protocol.messages;

/**
 * Ends the directory started by the last {@link DirectoryMessage}.
 */
public class EndDirectoryMessage implements Message {
}
