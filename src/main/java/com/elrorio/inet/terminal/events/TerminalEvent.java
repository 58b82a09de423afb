/*
 * An event that can be handed to a TerminalListener through accept.
 */
package com.elrorio.inet.terminal.events;

import com.elrorio.inet.terminal.TerminalListener;

public interface TerminalEvent {

    void accept(TerminalListener listener);
}
