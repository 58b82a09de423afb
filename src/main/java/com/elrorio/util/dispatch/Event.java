package com.elrorio.util.dispatch;

/**
 * An event delivered to every handler registered for its type.
 *
 * @param <H> the handler type
 */
public abstract class Event<H extends EventHandler> {

    /**
     * Delivers this event to the given handler (calls its method for this event).
     */
    public abstract void deliverTo(H handler, Dispatcher dispatcher);
}
