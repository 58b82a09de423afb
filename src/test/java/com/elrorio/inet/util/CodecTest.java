package com.elrorio.inet.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodecTest {

    /**
     * Seeded by the length, so each size gives the same bytes on every run and a failure can be
     * repeated.
     */
    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    static byte[] run(Path dir, String... command) throws Exception {
        // Standard error is merged into the output so a failing tool's complaint shows in the
        // assertion message; the tool runs in dir so file names stay relative.
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe.
        byte[] out = p.getInputStream().readAllBytes();
        // ISO-8859-1 maps every byte to one char, so any output can be shown.
        assertEquals(0, p.waitFor(), new String(out, StandardCharsets.ISO_8859_1));
        return out;
    }

    // Uuencode as MimeMessage uses it: CodecFactory by transfer-encoding name; decode reads the output of
    // sharutils' uuencode, and reads its own encoding broken into 64-character lines as getMessage() writes it.
    @Test
    void uuencodeThroughCodecFactory(@TempDir Path dir) throws Exception {
        byte[] data = randomBytes(200);
        Files.write(dir.resolve("data.bin"), data);
        byte[] foreign = run(dir, "uuencode", "data.bin", "data.bin");
        // The surrounding spaces and mixed case show the factory trims and ignores case in the
        // name.
        Codec codec = CodecFactory.getCodec(" X-UUEncode ");
        assertArrayEquals(data, codec.decode(new String(foreign, StandardCharsets.ISO_8859_1).toCharArray()));
        String encoded = new String(codec.encode(data));
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < encoded.length(); i += 64) {
            lines.append(encoded, i, Math.min(encoded.length(), i + 64)).append('\n');
        }
        assertArrayEquals(data, codec.decode(lines.toString().toCharArray()));
        Files.writeString(dir.resolve("mine.uu"), "begin 644 out.bin\n" + lineUp(encoded) + "end\n");
        run(dir, "uudecode", "mine.uu");
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("out.bin")));
    }

    // Splits the codec's output into its lines again: a length char and four chars per three bytes.
    private static String lineUp(String encoded) {
        StringBuilder out = new StringBuilder();
        int pos = 0;
        while (pos < encoded.length()) {
            // The length char is ' ' plus the byte count, kept to six bits; e.g. 'M' (77) gives 45
            // bytes, so 1 + 15 * 4 = 61 chars.
            int n = (encoded.charAt(pos) - ' ') & 0x3F;
            // Partial groups round up: 2 bytes still take four chars.
            int len = 1 + (n + 2) / 3 * 4;
            out.append(encoded, pos, pos + len).append('\n');
            pos += len;
        }
        return out.toString();
    }

    @Test
    void factoryNamesAndBase64() throws Exception {
        assertTrue(CodecFactory.getCodec("B") instanceof Base64);
        assertTrue(CodecFactory.getCodec("quoted-printable") instanceof QuotedPrintable);
        // An encoding that needs no codec, and a null name, give null rather than an exception.
        assertNull(CodecFactory.getCodec("7bit"));
        assertNull(CodecFactory.getCodec(null));
        Codec b64 = CodecFactory.getCodec("BASE64");
        byte[] data = randomBytes(100);
        String one = new String(b64.encode(data));
        // The encoder writes one long line, so the test inserts a CRLF after 76 of the 136 chars
        // to check the decoder skips it.
        assertEquals(-1, one.indexOf('\n'));
        String wrapped = one.substring(0, 76) + "\r\n" + one.substring(76);
        assertArrayEquals(data, b64.decode(wrapped.toCharArray()));
    }

    // Quoted-printable stops on emptied literals: the encoder's line break (strings[1]) and the property name
    // the decoder reads (strings[0]).
    @Test
    void quotedPrintableStops() {
        QuotedPrintable qp = new QuotedPrintable();
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> qp.encode("a=b".getBytes(StandardCharsets.US_ASCII)));
        assertThrows(IllegalArgumentException.class, () -> qp.decode("a=3Db".toCharArray()));
    }

    // URLParser cannot load: its protocol table and messages are emptied and toMaskedChars("") throws.
    @Test
    void urlParserCannotLoad() {
        assertThrows(LinkageError.class, () -> new URLParser("http://user@host:8080/dir/file?q=1#top"));
    }
}
