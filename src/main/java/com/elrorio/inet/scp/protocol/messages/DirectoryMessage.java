package com.elrorio.inet.scp.protocol.messages;

/**
 * Starts a directory: its name and its mode (permissions as octal text).
 */
public class DirectoryMessage implements Message {

    public final String name;
    /**
     * Kept as the text sent, for example "0755". It is not parsed or range-checked here.
     */
    public final String mode;

    public DirectoryMessage(String name, String mode) {
        this.name = name;
        this.mode = mode;
    }
}
