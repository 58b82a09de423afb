/*
 * Marks a command that receives one file; its data lives in Command.
 */
package com.elrorio.inet.scp.protocol.messages;

/**
 * Receives one file.
 */
public class WriteFileCommand extends Command {

    public WriteFileCommand(String path, boolean preserveAttributes) {
        super(path, preserveAttributes);
    }
}
