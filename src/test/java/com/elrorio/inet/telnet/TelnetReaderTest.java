/*
 * Runs Telnet.TelnetReader over in-memory bytes, using a Telnet subclass that records each string
 * passed to its listener and counts disconnect calls instead of disconnecting. read requires a
 * reader to disconnect exactly once when its input ends. The tests cover single-byte decoding
 * under several charset names, the UTF-8 and EUC-KR decoders, and a stream whose first read
 * throws.
 */
package com.elrorio.inet.telnet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class TelnetReaderTest {

    static class Recorder extends Telnet {
        final List<String> data = new ArrayList<>();
        int disconnects;

        Recorder(String charset) {
            setCharacterSet(charset);
            // The listener receives each decoded piece, and it is appended to data in order.
            addTelnetListener(data::add);
        }

        @Override
        public void disconnect() {
            // Counts calls so that the tests can require exactly one disconnect.
            disconnects++;
        }
    }

    private static Recorder read(String charset, byte[] bytes) {
        Recorder telnet = new Recorder(charset);
        new Telnet.TelnetReader(telnet, new ByteArrayInputStream(bytes)).run();
        assertEquals(1, telnet.disconnects);
        return telnet;
    }

    @Test
    void defaultDecoderDecodesEachByteWithTheCharsetAndDisconnectsAtEnd() {
        assertEquals(List.of("h", "\u00e9"), read("ISO-8859-1", "h\u00e9".getBytes(StandardCharsets.ISO_8859_1)).data);
        // Null and unknown charset names still decode plain ASCII bytes, one byte per string.
        assertEquals(List.of("o", "k"), read(null, "ok".getBytes(StandardCharsets.US_ASCII)).data);
        assertEquals(List.of("a"), read("no-such-charset", new byte[] {'a'}).data);
    }

    // The UTF-8 and EUC-KR charset names are emptied literals: only a blank name selects the UTF-8 decoder, and both
    // multi-byte decoders fail on their empty charset name, so a character decodes as its lead byte alone and the rest is lost.
    @Test
    void multiByteDecodersStopAtTheirEmptiedCharsetName() throws Exception {
        byte[] lead = {(byte) 0xC3};
        Recorder utf8 = read(" ", new byte[] {'A', (byte) 0xC3, (byte) 0xA9, 'B'});
        assertEquals(List.of("A", new String(lead), "B"), utf8.data);

        Recorder telnet = new Recorder("euc-kr");
        // The Korean syllable encodes as two bytes; only the lead byte goes into the array, and
        // the trail byte waits in rest.
        byte[] han = "\ud55c".getBytes("EUC-KR");
        InputStream rest = new ByteArrayInputStream(han, 1, 1);
        assertEquals(new String(new byte[] {han[0]}), new Telnet.EUCKoreanDecoder(telnet).getDecodedString(new byte[] {han[0]}, rest));
        // The decoder consumed the trail byte from rest, even though that byte is not part of the
        // result.
        assertEquals(0, rest.available());
        // Through the reader, both bytes come out as U+FFFD, one per byte.
        assertEquals(List.of("\ufffd", "\ufffd"), read("euc-kr", han).data);
    }

    @Test
    void readFailureDisconnects() {
        Recorder telnet = new Recorder(null);
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("reset");
            }
        };
        // read throws on its first call, so nothing is decoded, yet disconnect still happens
        // exactly once.
        new Telnet.TelnetReader(telnet, broken).run();
        assertEquals(1, telnet.disconnects);
        assertTrue(telnet.data.isEmpty());
    }
}
