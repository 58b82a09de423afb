/*
 * Tests the YEnc codec and YEncUtil's escape helpers. It decodes single and multipart posts made
 * by the external uuenview tool, encodes a short input, decodes hand-built posts checked with
 * java.util.zip.CRC32, and checks single characters. The YEnc object keeps the header values of
 * the last post it decoded, so its getters are read after each decode.
 */
package com.elrorio.inet.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.CRC32;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YEncTest {

    /**
     * ISO-8859-1 maps each byte to the char of the same value, so the tool's raw bytes reach the
     * decoder unchanged.
     */
    private static char[] chars(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1).toCharArray();
    }

    // Decoding posts made by uudeview's uuenview, single and multipart.
    @Test
    void decodesForeignPosts(@TempDir Path dir) throws Exception {
        byte[] data = CodecTest.randomBytes(30000);
        Files.write(dir.resolve("my file.bin"), data);
        YEnc y = new YEnc();
        // With -y uuenview writes yEnc. Its single post declares a line length of 128, which
        // getLineLength reports after the decode.
        byte[] single = CodecTest.run(dir, "uuenview", "-y", "my file.bin");
        assertArrayEquals(data, y.decode(chars(single)));
        assertEquals("my file.bin", y.getFileName());
        assertEquals(30000, y.getSize());
        assertEquals(128, y.getLineLength());

        // -200 splits the output into parts of 200 lines each, and -od writes those parts into the
        // temporary folder.
        CodecTest.run(dir, "uuenview", "-y", "-200", "-od", dir.toString(), "my file.bin");
        byte[] second = y.decode(chars(Files.readAllBytes(dir.resolve("my file.002"))));
        // Part two starts after 200 lines of 128 bytes, which is 25600 bytes. Its begin is
        // therefore the one-based offset 25601 and its end the last byte, 30000, and it holds
        // array indices 25600 to 29999.
        assertEquals(25601, y.getBegin());
        assertEquals(30000, y.getEnd());
        assertArrayEquals(Arrays.copyOfRange(data, 25600, 30000), second);
    }

    // Encoding runs, but the header/trailer keywords and line end (decodedStrings[5]-[10]) and the escape lead
    // character are emptied: the output has no header, so it cannot be decoded.
    @Test
    void encodedDataLacksHeader() {
        YEnc y = new YEnc();
        char[] out = y.encode(new byte[]{(byte) 0xD6, 'a', 'b'}, "x.bin");
        assertFalse(new String(out).contains("=ybegin"));
        assertThrows(Exception.class, () -> y.decode(out));
    }

    @Test
    void lastLineAndLongLinesAreRead() throws Exception {
        byte[] data = new byte[1500];
        Arrays.fill(data, (byte) 0x10);
        CRC32 crc = new CRC32();
        crc.update(data);
        // Each byte 0x10 encodes as 0x10 + 42 = 0x3A, the colon, so 1500 colons on a line declared
        // as 1500 long stand for the data.
        String post = "=ybegin line=1500 size=1500 name=a\r\n" + ":".repeat(1500) + "\r\n=yend size=1500 crc32=";
        assertArrayEquals(data, new YEnc().decode((post + Long.toHexString(crc.getValue())).toCharArray()));
        // A crc32 value that does not match the data must make the decode fail.
        assertThrows(Exception.class, () -> new YEnc().decode((post + "1234abcd").toCharArray()));

        // an escape pair across the 1024th character of a line
        data[1023] = 0x13;
        crc.reset();
        crc.update(data);
        // Byte 0x13 plus 42 gives 0x3D, the escape lead '='. It is therefore written as '='
        // followed by 0x3D + 64 = 0x7D, which is '}'. That pair takes characters 1023 and 1024 of
        // the line, and 476 colons then complete the 1500 bytes.
        String escaped = "=ybegin line=1500 size=1500 name=a\r\n" + ":".repeat(1023) + "=}" + ":".repeat(476)
            + "\r\n=yend size=1500 crc32=" + Long.toHexString(crc.getValue());
        assertArrayEquals(data, new YEnc().decode(escaped.toCharArray()));
    }

    @Test
    void escapeRules() {
        // (0x30 - 64) % 255 is -16, which as a char is 0xFFF0. The expected 0xC6 equals 0x30 - 64
        // - 42 taken modulo 256.
        assertEquals(0xC6, YEncUtil.yDecode((char) ((0x30 - 64) % 255)));
        // A dot is escaped at column 0 but not at column 5, and a space is escaped at column 127,
        // the last column of a 128-wide line.
        assertTrue(YEncUtil.yShouldEscape('.', 0, 128));
        assertFalse(YEncUtil.yShouldEscape('.', 5, 128));
        assertTrue(YEncUtil.yShouldEscape(' ', 127, 128));
    }
}
