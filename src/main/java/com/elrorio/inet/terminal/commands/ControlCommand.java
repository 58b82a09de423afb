/*
 * A control command: two operations on a terminal, each given integer parameters.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public interface ControlCommand {

    void execute(int[] parameters, Terminal terminal);

    void send(int[] parameters, Terminal terminal);
}
