package com.elrorio.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class Base64FormatTest {

    // Base64Format cannot load: its alphabet and messages are emptied and toChars("") throws in the static initialiser.
    @Test
    void cannotLoad() {
        // LinkageError covers both the initialiser failure on first use and the
        // NoClassDefFoundError on each later use.
        assertThrows(LinkageError.class, () -> new Base64Format().format(new byte[]{1, 2, 3}));
        assertThrows(LinkageError.class, () -> Base64Format.parseData("AQID"));
    }
}
