package com.elrorio.util.dispatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handlers by the exact class they are registered for, in registration order. Each change replaces the
 * list of its type, so a list returned by {@link #get} never changes.
 */
class HandlerRegistry {

    private final Map<Class, List<Object>> handlers = new ConcurrentHashMap<Class, List<Object>>();

    public synchronized void add(Object handler, Class type) {
        List<Object> list = new ArrayList<Object>();
        List<Object> old = handlers.get(type);
        if (old != null) list.addAll(old);
        list.add(handler);
        handlers.put(type, List.copyOf(list));
    }

    public synchronized void remove(Object handler, Class type) {
        List<Object> old = handlers.get(type);
        if (old == null) return;
        List<Object> list = new ArrayList<Object>(old);
        list.remove(handler);
        if (list.isEmpty()) handlers.remove(type);
        else handlers.put(type, List.copyOf(list));
    }

    public void clear() {
        handlers.clear();
    }

    /**
     * @return the handlers registered for exactly this type, or null when there are none
     */
    @SuppressWarnings("unchecked")
    public <H> List<H> get(Class type) {
        return (List<H>) handlers.get(type);
    }
}
