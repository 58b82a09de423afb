/*
 * Parses raw MIME bytes into an ordered header list, a body and a tree of child MimeMessage parts,
 * and turns that tree back into bytes. The byte-array constructor splits the header block from the
 * body. parseHeaders unfolds continuation lines into MimeHeader objects. parseParts cuts a
 * multipart body at its boundary and builds each child recursively, attaching it with addPart.
 * Headers live in two places: the headers vector keeps order for output, and headerIndex maps each
 * lowercased name to the last header stored under it. The changed flag decides whether getMessage
 * hands back the original bytes or rebuilds them, and every header, body and part mutator sets it.
 */
package com.elrorio.inet.mime;

import com.elrorio.inet.util.Codec;
import com.elrorio.inet.util.CodecFactory;
import com.elrorio.inet.util.Uuencode;
import com.elrorio.util.ByteBuffer;
import com.elrorio.util.ByteBufferTokenizer;
import com.elrorio.util.UsageCheck;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p/>
 * MimeMessage is a class that parses MIME messages from byte arrays.
 */
public class MimeMessage implements Serializable {

    /**
     * Defined body of part.
     */
    protected byte[] definedBody = null;
    /**
     * Parsed body of part.
     */
    protected byte[] messageBody = null;
    /**
     * Full message byte array.
     */
    protected byte[] message = null;
    /**
     * Message contents type.
     */
    protected String contentType = null;
    /**
     * Character encoding scheme used in body text.
     */
    protected String characterEncoding = null;
    /**
     * Header objects.
     */
    protected Vector headers = new Vector();
    /**
     * Parts array.
     */
    protected Vector parts = new Vector();
    /**
     * Header index hash.
     */
    protected Hashtable headerIndex = new Hashtable();
    /**
     * set to true when any content changes
     */
    protected boolean changed = false;

    /**
     * File given to setBodyAsFile; it is only stored and returned by getBodyAsFile, and no method
     * here reads its contents.
     */
    private File bodyFile = null;

    /**
     * Generic constructor.
     */
    public MimeMessage() {
        // The check only runs while stateFlag is 0, and then an invalid result aborts construction
        // with the check's own message; the byte-array constructor performs no such check.
        UsageCheck check = new UsageCheck();
        if (stateFlag == 0) {
            if (!check.isValid()) {
                throw new RuntimeException(check.getMessage());
            }

            // Replaces the vectors made by the field initializers with fresh empty ones;
            // headerIndex is left as initialized, so both lookup structures start empty either
            // way.
            headers = new Vector();
            parts = new Vector();

        }
    }

    /**
     * Takes byte array containing MIME text and creates parts.
     *
     * @param message_ the mime message data
     * @throws MimeException thrown when an error occurs parsing.
     */
    public MimeMessage(byte[] message_) throws MimeException {
        // The caller's array is kept by reference, and getMessage returns this very array for as
        // long as nothing sets changed.
        message = message_;
        try {
            ByteBuffer mime = new ByteBuffer(message);
            // This local buffer shadows the headers field, so the split-off header text goes to
            // parseHeaders rather than into the field.
            ByteBuffer headers = new ByteBuffer();
            ByteBuffer body = new ByteBuffer();
            // Looks for the separator between the header block and the body; on a match everything
            // before it is header text.
            int doublecrlf = mime.indexOf(strings[18].getBytes());
            if (doublecrlf != -1) {
                headers.append(mime.getBuffer(0, doublecrlf));
                // The body starts four bytes past the start of the match, so the separator itself
                // is left out of both halves.
                body.append(mime.getBuffer(doublecrlf + 4));
            } else {
                // no header separator found: leading header and continuation lines go to the headers,
                // everything from the first other line on goes to the body
                ByteBufferTokenizer lines = new ByteBufferTokenizer(mime, strings[7].getBytes(), true, false);
                // inBody is a one-way latch: for lines "To: a", " b", "hello", "x: y" the first
                // two go to the headers, and "hello" and "x: y" both go to the body, because once
                // a non-header line has been seen the colon test is never applied again.
                boolean inBody = false;
                while (lines.hasMoreElements()) {
                    ByteBuffer b = lines.nextElement();
                    if (!inBody && (b.indexOf((byte) ' ') == 0 || b.indexOf((byte) '\t') == 0)) {
                        headers.append(b);
                        headers.append(strings[7].getBytes());
                    } else if (!inBody && b.indexOf((byte) ':') != -1) {
                        headers.append(b);
                        headers.append(strings[7].getBytes());
                    } else {
                        inBody = true;
                        body.append(b);
                        body.append(strings[7].getBytes());
                    }
                }
            }
            // Headers must be parsed first, because parseParts reads the content-type header and
            // its boundary attribute to decide whether the body is multipart.
            parseHeaders(headers);
            parseParts(body);
        } catch (Exception ex) {
        } finally {
            // Parsing calls addHeader and addPart, which set changed, so clearing it here makes
            // getMessage return the original bytes for a freshly parsed message; any exception
            // thrown while parsing was already caught above, so the object keeps whatever was
            // parsed before it.
            changed = false;
        }
    }

    /**
     * Returns a byte array representing the full MIME content.
     *
     * @return the mime message
     * @throws MimeException thrown when an error occurs creating the mime message.
     */
    public byte[] getMessage() throws MimeException {
        // The cached original bytes win only while nothing has been modified; otherwise the
        // message is rebuilt on every call, and the rebuilt array is not stored back.
        if (message != null && !changed) {
            return message;
        }
        try {
            ByteBuffer buffer = new ByteBuffer();
            // Headers are written in insertion order, each followed by the line separator, so
            // duplicate headers and their order survive the rebuild.
            for (int i = 0; i < headers.size(); i++) {
                MimeHeader mh = (MimeHeader) headers.elementAt(i);
                buffer.append(mh.toString(), strings[0]);
                buffer.append(strings[7], strings[0]);
            }
            // A defined body, set through one of the setBody methods, takes precedence over the
            // body kept from parsing; those setters null messageBody, so at most one of the two is
            // normally in use.
            if (definedBody != null && definedBody.length > 0) {
                buffer.append(strings[7], strings[0]);
                // The codec is picked from the current transfer-encoding header value; when the
                // factory gives no codec, the defined bytes are written unchanged.
                Codec codec = CodecFactory.getCodec(getContentTransferEncoding());
                if (codec == null) {
                    buffer.append(definedBody);
                } else {
                    char[] encoded = codec.encode(definedBody);
                    if (codec instanceof Uuencode) {
                        // uuencoded data is broken into lines of 64 characters
                        for (int i = 0; i < encoded.length; i++) {
                            // A newline goes before every character whose index is a positive
                            // multiple of 64, so 130 encoded characters come out as lines of 64,
                            // 64 and 2.
                            if (i % 64 == 0 && i > 0) {
                                buffer.append('\n');
                            }
                            buffer.append(encoded[i]);
                        }
                    } else {
                        // Codec output other than uuencode is converted through the table charset
                        // and written without any line breaking.
                        buffer.append(new String(encoded), strings[0]);
                    }
                }
                // In this branch a separator line follows the body only when parts follow, and
                // every part below is then preceded by its own separator line as well.
                if (parts.size() > 0) {
                    buffer.append(strings[7], strings[0]);
                }
                for (int i = 0; i < parts.size(); i++) {
                    buffer.append(strings[7], strings[0]);
                    buffer.append(strings[8], strings[0]);
                    buffer.append(getBoundary(), strings[0]);
                    buffer.append(strings[7], strings[0]);
                    // Each child serializes itself recursively, so an unchanged parsed child
                    // contributes its original bytes and a changed one is rebuilt.
                    buffer.append(((MimeMessage) parts.elementAt(i)).getMessage());
                }
            } else {
                // Without a defined body, the header block is closed by a separator and the parsed
                // body (the preamble, for multipart messages) follows it.
                buffer.append(strings[7], strings[0]);
                if (messageBody != null && messageBody.length > 0) {
                    buffer.append(messageBody);
                    if (parts.size() > 0) {
                        buffer.append(strings[7], strings[0]);
                    }
                }
                for (int i = 0; i < parts.size(); i++) {
                    // Unlike the defined-body branch, a separator is inserted only between
                    // consecutive parts, since the one after the body was already written above.
                    if (i != 0) {
                        buffer.append(strings[7], strings[0]);
                    }
                    buffer.append(strings[8], strings[0]);
                    buffer.append(getBoundary(), strings[0]);
                    buffer.append(strings[7], strings[0]);
                    buffer.append(((MimeMessage) parts.elementAt(i)).getMessage());
                }
            }
            // The closing boundary marker is emitted only when at least one part exists; it wraps
            // the boundary in the strings[8] marker on both sides.
            if (parts.size() > 0) {
                buffer.append(strings[7], strings[0]);
                buffer.append(strings[8], strings[0]);
                buffer.append(getBoundary(), strings[0]);
                buffer.append(strings[8], strings[0]);
                buffer.append(strings[7], strings[0]);
            }
            return buffer.toByteArray();
        } catch (UnsupportedEncodingException ex) {
            // Only the charset conversions in this method can raise this exception, and it is
            // rethrown with the fixed table message.
            throw new MimeException(strings[17], ex);
        }
    }

    /**
     * Creates message parts from mime content.
     *
     * @param content ByteBuffer containing mime part(s)
     * @throws UnsupportedEncodingException
     * @throws MimeException
     */
    private void parseParts(ByteBuffer content) throws UnsupportedEncodingException, MimeException {
        // Any of the three early returns treats the whole content as a single non-multipart body:
        // a missing content-type header, a type not starting with strings[10], or a missing
        // boundary attribute.
        MimeHeader ct = getHeader(strings[2]);
        if (ct == null) {
            messageBody = content.toByteArray();
            return;
        }
        // The header value is lowercased before the prefix test, so the comparison is
        // case-insensitive only if the table prefix itself is lowercase.
        if (!ct.getValue().toLowerCase().startsWith(strings[10])) {
            messageBody = content.toByteArray();
            return;
        }
        MimeHeaderAttr boundary = ct.getAttribute(strings[9]);
        if (boundary == null) {
            messageBody = content.toByteArray();
            return;
        }
        // Quote characters are stripped from the trimmed boundary before it is used, so a quoted
        // and an unquoted boundary value produce the same delimiter.
        String bString = strings[11] + removeChar(boundary.value.trim(), '"') + strings[7];
        // The closing marker is searched first in the strings[11] form; if it is absent, a second
        // form starting with strings[8] is tried, and only text before the first match is split
        // into parts.
        int index = content.indexOf(
                strings[11] + removeChar(boundary.value.trim(), '"') + strings[8], strings[0]);
        if (index == -1) {
            index = content.indexOf(
                    strings[8] + removeChar(boundary.value.trim(), '"') + strings[8], strings[0]);
        }
        ByteBuffer data = null;
        if (index == -1) {
            // When no closing marker exists, the whole content is split, so trailing text after
            // the last delimiter becomes part of the last child.
            data = content.getBuffer(0);
        } else {
            data = content.getBuffer(0, index);
        }
        // If the data begins directly with the marker, a separator is prepended so that the very
        // first delimiter also matches the bString form, which begins with strings[11].
        if (data.startsWith(strings[8], strings[0])) {
            ByteBuffer buffer = new ByteBuffer();
            buffer.append(strings[7], strings[0]);
            buffer.append(data);
            data = buffer;
        }
        ByteBufferTokenizer parts = new ByteBufferTokenizer(data, bString.getBytes(strings[0]), true, false);
        if (parts.hasMoreElements()) {
            // The first token is whatever precedes the first delimiter and is kept as the preamble
            // in messageBody; it can be empty when the content starts with the delimiter.
            messageBody = parts.nextBuffer().toByteArray();
        }
        while (parts.hasMoreElements()) {
            ByteBuffer part = parts.nextBuffer();
            // Each remaining token is parsed by the byte-array constructor, which recurses into
            // nested multiparts and swallows its own parse errors.
            MimeMessage msg = new MimeMessage(part.toByteArray());
            // addPart also removes this message's transfer-encoding header, so a parsed multipart
            // message never keeps one.
            addPart(msg);
        }
    }

    /**
     * Parses headers of MIME message.
     *
     * @param b ByteBuffer containing headers.
     * @throws UnsupportedEncodingException
     * @throws MimeException
     */
    private void parseHeaders(ByteBuffer b) throws UnsupportedEncodingException, MimeException {
        byte[] crlf = new byte[]{13, 10};
        // Lines are split on CR LF bytes only, so header text using bare LF line ends arrives as a
        // single line.
        ByteBufferTokenizer lines = new ByteBufferTokenizer(b, crlf, true);
        ByteBuffer last = lines.nextBuffer();
        ByteBuffer current = new ByteBuffer();
        // A header block with a single line is parsed whole and added only if MimeHeader reports
        // it valid; the loop below does not apply that check.
        if (!lines.hasMoreElements()) {
            MimeHeader header = new MimeHeader();
            header.parse(b);
            if (header.isValid()) {
                addHeader(header);
            }
        }
        while (lines.hasMoreElements()) {
            boolean endedOnContinuation = false;
            // current collects one logical header: the line held in last plus any following
            // continuation lines.
            current.append(last);
            last = lines.nextBuffer();
            // folded lines starting with a space or tab continue the current header
            while (last.startsWith(" ", strings[0]) || last.startsWith("\t", strings[0])) {
                // Only the first whitespace character is dropped and no separator is inserted, so
                // "A: 1" followed by " x" unfolds to "A: 1x".
                current.append(last.getBuffer(1));
                if (!lines.hasMoreElements()) {
                    // Recording that input ran out inside a continuation stops the code below from
                    // adding the last continuation line again as a header of its own.
                    endedOnContinuation = true;
                    break;
                }
                last = lines.nextBuffer();
            }
            // Blank logical lines are skipped; other lines are added without a validity check, so
            // a line without a colon still becomes a header.
            if (current.toString().trim().length() > 0) {
                MimeHeader currentHeader = new MimeHeader();
                currentHeader.parse(current);
                addHeader(currentHeader);
            }
            current = new ByteBuffer();
            // The loop ends after reading the final line into last, so that line is parsed
            // separately here; for "A: 1", " x", "B: 2" the headers become "A: 1x" and "B: 2".
            if (!lines.hasMoreElements() && !endedOnContinuation) {
                current.append(last);
                MimeHeader currentHeader = new MimeHeader();
                currentHeader.parse(current);
                addHeader(currentHeader);
            }
        }
    }

    /**
     * Helper method to remove character from a String
     *
     * @param s String
     * @param c char
     * @return String
     */
    protected static String removeChar(String s, char c) {
        // Drops every occurrence of c, not just those at the ends: removing the quote from "a\"b"
        // gives "ab", and from "\"abc\"" gives "abc".
        int len = s.length();
        StringBuffer buf = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            if (ch != c) {
                buf.append(ch);
            }
        }
        return buf.toString();
    }


    // set headers

    /**
     * Sets the message's content type.
     *
     * @param contentType_ the content type
     * @throws MimeException thown on a setting error.
     */
    public void setContentType(java.lang.String contentType_) throws MimeException {
        synchronized (this) {
            // The field and the header are updated one after the other, and the header update
            // takes the monitor again on its own through addReplaceHeader.
            contentType = contentType_;
        }
        // Replaces the first content-type header in place, or appends one when none exists.
        addReplaceHeader(new MimeHeader(strings[2], contentType_));

    }

    /**
     * Gets the message's content type.
     *
     * @return the message's content type.
     */
    public java.lang.String getContentType() {
        // The field changes only through setContentType, addHeader and addPart; replacing an
        // existing header with addReplaceHeader, as setBody does, leaves it unchanged.
        return contentType;
    }

    /**
     * Gets the message's content transfer encoding type.
     *
     * @return String
     */
    public java.lang.String getContentTransferEncoding() {
        MimeHeader ct = null;
        String encoding = null;
        // Looks up the transfer-encoding header case-insensitively; the result is null when the
        // header is absent or when stateFlag is not 0.
        ct = getHeader(strings[12]);
        if (stateFlag == 0) {
            if (ct == null) {
                return encoding;
            }
            encoding = ct.getValue();
        }
        return encoding;
    }

    /**
     * Marks the given file as the message body.
     *
     * @param file the body file
     */
    public void setBodyAsFile(File file) {
        // The defined body becomes the bytes of a fixed table string and any parsed body is
        // dropped, so getMessage serializes those bytes rather than the file's contents.
        changed = true;
        bodyFile = file;
        definedBody = strings[16].getBytes();
        messageBody = null;
    }

    /**
     * Gets the file set as the message body.
     *
     * @return the body file
     */
    public File getBodyAsFile() {
        return bodyFile;
    }

    /**
     * Sets the message defined body data.
     *
     * @param body     the message body.
     * @param encoding the body encoding scheme.
     * @throws MimeException thrown on set error
     */
    public void setBody(java.lang.String body, java.lang.String encoding) throws MimeException {
        synchronized (this) {
            changed = true;
            try {
                // With a null encoding, the text is encoded with the table default charset, and
                // that same name is then written into the header attribute below.
                definedBody = body.getBytes(encoding == null ? strings[0] : encoding);
                // definedBody is replaced before the header is touched; if the charset is
                // unsupported, changed is already true but both bodies are left as they were.
                messageBody = null;
            } catch (UnsupportedEncodingException ex) {
                throw new MimeException(strings[6] + encoding + strings[5], ex);
            }
            MimeHeader ct = getHeader(strings[2]);
            if (ct == null) {
                // With no content-type header present, a new one is made from strings[4]; it is
                // stored by addReplaceHeader only at the end of this method.
                ct = new MimeHeader(strings[2], strings[4]);
            }

            String value = ct.getValue().toLowerCase();
            // The charset attribute is only added for types starting with strings[1]; an existing
            // header object is modified in place, so anyone holding a reference to it sees the new
            // attribute.
            if (value.startsWith(strings[1])) {
                if (encoding == null) {
                    ct.addAttribute(new MimeHeaderAttr(strings[3], strings[0]));
                } else {
                    ct.addAttribute(new MimeHeaderAttr(strings[3], encoding));
                }
            }
            addReplaceHeader(ct);
        }
    }

    /**
     * Sets the message defined body data.
     *
     * @param body the new encoded body data
     */
    public void setBody(java.lang.String body) {
        synchronized (this) {
            // Encodes with the platform default charset and leaves the headers as they are, unlike
            // the two-argument form.
            setBody(body.getBytes());
        }
    }

    /**
     * Sets the message defined body data.
     *
     * @param body the new encoded body data
     */
    public void setBody(byte[] body) {
        synchronized (this) {
            changed = true;
            // The array is kept by reference, not copied, so later writes by the caller change
            // what getMessage emits.
            definedBody = body;
            messageBody = null;
        }
    }

    /**
     * Sets the message body data from the contents of a file.
     *
     * @param file the file holding the new body data
     * @throws IOException error reading the file
     */
    public void setBody(File file) throws IOException {
        synchronized (this) {
            // The stream is closed in the finally block even when reading fails; bodyFile is not
            // set here.
            FileInputStream fis = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int read = 0;
                // Reads in chunks of up to 1024 bytes until read returns -1; the bytes are then
                // handed to setBody(byte[]).
                while ((read = fis.read(buff)) != -1) {
                    out.write(buff, 0, read);
                }
                setBody(out.toByteArray());
            } finally {
                fis.close();
            }
        }
    }

    /**
     * @param key MimeHeader name.
     * @return MimeHeader value.
     */
    public java.lang.String getHeaderValue(java.lang.String key) {
        String value = null;
        MimeHeader mh = getHeader(key);
        // Same gate as getContentTransferEncoding: while stateFlag is not 0, null is returned even
        // if the header exists.
        if (stateFlag == 0) {
            if (mh == null) {
                return value;
            }
            value = mh.getValue();
        }
        return value;
    }

    /**
     * @param key MimeHeader name.
     * @return MimeHeader object.
     */
    public MimeHeader getHeader(java.lang.String key) {
        // headerIndex keeps one header per name, the last one added or replaced, so with duplicate
        // headers this returns the most recent; getHeaders(String) returns all of them.
        MimeHeader mh = (MimeHeader) headerIndex.get(key.toLowerCase());
        if (mh == null) {
            // Keys written by this class are lowercased, so the scan only finds keys that the
            // direct lookup misses, such as ones put into the protected table without lowercasing.
            for (Enumeration e = headerIndex.keys(); e.hasMoreElements(); ) {
                String ky = (String) e.nextElement();
                if (ky.equalsIgnoreCase(key)) {
                    mh = (MimeHeader) headerIndex.get(ky);
                    break;
                }
            }
        }
        return mh;
    }

    /**
     * Returns the message's defined body text.
     *
     * @return body String
     */
    public java.lang.String getBody() throws MimeException {
        String body = null;
        byte[] buffer = null;
        try {
            String encoding = null;
            MimeHeader ct = getHeader(strings[2]);
            if (ct != null) {
                // The charset comes from the strings[3] attribute of the content-type header,
                // which setBody(String, String) writes; strings[19] is the fallback.
                MimeHeaderAttr mha = ct.getAttribute(strings[3]);
                if (mha != null) {
                    encoding = mha.getValue();
                }
            }
            if (encoding == null) {
                encoding = strings[19];
            }
            // getBodyData returns decoded bytes for a parsed body but raw bytes for a defined
            // body, so the charset is applied to different data in the two cases.
            buffer = getBodyData();
            if (buffer != null) {
                body = new String(buffer, encoding);
            }
        } catch (UnsupportedEncodingException ex) {
            // An unknown charset name falls back to the platform default instead of failing.
            body = new String(buffer);
        } catch (Exception ex) {
            throw new MimeException("Cannot read the body", ex);
        }

        if (body == null) {
            // With no body at all, the result is the empty string and never null.
            body = "";
        }
        return body;
    }

    /**
     * Returns the message's body data, decoded when a transfer encoding is set.
     *
     * @return body byte array
     */
    public byte[] getBodyData() throws MimeException {
        byte[] body = null;
        try {
            if (messageBody != null) {
                Codec codec = null;
                MimeHeader ct = getHeader(strings[12]);
                if (ct != null) {
                    // The factory is asked for a codec by the transfer-encoding header value; when
                    // it returns none, the parsed bytes come back undecoded.
                    codec = CodecFactory.getCodec(ct.getValue());
                }
                if (codec != null) {
                    // The parsed bytes are turned into characters with the table charset before
                    // decoding, because the codec works on a char array.
                    return codec.decode(new String(messageBody, strings[0]).toCharArray());
                }
                return messageBody;
            }
            // A defined body is returned as stored, without decoding, and is null when no body was
            // ever set.
            body = definedBody;
        } catch (Exception ex) {
            throw new MimeException("Cannot decode the body", ex);
        }
        return body;
    }

    /**
     * Returns the message's body data without decoding.
     *
     * @return body byte array
     */
    public byte[] getRawBodyData() {
        byte[] b = null;
        // Unlike getBodyData, no codec is applied; the parsed body wins over the defined one, and
        // the result is null when neither exists.
        if (messageBody != null) {
            b = messageBody;
        }
        if (b == null) {
            b = definedBody;
        }
        return b;
    }

    /**
     * Returns the message's part's MIME boundary.
     *
     * @return boundary String.
     */
    public java.lang.String getBoundary() throws MimeException {
        MimeHeader ct = getHeader(strings[2]);
        if (ct == null) {
            return null;
        }
        MimeHeaderAttr boundary = ct.getAttribute(strings[9]);
        if (boundary == null) {
            return null;
        }
        // The value is trimmed but, unlike in parseParts, quote characters are kept, so a quoted
        // boundary is written back with its quotes.
        return boundary.getValue().trim();
    }

    private String randomSuffix() {
        // Yields a decimal form of a number in [0, 1000), such as "523.148"; values below 0.001
        // print in exponent form, such as "5.0E-4".
        return Double.toString(Math.random() * 1000.0);
    }

    /**
     * Adds a message part to the message.
     *
     * @param part MimeMessage to be added.
     * @throws MimeException thrown adding a part
     */
    public void addPart(MimeMessage part) throws MimeException {
        synchronized (this) {
            changed = true;
            parts.addElement(part);
            // A boundary is created only when none exists: strings[15] plus the current time in
            // milliseconds plus randomSuffix.
            if (getBoundary() == null) {
                String suffix = strings[15] + Long.toString(System.currentTimeMillis()) + "" + randomSuffix();
                MimeHeader existing = getHeader(strings[2]);
                MimeHeader ct = new MimeHeader(strings[2], strings[14]);
                // Here the prefix test is case-sensitive, unlike the lowercased test in
                // parseParts; a matching existing header keeps its value and gains the new
                // boundary attribute in place.
                if (existing != null && existing.getValue().startsWith(strings[10])) {
                    ct = existing;
                }
                ct.addAttribute(new MimeHeaderAttr(strings[9], suffix));
                addReplaceHeader(ct);
                // The field is updated directly because addReplaceHeader does not touch it when a
                // content-type header already exists.
                contentType = ct.getValue();
            }
            // Removes the transfer-encoding header on every call, including the calls made while
            // parsing.
            removeHeader(strings[12]);
        }
    }

    /**
     * Gets the parts belonging to this MimeMessage.
     *
     * @return parts Enumeration
     */
    public Enumeration getParts() {
        // The enumeration reads the live vector, so parts added or removed while it is in use are
        // visible to it.
        return parts.elements();
    }

    /**
     * Removes a part from a MimeMessage
     *
     * @param i int index of item to remove.
     */
    public void removePart(int i) {
        synchronized (this) {
            changed = true;
            // Vector throws ArrayIndexOutOfBoundsException for an index outside the current size;
            // the boundary attribute stays even when the last part is removed.
            parts.removeElementAt(i);
        }
    }

    /**
     * Clears this message's parts.
     */
    public void removeParts() {
        synchronized (this) {
            changed = true;
            parts.clear();
        }
    }

    /**
     * Adds a MimeHeader to the message.
     *
     * @param mh MimeHeader to be added.
     */
    public void addHeader(MimeHeader mh) {
        synchronized (this) {
            // changed is set even when stateFlag blocks the add, in which case the header is
            // silently dropped.
            changed = true;
            String n = mh.name.toLowerCase();
            if (stateFlag == 0) {
                // strings[13] is compared against the lowercased name, so the contentType field
                // tracks the latest header with that name.
                if (n.equals(strings[13])) {
                    contentType = mh.value;
                }
                // Duplicates are appended to the list, while the index entry for the name is
                // overwritten and now points at this header.
                headers.addElement(mh);
                headerIndex.put(mh.getName().toLowerCase(), mh);
            }
        }
    }

    /**
     * Adds a MimeHeader to the message, replacing it if it exists.
     *
     * @param mh MimeHeader to be added.
     */
    public void addReplaceHeader(MimeHeader mh) {
        synchronized (this) {
            changed = true;
            // Only the first header with this name is replaced; any later duplicates stay in the
            // list, but the index points at the new header.
            int index = indexOfHeader(mh.name);
            if (index != -1) {
                headers.set(index, mh);
            } else {
                addHeader(mh);
            }
            // After the addHeader path this put is repeated with the same key and value, so the
            // index ends the same either way.
            headerIndex.put(mh.name.toLowerCase(), mh);
        }
    }

    /**
     * Adds a MimeHeader to the message, replacing it if it exists.
     *
     * @param n key of Mime Header
     * @param v value of mime header
     * @throws MimeException thrown when an error occurs adding/replacing mime header.
     */
    public void addReplaceHeader(java.lang.String n, java.lang.String v) throws MimeException {
        synchronized (this) {
            // The MimeHeader constructor may throw MimeException before anything is changed.
            addReplaceHeader(new MimeHeader(n, v));
        }
    }

    /**
     * @param key key to search for in headers
     * @return index of first matching header, -1 if not found
     */
    private int indexOfHeader(java.lang.String key) {
        int h = -1;
        for (int i = 0; i < headers.size(); i++) {
            MimeHeader mh = (MimeHeader) headers.elementAt(i);
            // Names are compared after lowercasing both sides, matching how the index keys are
            // built.
            if (mh.name.toLowerCase().equals(key.toLowerCase())) {
                h = i;
                break;
            }
        }
        return h;
    }

    /**
     * Convenience method for adding headers.
     *
     * @param name  MimeHeader name value.
     * @param value MimeHeader value value
     * @throws MimeException thrown when an error occurs adding a Mime Header
     */
    public void addHeader(java.lang.String name, java.lang.String value) throws MimeException {
        // Appends even if a header with the same name exists; use addReplaceHeader to keep a
        // single one.
        addHeader(new MimeHeader(name, value));
    }

    /**
     * Removes a MimeHeader from the message.
     *
     * @param key MimeHeader to remove by name. All headers with that name are removed.
     */
    public void removeHeader(java.lang.String key) {
        if (stateFlag == 0) {
            // While stateFlag is 0, a name missing from the index ends the call without setting
            // changed.
            if (!headerIndex.containsKey(key.toLowerCase())) {
                return;
            }
            changed = true;

        }
        // Matching headers are collected first and removed afterwards, so the scan does not skip
        // entries as indexes shift during removal.
        Vector removals = new Vector();
        for (int i = 0; i < headers.size(); i++) {
            MimeHeader mh = (MimeHeader) headers.elementAt(i);
            if (mh.getName().equalsIgnoreCase(key)) {
                removals.add(mh);
            }
        }
        for (int j = 0; j < removals.size(); j++) {
            headers.remove(removals.elementAt(j));
        }
        // The index entry goes too, so getHeader returns null for this name afterwards.
        headerIndex.remove(key.toLowerCase());
    }

    /**
     * Gets the headers of the Mime Message
     *
     * @return headers Enumeration
     */
    public Enumeration getHeaders() {
        return headers.elements();
    }

    /**
     * Gets the headers of the Mime Message which match the given name.
     *
     * @return matching headers Enumeration
     */
    public Enumeration getHeaders(java.lang.String name) {
        // The matches are copied into a new vector in list order, so later header changes do not
        // affect the returned enumeration.
        Vector h = new Vector();
        for (int i = 0; i < headers.size(); i++) {
            MimeHeader header = (MimeHeader) headers.elementAt(i);
            if (header.getName().equalsIgnoreCase(name)) {
                h.addElement(header);
            }
        }
        return h.elements();
    }

    /**
     * Gets the MimeMessage having the given index.
     *
     * @return MimeMessage
     */
    public MimeMessage getPart(int index) {
        // Vector throws ArrayIndexOutOfBoundsException for an index outside the current size.
        return (MimeMessage) parts.elementAt(index);
    }

    /**
     * Table of twenty strings filled by the static initializer and read throughout the class for
     * header names, separators, markers and charset names.
     */
    private static final String[] strings;

    /**
     * Package-private and not assigned in this class, so it holds the default 0 unless set
     * elsewhere in the package; while it is 0 the constructor check, header adds, header removals
     * and header value reads are active.
     */
    static int stateFlag;

    static {
        // Each of the twenty entries below is built the same way from its own literal, and the
        // array is only published to strings at the end.
        String[] encryptedStrings = new String[20];
        String encryptedString0 = "";
        char[] charArray0 = encryptedString0.toCharArray();
        int length0 = charArray0.length;
        int offset0 = 0;
        // Each character is XORed with one of five keys chosen by its position modulo 5 (73, 12,
        // 25, 45, 70), so position 7 uses key 25 because 7 % 5 is 2.
        for (int block0 = offset0; length0 > block0; ++block0) {
            char val = charArray0[block0];
            switch (block0 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray0[block0] = val;
        }
        String decryptedString0 = new String(charArray0);
        // Interning makes equal table entries share one String instance.
        decryptedString0 = decryptedString0.intern();
        encryptedStrings[0] = decryptedString0;
        String encryptedString1 = "";
        char[] charArray1 = encryptedString1.toCharArray();
        int length1 = charArray1.length;
        int offset1 = 0;
        for (int block1 = offset1; length1 > block1; ++block1) {
            char val = charArray1[block1];
            switch (block1 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray1[block1] = val;
        }
        String decryptedString1 = new String(charArray1);
        decryptedString1 = decryptedString1.intern();
        encryptedStrings[1] = decryptedString1;
        String encryptedString2 = "";
        char[] charArray2 = encryptedString2.toCharArray();
        int length2 = charArray2.length;
        int offset2 = 0;
        for (int block2 = offset2; length2 > block2; ++block2) {
            char val = charArray2[block2];
            switch (block2 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray2[block2] = val;
        }
        String decryptedString2 = new String(charArray2);
        decryptedString2 = decryptedString2.intern();
        encryptedStrings[2] = decryptedString2;
        String encryptedString3 = "";
        char[] charArray3 = encryptedString3.toCharArray();
        int length3 = charArray3.length;
        int offset3 = 0;
        for (int block3 = offset3; length3 > block3; ++block3) {
            char val = charArray3[block3];
            switch (block3 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray3[block3] = val;
        }
        String decryptedString3 = new String(charArray3);
        decryptedString3 = decryptedString3.intern();
        encryptedStrings[3] = decryptedString3;
        String encryptedString4 = "";
        char[] charArray4 = encryptedString4.toCharArray();
        int length4 = charArray4.length;
        int offset4 = 0;
        for (int block4 = offset4; length4 > block4; ++block4) {
            char val = charArray4[block4];
            switch (block4 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray4[block4] = val;
        }
        String decryptedString4 = new String(charArray4);
        decryptedString4 = decryptedString4.intern();
        encryptedStrings[4] = decryptedString4;
        String encryptedString5 = "";
        char[] charArray5 = encryptedString5.toCharArray();
        int length5 = charArray5.length;
        int offset5 = 0;
        for (int block5 = offset5; length5 > block5; ++block5) {
            char val = charArray5[block5];
            switch (block5 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray5[block5] = val;
        }
        String decryptedString5 = new String(charArray5);
        decryptedString5 = decryptedString5.intern();
        encryptedStrings[5] = decryptedString5;
        String encryptedString6 = "";
        char[] charArray6 = encryptedString6.toCharArray();
        int length6 = charArray6.length;
        int offset6 = 0;
        for (int block6 = offset6; length6 > block6; ++block6) {
            char val = charArray6[block6];
            switch (block6 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray6[block6] = val;
        }
        String decryptedString6 = new String(charArray6);
        decryptedString6 = decryptedString6.intern();
        encryptedStrings[6] = decryptedString6;
        String encryptedString7 = "";
        char[] charArray7 = encryptedString7.toCharArray();
        int length7 = charArray7.length;
        int offset7 = 0;
        for (int block7 = offset7; length7 > block7; ++block7) {
            char val = charArray7[block7];
            switch (block7 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray7[block7] = val;
        }
        String decryptedString7 = new String(charArray7);
        decryptedString7 = decryptedString7.intern();
        encryptedStrings[7] = decryptedString7;
        String encryptedString8 = "";
        char[] charArray8 = encryptedString8.toCharArray();
        int length8 = charArray8.length;
        int offset8 = 0;
        for (int block8 = offset8; length8 > block8; ++block8) {
            char val = charArray8[block8];
            switch (block8 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray8[block8] = val;
        }
        String decryptedString8 = new String(charArray8);
        decryptedString8 = decryptedString8.intern();
        encryptedStrings[8] = decryptedString8;
        String encryptedString9 = "";
        char[] charArray9 = encryptedString9.toCharArray();
        int length9 = charArray9.length;
        int offset9 = 0;
        for (int block9 = offset9; length9 > block9; ++block9) {
            char val = charArray9[block9];
            switch (block9 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray9[block9] = val;
        }
        String decryptedString9 = new String(charArray9);
        decryptedString9 = decryptedString9.intern();
        encryptedStrings[9] = decryptedString9;
        String encryptedString10 = "";
        char[] charArray10 = encryptedString10.toCharArray();
        int length10 = charArray10.length;
        int offset10 = 0;
        for (int block10 = offset10; length10 > block10; ++block10) {
            char val = charArray10[block10];
            switch (block10 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray10[block10] = val;
        }
        String decryptedString10 = new String(charArray10);
        decryptedString10 = decryptedString10.intern();
        encryptedStrings[10] = decryptedString10;
        String encryptedString11 = "";
        char[] charArray11 = encryptedString11.toCharArray();
        int length11 = charArray11.length;
        int offset11 = 0;
        for (int block11 = offset11; length11 > block11; ++block11) {
            char val = charArray11[block11];
            switch (block11 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray11[block11] = val;
        }
        String decryptedString11 = new String(charArray11);
        decryptedString11 = decryptedString11.intern();
        encryptedStrings[11] = decryptedString11;
        String encryptedString12 = "";
        char[] charArray12 = encryptedString12.toCharArray();
        int length12 = charArray12.length;
        int offset12 = 0;
        for (int block12 = offset12; length12 > block12; ++block12) {
            char val = charArray12[block12];
            switch (block12 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray12[block12] = val;
        }
        String decryptedString12 = new String(charArray12);
        decryptedString12 = decryptedString12.intern();
        encryptedStrings[12] = decryptedString12;
        String encryptedString13 = "";
        char[] charArray13 = encryptedString13.toCharArray();
        int length13 = charArray13.length;
        int offset13 = 0;
        for (int block13 = offset13; length13 > block13; ++block13) {
            char val = charArray13[block13];
            switch (block13 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray13[block13] = val;
        }
        String decryptedString13 = new String(charArray13);
        decryptedString13 = decryptedString13.intern();
        encryptedStrings[13] = decryptedString13;
        String encryptedString14 = "";
        char[] charArray14 = encryptedString14.toCharArray();
        int length14 = charArray14.length;
        int offset14 = 0;
        for (int block14 = offset14; length14 > block14; ++block14) {
            char val = charArray14[block14];
            switch (block14 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray14[block14] = val;
        }
        String decryptedString14 = new String(charArray14);
        decryptedString14 = decryptedString14.intern();
        encryptedStrings[14] = decryptedString14;
        String encryptedString15 = "";
        char[] charArray15 = encryptedString15.toCharArray();
        int length15 = charArray15.length;
        int offset15 = 0;
        for (int block15 = offset15; length15 > block15; ++block15) {
            char val = charArray15[block15];
            switch (block15 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray15[block15] = val;
        }
        String decryptedString15 = new String(charArray15);
        decryptedString15 = decryptedString15.intern();
        encryptedStrings[15] = decryptedString15;
        String encryptedString16 = "";
        char[] charArray16 = encryptedString16.toCharArray();
        int length16 = charArray16.length;
        int offset16 = 0;
        for (int block16 = offset16; length16 > block16; ++block16) {
            char val = charArray16[block16];
            switch (block16 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray16[block16] = val;
        }
        String decryptedString16 = new String(charArray16);
        decryptedString16 = decryptedString16.intern();
        encryptedStrings[16] = decryptedString16;
        String encryptedString17 = "";
        char[] charArray17 = encryptedString17.toCharArray();
        int length17 = charArray17.length;
        int offset17 = 0;
        for (int block17 = offset17; length17 > block17; ++block17) {
            char val = charArray17[block17];
            switch (block17 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray17[block17] = val;
        }
        String decryptedString17 = new String(charArray17);
        decryptedString17 = decryptedString17.intern();
        encryptedStrings[17] = decryptedString17;
        String encryptedString18 = "";
        char[] charArray18 = encryptedString18.toCharArray();
        int length18 = charArray18.length;
        int offset18 = 0;
        for (int block18 = offset18; length18 > block18; ++block18) {
            char val = charArray18[block18];
            switch (block18 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray18[block18] = val;
        }
        String decryptedString18 = new String(charArray18);
        decryptedString18 = decryptedString18.intern();
        encryptedStrings[18] = decryptedString18;
        // The last entry, at index 19, is the charset getBody falls back to when the content type
        // names none.
        String encryptedString19 = "";
        char[] charArray19 = encryptedString19.toCharArray();
        int length19 = charArray19.length;
        int offset19 = 0;
        for (int block19 = offset19; length19 > block19; ++block19) {
            char val = charArray19[block19];
            switch (block19 % 5) {
                case 0:
                    val = (char) (val ^ 73);
                    break;
                case 1:
                    val = (char) (val ^ 12);
                    break;
                case 2:
                    val = (char) (val ^ 25);
                    break;
                case 3:
                    val = (char) (val ^ 45);
                    break;
                default:
                    val = (char) (val ^ 70);
            }
            charArray19[block19] = val;
        }
        String decryptedString19 = new String(charArray19);
        decryptedString19 = decryptedString19.intern();
        encryptedStrings[19] = decryptedString19;
        // The array is assigned to the final field only after all twenty entries are filled.
        strings = encryptedStrings;
    }
}
