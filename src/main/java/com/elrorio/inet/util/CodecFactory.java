package com.elrorio.inet.util;

/**
 * Finds the codec of a MIME transfer encoding or of an RFC 2047 encoded-word.
 */
public class CodecFactory {

    private CodecFactory() {
    }

    /**
     * @param name a transfer encoding ("base64", "quoted-printable", "x-uuencode"...) or a one-letter word codec ("B", "Q")
     * @return a new codec, or null for none (7bit, 8bit, binary, unknown or null)
     */
    public static Codec getCodec(String name) {
        // A null name means no encoding, the same as 7bit or an unknown name.
        if (name == null) {
            return null;
        }
        // Trimming and lower-casing let names like " BASE64" or "B" match.
        String n = name.trim().toLowerCase();
        if (n.equals("base64") || n.equals("b")) {
            // Each call returns a new codec instance.
            return new Base64();
        }
        if (n.equals("quoted-printable") || n.equals("q")) {
            return new QuotedPrintable();
        }
        if (n.equals("x-uuencode") || n.equals("x-uue") || n.equals("uuencode")) {
            return new Uuencode();
        }
        return null;
    }
}
