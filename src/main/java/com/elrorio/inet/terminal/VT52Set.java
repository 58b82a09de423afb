package com.elrorio.inet.terminal;

/** The VT52 command set: a terminal given it is in VT52 mode. */
public class VT52Set {

    private static final VT52Set instance = new VT52Set();

    private VT52Set() {
    }

    /**
     * A single shared instance. Its presence alone switches the terminal to VT52 mode.
     */
    public static VT52Set getInstance() {
        return instance;
    }
}
