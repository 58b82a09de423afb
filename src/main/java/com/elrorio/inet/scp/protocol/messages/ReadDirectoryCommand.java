/*
 * Marks a command that sends a directory tree; the path and attribute flag live in Command.
 */
package com.elrorio.inet.scp.protocol.messages;

/**
 * Sends a directory tree.
 */
public class ReadDirectoryCommand extends Command {

    public ReadDirectoryCommand(String path, boolean preserveAttributes) {
        super(path, preserveAttributes);
    }
}
