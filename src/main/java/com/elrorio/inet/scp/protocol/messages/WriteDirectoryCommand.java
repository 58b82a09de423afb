package com.elrorio.inet.scp.protocol.messages;

/**
 * Receives files or a directory tree into a directory.
 */
public class WriteDirectoryCommand extends Command {

    /**
     * The path names the receiving directory, not a file within it.
     */
    public WriteDirectoryCommand(String path, boolean preserveAttributes) {
        super(path, preserveAttributes);
    }
}
