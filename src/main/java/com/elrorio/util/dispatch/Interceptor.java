package com.elrorio.util.dispatch;

/**
 * A handler that may be registered for both events and messages of a type.
 */
public interface Interceptor extends EventHandler, MessageHandler {
}
