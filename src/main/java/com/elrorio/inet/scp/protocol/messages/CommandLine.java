package com.elrorio.inet.scp.protocol.messages;

import java.util.List;

/**
 * The remote command line of an SCP transfer: its options and the path.
 */
public class CommandLine {

    public final String path;
    /**
     * CommandOption.in only tests membership, so neither the order nor duplicates change its
     * result.
     */
    public final List<CommandOption> options;

    public CommandLine(String path, List<CommandOption> options) {
        this.path = path;
        this.options = options;
    }

    @Override
    public String toString() {
        return "CommandLine{path='" + path + "', options=" + options + '}';
    }
}
