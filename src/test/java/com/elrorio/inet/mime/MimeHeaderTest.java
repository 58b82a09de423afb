package com.elrorio.inet.mime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.elrorio.util.ByteBuffer;
import com.elrorio.util.ByteBufferTokenizer;
import com.elrorio.util.MimeArguments;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.jupiter.api.Test;

class MimeHeaderTest {

    // RFC 2047 encoding runs through Base64, but the encoded-word markers (RFC2047Encoder STRINGS[1]/[2]/[6]) and
    // the name/value and attribute separators (MimeHeader strings[3]/[4]) are emptied: the parts run together.
    @Test
    void nonAsciiValueIsEncodedWithoutWordMarkers() throws Exception {
        MimeHeader h = new MimeHeader("Subject", "Grüße", "UTF-8");
        h.addAttribute("format", "flowed");
        // "Grüße" is 7 UTF-8 bytes (ü and ß take 2 each), and 7 bytes make 12 Base64 characters
        // ending in "==", hence "R3LDvMOfZQ==".
        assertEquals("SubjectUTF-8R3LDvMOfZQ==format=flowed", h.toString());
        // The lookup name differs in case from the stored "format" and still finds it.
        assertEquals("flowed", h.getAttribute("FORMAT").getValue());
        // Attributes are removed by index; the header held one, so none are left.
        h.removeAttribute(0);
        assertFalse(h.getAttributes().hasMoreElements());
    }

    // Parsing stops at once: the charset used to read header bytes (strings[9]) is emptied.
    @Test
    void parsingHeaderBytesFails() {
        assertThrows(MimeException.class,
                () -> new MimeHeader("Subject: hi".getBytes(StandardCharsets.US_ASCII)));
    }

    // The fold line breaks (strings[5]/[6]) are emptied: folding still splits at the last space before column 75
    // and starts the continuation with a space, but writes no line break. Every toString() folds alike.
    @Test
    void everyToStringFoldsAlike() throws Exception {
        String line = "X-Long" + "word ".repeat(30).trim();
        MimeHeader h = new MimeHeader("X-Long", line.substring(6));
        // The words start at column 6, so spaces sit at 10, 15, …, 75; the split at 75 keeps that
        // space and adds the continuation space before it.
        String folded = line.substring(0, 75) + " " + line.substring(75);
        assertEquals(folded, h.toString());
        assertEquals(folded, h.toString());
    }

    // The first line holds the name part too (with the emptied separator just the first character): its space is
    // sought within 75 columns of the whole line, and the inserted continuation space shows where it was split.
    @Test
    void firstFoldedLineStaysWithin75Columns() throws Exception {
        String line = "Subject" + "word ".repeat(30).trim();
        MimeHeader h = new MimeHeader("Subject", line.substring(7));
        // With the 7-character name, spaces sit at 11, 16, …, 71, 76; 76 is past 75 columns, so
        // the split lands at 71.
        assertEquals(line.substring(0, 71) + " " + line.substring(71), h.toString());
    }

    @Test
    void nullCharsetLeavesTextAsIs() throws Exception {
        assertEquals("plain text", RFC2047Encoder.encode("plain text", null, 0));
        // 110 characters, more than a line holds, still come back whole.
        String longText = "plain text ".repeat(10);
        assertEquals(longText, RFC2047Encoder.encode(longText, null, 0));
    }

    // Each encoded word (charset and Base64 text, markers emptied) stays below the line room, the last character
    // included; a character whose word alone fills the room still gets a word of its own.
    @Test
    void longTextIsSplitIntoWordsThatFit() throws Exception {
        String text = "abcdefghijklm".repeat(4);
        java.util.Base64.Encoder b64 = java.util.Base64.getEncoder();
        // 51 letters make 68 Base64 characters, 73 with "UTF-8"; a 52nd would make 72 + 5 = 77, so
        // the first word ends after character 51.
        assertEquals("UTF-8" + b64.encodeToString(text.substring(0, 51).getBytes(StandardCharsets.UTF_8))
                + " UTF-8" + b64.encodeToString(text.substring(51).getBytes(StandardCharsets.UTF_8)),
                RFC2047Encoder.encode(text, "UTF-8", 0));
        // Each "ä" is 2 bytes, "w6Q=", 9 characters with the charset, and does not fit after
        // column 70; the timeout turns a word that never fits into a failure instead of a hang.
        assertEquals("UTF-8w6Q= UTF-8w6Q=", assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> RFC2047Encoder.encode("\u00e4\u00e4", "UTF-8", 70)));
    }

    // The charset and codec markers of an encoded word are emptied: the word is returned unchanged.
    @Test
    void encodedWordIsNotDecoded() {
        assertEquals("=?UTF-8?B?R3LDvMOfZQ==?=", RFC2047Encoder.getDecodedWord("=?UTF-8?B?R3LDvMOfZQ==?="));
    }

    // The rules MimeHeader.parse and MimeMessage rely on, below the emptied charset.
    @Test
    void attributesSplitOutsideQuotes() throws Exception {
        // The ';' inside quotes is no split point, spaces around '=' and ';' are dropped, and the
        // trailing ';' gives no empty element.
        MimeArguments args = new MimeArguments(new ByteBuffer(
                "form-data; name=\"a;b\" ; filename = x.txt;".getBytes(StandardCharsets.US_ASCII)), new byte[]{';'});
        assertEquals("form-data", args.nextBuffer().toString());
        MimeHeaderAttr attr = new MimeHeaderAttr();
        attr.parse(args.nextBuffer());
        assertEquals("name", attr.name);
        assertEquals("a;b", attr.getValue());
        // A quoted value is written quoted, an unquoted one bare.
        assertEquals("name=\"a;b\"", attr.toString());
        attr.parse(args.nextBuffer());
        assertEquals("filename=x.txt", attr.toString());
        assertFalse(args.hasMoreElements());
        // A value with a space is quoted when written.
        assertEquals("name=\"a b\"", new MimeHeaderAttr("name", "a b").toString());
    }

    @Test
    void tokenizerKeepsEmptyTokensButNoTrailingOne() throws Exception {
        ByteBuffer b = new ByteBuffer("\r\nA: 1\r\n\r\nbody\r\n".getBytes(StandardCharsets.US_ASCII));
        // With the last flag true, empty tokens are kept: the leading CRLF and the blank line each
        // give one, the trailing CRLF none.
        ByteBufferTokenizer t = new ByteBufferTokenizer(b, new byte[]{13, 10}, true);
        StringBuilder seen = new StringBuilder();
        while (t.hasMoreElements()) {
            seen.append('[').append(t.nextBuffer()).append(']');
        }
        assertEquals("[][A: 1][][body]", seen.toString());
        ByteBufferTokenizer empty = new ByteBufferTokenizer(new ByteBuffer(), new byte[]{13, 10}, true);
        // An empty buffer still yields one empty token, then nothing.
        assertEquals(0, empty.nextBuffer().length());
        assertFalse(empty.hasMoreElements());
        // Lines end in CRLF, so two bare LFs never meet.
        assertEquals(-1, b.indexOf("\n\n", "US-ASCII"));
        // An empty pattern is found at 0.
        assertEquals(0, b.indexOf(new byte[0]));
        // This range yields an empty buffer rather than an exception.
        assertEquals("", b.getBuffer(5, 2).toString());
    }
}
