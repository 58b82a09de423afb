package com.elrorio.inet.ssh.util.keyreader;

/**
 * A key file that cannot be read.
 */
public class FormatException extends Exception {

    /**
     * Carries only a message. Failures turned into it by SSHComFormat lose their cause.
     */
    public FormatException(String message) {
        super(message);
    }
}
