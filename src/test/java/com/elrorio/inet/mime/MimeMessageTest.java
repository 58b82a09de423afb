package com.elrorio.inet.mime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrorio.util.UsageCheck;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class MimeMessageTest {

    private static final byte[] MULTIPART = ("Content-Type: multipart/mixed; boundary=\"b1\"\r\n"
            + "Subject: =?UTF-8?B?R3LDvMOfZQ==?=\r\n\r\n"
            + "preamble\r\n--b1\r\nContent-Type: text/plain\r\nContent-Transfer-Encoding: base64\r\n\r\n"
            + "aGVsbG8=\r\n--b1--\r\n").getBytes(StandardCharsets.US_ASCII);

    // Parsing stops in MimeHeader.parse: its charset name (strings[9]) is emptied, so every header fails and
    // the constructor, which swallows the MimeException, is left with no headers, body or parts.
    @Test
    void parseEndsWithoutHeadersOrBody() throws Exception {
        MimeMessage m = new MimeMessage(MULTIPART);
        assertFalse(m.getHeaders().hasMoreElements());
        assertNull(m.getHeader("Content-Type"));
        assertNull(m.getContentType());
        assertFalse(m.getParts().hasMoreElements());
        assertNull(m.getBoundary());
        assertEquals("", m.getBody());
        assertNull(m.getBodyData());
        // An unchanged parsed message hands back its input bytes, though parsing kept nothing.
        assertArrayEquals(MULTIPART, m.getMessage());
    }

    @Test
    void newMessageIsRefusedByTheLicenceCheck() {
        // The no-argument constructor throws at once, carrying the message a fresh UsageCheck
        // reports.
        RuntimeException e = assertThrows(RuntimeException.class, MimeMessage::new);
        assertEquals(new UsageCheck().getMessage(), e.getMessage());
    }

    // Building runs until serialisation: the text charset (strings[0]) is emptied, so getMessage() of a changed
    // message throws.
    @Test
    void changedMessageCannotBeSerialised() throws Exception {
        MimeMessage m = new MimeMessage(MULTIPART);
        m.addHeader("X-Mailer", "test");
        m.setBody("body text".getBytes(StandardCharsets.US_ASCII));
        // Raw bytes go in without any charset, so this step does not fail.
        assertArrayEquals("body text".getBytes(StandardCharsets.US_ASCII), m.getBodyData());
        // The header is found under a name in another case and keeps the case it was added with.
        assertEquals("X-Mailer", ((MimeHeader) m.getHeaders("x-mailer").nextElement()).getName());
        MimeException e = assertThrows(MimeException.class, m::getMessage);
        assertTrue(e.getCause() instanceof java.io.UnsupportedEncodingException);
    }

    // A null encoding takes the text charset that the charset attribute then names; that name (strings[0]) is
    // emptied, so the body is refused as an unsupported encoding.
    @Test
    void bodyWithoutEncodingUsesTheTextCharset() throws Exception {
        MimeMessage m = new MimeMessage(MULTIPART);
        MimeException e = assertThrows(MimeException.class, () -> m.setBody("body text", null));
        assertTrue(e.getCause() instanceof java.io.UnsupportedEncodingException);
    }

    @Test
    void removePartsDropsTheCachedMessage() throws Exception {
        MimeMessage m = new MimeMessage(MULTIPART);
        // Removing parts counts as a change, so getMessage() must serialise and fails.
        m.removeParts();
        assertThrows(MimeException.class, m::getMessage);
    }

    @Test
    void addPartKeepsAnExistingMultipartType() throws Exception {
        MimeMessage m = new MimeMessage(MULTIPART);
        m.setContentType("multipart/alternative");
        // The added part holds no headers of its own.
        m.addPart(new MimeMessage("part".getBytes(StandardCharsets.US_ASCII)));
        // An existing multipart type is kept when a part is added.
        assertEquals("multipart/alternative", m.getContentType());
        assertTrue(m.getParts().hasMoreElements());
    }
}
