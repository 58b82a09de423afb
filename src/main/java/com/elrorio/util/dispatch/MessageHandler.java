package com.elrorio.util.dispatch;

/**
 * Marks a handler of {@link Message messages}.
 */
public interface MessageHandler {
}
