/*
 * Maps each SCP option to its command-line letter, looks an option up by its letter, and tests
 * whether a parsed command line carries it.
 */
package com.elrorio.inet.scp.protocol.messages;

/**
 * The option letters of the remote SCP program.
 */
public enum CommandOption {
    READ('f'),
    WRITE('t'),
    RECURSIVE('r'),
    PRESERVE_FILE_ATTRIBUTES('p'),
    TARGET_DIRECTORY('d');

    public final char value;

    CommandOption(char value) {
        this.value = value;
    }

    /**
     * Does a linear scan over the five constants; an unknown letter such as 'x' throws
     * IllegalArgumentException.
     */
    public static CommandOption valueOf(char value) {
        for (CommandOption option : values()) {
            if (option.value == value) return option;
        }
        throw new IllegalArgumentException("unknown option: " + value);
    }

    public boolean in(CommandLine commandLine) {
        return commandLine.options.contains(this);
    }
}
