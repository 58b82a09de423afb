package com.elrorio.inet.telnet;

import java.util.EventListener;

/**
 * Extends EventListener so instances can be kept in standard listener lists.
 */
public interface TelnetListener extends EventListener {

    /** Text that a Telnet session received and decoded. */
    void dataReceived(String data);
}
