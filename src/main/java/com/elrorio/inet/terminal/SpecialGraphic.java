package com.elrorio.inet.terminal;

/** The DEC special graphics character set (G0/G1 designation, VT52 graphics mode). */
public class SpecialGraphic extends USAscii {

    /**
     * One shared instance. Callers can compare it by identity with other sets.
     */
    private static final SpecialGraphic instance = new SpecialGraphic();

    private SpecialGraphic() {
    }

    public static SpecialGraphic getInstance() {
        return instance;
    }
}
