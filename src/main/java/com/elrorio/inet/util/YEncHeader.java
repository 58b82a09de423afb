package com.elrorio.inet.util;

/**
 * The "=ybegin" line of a yEnc post.
 */
public class YEncHeader {

    private long size = -1;
    private int lines = -1;
    private String fileName;

    public YEncHeader() {
    }

    /** Reads line= and size=; name= is the rest of the line and may hold spaces. */
    public void parseHeader(char[] line) {
        String text = new String(line);
        // The name is cut off first because it may hold spaces or "key=" text.
        int name = text.indexOf(" name=");
        if (name != -1) {
            fileName = text.substring(name + 6);
            text = text.substring(0, name);
        }
        // An absent key gives -1. A malformed number throws NumberFormatException.
        size = YEncUtil.number(text, "size", 10);
        lines = (int) YEncUtil.number(text, "line", 10);
    }

    public long getSize() {
        return size;
    }

    public int getLines() {
        return lines;
    }

    public String getFileName() {
        return fileName;
    }
}
