package com.elrorio.inet.terminal;

/** A VT100/VT52 terminal: one 24x80 screen, the modes and the character sets the control commands set. */
public class Terminal {

    private final Screen screen = new Screen();
    private boolean autoWrapMode;
    private boolean lnmMode;
    private VT52Set commandSet;
    private USAscii g0 = USAscii.getInstance();
    private USAscii g1 = USAscii.getInstance();
    private USAscii charSet = USAscii.getInstance();

    /** Sends a sequence to the host; no output is given to a terminal, so this writes nowhere (subclasses override it). */
    public void send(String s) {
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
