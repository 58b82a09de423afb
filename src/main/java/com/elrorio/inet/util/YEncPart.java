package com.elrorio.inet.util;

/**
 * The "=ypart" line of a multipart yEnc post: the part's first and last byte (1-based).
 */
public class YEncPart {

    private long begin = -1;
    private long end = -1;

    public YEncPart() {
    }

    public void parsePart(char[] line) {
        String text = new String(line);
        // An absent key leaves -1. A non-decimal value throws NumberFormatException.
        begin = YEncUtil.number(text, "begin", 10);
        end = YEncUtil.number(text, "end", 10);
    }

    public long getBegin() {
        return begin;
    }

    public long getEnd() {
        return end;
    }
}
