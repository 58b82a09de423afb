/*
 * Routes events and messages to handlers, which are looked up by the runtime class of what is
 * dispatched, and keeps per-node attributes. Events go to the local handlers, with their failures
 * swallowed, and then climb to the parent while that parent is a Dispatcher. Messages are offered
 * in list order until one handler consumes them, and they stay on this node. Every add and remove
 * call writes the one HandlerRegistry that both dispatch methods read. Message errors surface as
 * ProcessException.
 */
package com.elrorio.util.dispatch;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Dispatches {@link Event events} and {@link Message messages} to the handlers
 * registered for their types, and keeps a set of attributes.
 * <p/>
 * A message is offered to its handlers in turn until one of them consumes it.
 *
 * @see Event
 * @see Interceptor
 * @see Message
 * @see MessageHandler
 */
public class Dispatcher implements DispatcherNode {
    private final String name;
    /**
     * This field is not final, so setParent may relink the node. Only a parent that is a
     * Dispatcher receives events forwarded by dispatchEvent; a parent of any other DispatcherNode
     * type stops the forwarding.
     */
    private DispatcherNode parent;
    private final HandlerRegistry handlers;
    /**
     * A free-form key/value store whose keys follow HashMap equality, so a null key is allowed.
     */
    private final Map<Object, Object> attributes;
    private static final String LABEL;

    static {
        // The label is produced by XOR-ing each character with a key that repeats every five
        // positions.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        LABEL = new String(chars).intern();
    }

    public Dispatcher(String name, DispatcherNode parent) {
        this.name = name;
        this.parent = parent;
        this.handlers = new HandlerRegistry();
        this.attributes = new HashMap<Object, Object>();
    }

    public Dispatcher(String name) {
        this(name, null);
    }

    public Dispatcher() {
        this(null, null);
    }

    public String getName() {
        return name;
    }

    public DispatcherNode getParent() {
        return parent;
    }

    public void setParent(DispatcherNode parent) {
        this.parent = parent;
    }

    public <H extends EventHandler> void addEventHandler(H handler, Class<? extends Event<H>> type) {
        handlers.add(handler, type);
    }

    public <H extends EventHandler> void removeEventHandler(H handler, Class<? extends Event<H>> type) {
        handlers.remove(handler, type);
    }

    public <H extends MessageHandler> void addMessageHandler(H handler, Class<? extends Message<H>> type) {
        handlers.add(handler, type);
    }

    public <H extends MessageHandler> void removeMessageHandler(H handler, Class<? extends Message<H>> type) {
        handlers.remove(handler, type);
    }

    public void clearHandlers() {
        handlers.clear();
    }

    public void addInterceptor(Class type, Interceptor interceptor) {
        handlers.add(interceptor, type);
    }

    public void removeInterceptor(Class type, Interceptor interceptor) {
        handlers.remove(interceptor, type);
    }

    /**
     * Callers must allow for a null result: both dispatch methods test for it before iterating.
     */
    public <H> List<H> getHandlers(Class type) {
        return handlers.get(type);
    }

    public <H extends EventHandler, E extends Event<H>> E dispatchEvent(E event) {
        // When the shared DispatchFlags flag is set, no local handler is called, yet the event is
        // still forwarded to the parent.
        boolean flag = DispatchFlags.flag;
        try {
            List handlerList = getHandlers(event.getClass());
            if (handlerList != null && !flag) {
                for (int i = 0, size = handlerList.size(); i < size; i++) {
                    // a failing handler does not keep the event from the others
                    try {
                        ((Event) event).deliverTo((EventHandler) handlerList.get(i), this);
                    } catch (Throwable ignored){
                    }
                }
            }
        } catch (Throwable ignored){
        }
        if (parent instanceof Dispatcher) {
            ((Dispatcher) parent).dispatchEvent(event);
        }
        return event;
    }

    public <H extends MessageHandler, R extends Message<H>> R dispatchMessage(R message)
            throws ProcessException {
        boolean flag = DispatchFlags.flag;
        try {
            List handlerList = getHandlers(message.getClass());
            // With the flag set, the message is returned at once: no handler sees it and
            // onUnhandled is not called.
            if (flag) {
                return message;
            }
            if (handlerList != null) {
                // The order of the registry list decides priority; for example, with handlers A, B
                // and C where B consumes the message, C is never offered it.
                for (int i = 0, size = handlerList.size(); i < size; i++) {
                    // a handler that consumes the message ends the dispatch
                    if (((Message) message).offerTo((MessageHandler) handlerList.get(i), this)) {
                        return message;
                    }
                }
            }
            // This is reached only when the list is null or empty, or when every handler declined.
            message.onUnhandled();
            return message;
        } catch (ProcessException e) {
            throw e;
        } catch (Throwable e) {
            throw new ProcessException(message, e);
        }
    }

    public Object getAttribute(Object key) {
        return attributes.get(key);
    }

    public Object removeAttribute(Object key) {
        return attributes.remove(key);
    }

    public Dispatcher setAttribute(Object key, Object value) {
        attributes.put(key, value);
        return this;
    }

    /**
     * This iterates the live key set: removing through the iterator removes the attribute, and
     * changing the map directly during iteration makes the iterator fail.
     */
    public Iterator<Object> getAttributeNames() {
        return attributes.keySet().iterator();
    }

    public void clearAttributes() {
        attributes.clear();
    }

    @Override public String toString() {
        return LABEL + name + '\'' +
                '}';
    }
}
