package com.elrorio.util.dispatch;

/**
 * A message offered to the handlers registered for its type until one consumes it.
 *
 * @param <H> the handler type
 */
public abstract class Message<H extends MessageHandler> {

    /**
     * Offers this message to the given handler.
     *
     * @return true if the handler consumed the message
     */
    public abstract boolean offerTo(H handler, Dispatcher dispatcher) throws ProcessException;

    /**
     * Called when no handler consumed this message.
     */
    public void onUnhandled() throws ProcessException {
    }
}
