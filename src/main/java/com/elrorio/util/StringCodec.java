package com.elrorio.util;

import java.nio.charset.Charset;

public final class StringCodec {
    private StringCodec() {
    }

    public static String decode(byte[] bytes, String charsetName) {
        return new String(bytes, Charset.forName(charsetName));
    }
}
