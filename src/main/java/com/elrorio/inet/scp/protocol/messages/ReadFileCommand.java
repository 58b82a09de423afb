package com.elrorio.inet.scp.protocol.messages;

/**
 * Sends one file (or the files a wildcard path names).
 */
public class ReadFileCommand extends Command {

    /**
     * The path may hold a wildcard, which can name several files.
     */
    public ReadFileCommand(String path, boolean preserveAttributes) {
        super(path, preserveAttributes);
    }
}
