package com.elrorio.inet.scp.protocol.messages;

/**
 * A typed SCP command, made from a {@link CommandLine}: the path and whether file attributes are kept.
 */
public abstract class Command {

    public final String path;
    public final boolean preserveAttributes;

    /**
     * Subclasses add no state; the subclass type alone tells which transfer was asked for.
     */
    protected Command(String path, boolean preserveAttributes) {
        this.path = path;
        this.preserveAttributes = preserveAttributes;
    }
}
