package com.elrorio.inet.mime;

import com.elrorio.util.ByteBuffer;

import java.io.Serializable;

/**
 * An attribute (parameter) of a MIME header: name=value.
 */
public class MimeHeaderAttr implements Serializable {

    /** RFC 2045 tspecials and space: a value holding one of them is quoted. */
    private static final String SPECIALS = "()<>@,;:\\\"/[]?= \t";

    public String name;
    public String value;

    public MimeHeaderAttr() {
    }

    public MimeHeaderAttr(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** Splits the bytes at the first '=' into a trimmed name and value (quotes kept). */
    public void parse(ByteBuffer b) {
        String text = b.toString();
        int eq = text.indexOf('=');
        // Without '=', the whole text becomes the name and the value is empty. For example,
        // "inline" gives name "inline" and value "".
        if (eq == -1) {
            name = text.trim();
            value = "";
        } else {
            // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c".
            name = text.substring(0, eq).trim();
            value = text.substring(eq + 1).trim();
        }
    }

    /** The value without surrounding double quotes. */
    public String getValue() {
        // For example, the stored value "x.txt" with its quotes gives x.txt.
        return isQuoted() ? value.substring(1, value.length() - 1) : value;
    }

    private boolean isQuoted() {
        // The length check of at least 2 keeps a lone '"' from counting as quoted.
        return value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"");
    }

    @Override
    public String toString() {
        // An already quoted value is written unchanged, so it is never quoted twice.
        if (value == null || isQuoted()) {
            return name + "=" + value;
        }
        for (int i = 0; i < value.length(); i++) {
            // Any tspecial or space forces quotes. For example, name with value a b gives name="a
            // b".
            if (SPECIALS.indexOf(value.charAt(i)) != -1) {
                return name + "=\"" + value + "\"";
            }
        }
        return name + "=" + value;
    }
}
