package com.elrorio.util.dispatch;

/**
 * A node of a dispatcher tree; the parent of a {@link Dispatcher}.
 */
public interface DispatcherNode {
}
