package com.elrorio.util.dispatch;

/**
 * Marks a handler of {@link Event events}.
 */
public interface EventHandler {
}
