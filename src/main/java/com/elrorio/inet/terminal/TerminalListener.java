/*
 * Receives the two kinds of terminal events: command events and exception events.
 */
package com.elrorio.inet.terminal;

import com.elrorio.inet.terminal.events.CommandEvent;
import com.elrorio.inet.terminal.events.ExceptionEvent;

public interface TerminalListener {

    void onCommandEvent(CommandEvent event);

    void onExceptionEvent(ExceptionEvent event);
}
