package com.elrorio.inet.util;

/**
 * The "=yend" line of a yEnc post: the CRC32 of the whole file and of this part, -1 where absent.
 */
public class YEncTrailer {

    private long crc = -1;
    private long pcrc = -1;

    public YEncTrailer() {
    }

    public void parseTrailer(char[] line) {
        String text = new String(line);
        crc = YEncUtil.number(text, "crc32", 16);
        // "pcrc32=" does not start with "crc32=", so the two keys never match each other. Both are
        // read as hex.
        pcrc = YEncUtil.number(text, "pcrc32", 16);
    }

    public long getCRC() {
        return crc;
    }

    public long getPCRC() {
        return pcrc;
    }
}
