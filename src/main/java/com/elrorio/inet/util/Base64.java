package com.elrorio.inet.util;

/**
 * Base64 codec on java.util.Base64: encodes to one line, decodes ignoring line breaks and characters outside the alphabet.
 */
public class Base64 implements Codec {

    public Base64() {
    }

    public char[] encode(byte[] data) {
        // The basic encoder adds no line breaks and pads with '='.
        return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
    }

    public byte[] decode(char[] data) throws Exception {
        // The MIME decoder skips line breaks and any other non-alphabet characters.
        return java.util.Base64.getMimeDecoder().decode(new String(data));
    }
}
