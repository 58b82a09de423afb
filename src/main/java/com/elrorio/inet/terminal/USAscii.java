package com.elrorio.inet.terminal;

/** The US ASCII character set (G0/G1 designation). */
public class USAscii {

    private static final USAscii instance = new USAscii();

    /**
     * Package-private so that SpecialGraphic can extend it and still be used as a G0/G1 set.
     */
    USAscii() {
    }

    public static USAscii getInstance() {
        return instance;
    }
}
