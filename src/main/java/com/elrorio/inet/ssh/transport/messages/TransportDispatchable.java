package com.elrorio.inet.ssh.transport.messages;

/**
 * A transport message that can be passed to a {@link TransportMessageDispatcher}.
 */
public interface TransportDispatchable {

    /**
     * Returns true if the dispatcher handled this message.
     */
    boolean accept(TransportMessageDispatcher dispatcher);
}
