/*
 * Keeps a terminal's state as plain fields: the screen, the wrap and newline modes, the VT52
 * command set and the G0, G1 and active character sets, each changed only through its own setter.
 * Output to the host goes through send, which turns a string into ISO-8859-1 bytes and flushes
 * after every write.
 */
package com.elrorio.inet.terminal;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** A VT100/VT52 terminal: one 24x80 screen, the modes and the character sets the control commands set. */
public class Terminal {

    private final OutputStream output;
    private final Screen screen = new Screen();
    private boolean autoWrapMode;
    private boolean lnmMode;
    /**
     * Null means the terminal is not in VT52 mode; any non-null set means it is, which is all
     * isVT52Mode tests.
     */
    private VT52Set commandSet;
    /**
     * G0, G1 and the active set all start as the one shared US ASCII instance.
     */
    private USAscii g0 = USAscii.getInstance();
    private USAscii g1 = USAscii.getInstance();
    private USAscii charSet = USAscii.getInstance();

    /** A terminal that sends its sequences to the host through output. */
    public Terminal(OutputStream output) {
        this.output = output;
    }

    /** Sends a sequence to the host. */
    public void send(String s) {
        try {
            // ISO-8859-1 gives one byte per char for chars up to 255; any other char becomes '?'.
            output.write(s.getBytes(StandardCharsets.ISO_8859_1));
            // Flushed on each call so a reply reaches the host without waiting for later output.
            output.flush();
        } catch (IOException e) {
            // Wrapped as unchecked so callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    public Screen getScreen() {
        return screen;
    }

    public void setAutoWrapMode(boolean autoWrapMode) {
        this.autoWrapMode = autoWrapMode;
    }

    public boolean isAutoWrapMode() {
        return autoWrapMode;
    }

    public void setLNMMode(boolean lnmMode) {
        this.lnmMode = lnmMode;
    }

    public boolean isLNMMode() {
        return lnmMode;
    }

    public void setCommandSet(VT52Set commandSet) {
        this.commandSet = commandSet;
    }

    public boolean isVT52Mode() {
        return commandSet != null;
    }

    public void setG0(USAscii g0) {
        this.g0 = g0;
    }

    public USAscii getG0() {
        return g0;
    }

    public void setG1(USAscii g1) {
        this.g1 = g1;
    }

    public USAscii getG1() {
        return g1;
    }

    public void setCharSet(USAscii charSet) {
        this.charSet = charSet;
    }

    public USAscii getCharSet() {
        return charSet;
    }
}
