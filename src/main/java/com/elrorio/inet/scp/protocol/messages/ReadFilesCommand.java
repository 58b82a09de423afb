package com.elrorio.inet.scp.protocol.messages;

/**
 * Sends the files a wildcard path names, recursively.
 */
public class ReadFilesCommand extends Command {

    /**
     * Adds no state; only the class type marks the send as recursive.
     */
    public ReadFilesCommand(String path, boolean preserveAttributes) {
        super(path, preserveAttributes);
    }
}
