package com.elrorio.inet.ssh.transport.messages;

/**
 * Handles transport messages; each method returns whether it handled the message.
 */
public interface TransportMessageDispatcher {

    /**
     * Returning false reports the message as not handled.
     */
    boolean onSshMsgIgnore(SshMsgIgnore message);

    boolean onSshMsgUnknown(SshMsgUnknown message);
}
