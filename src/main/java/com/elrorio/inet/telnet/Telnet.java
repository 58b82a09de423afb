/*
 * Keeps the state of a Telnet session: its character set, a disconnected flag and data listeners.
 * A TelnetReader thread reads the input one byte at a time. It chooses a ByteDecoder once, when it
 * is built, by matching the character set name against a static table. For each byte the decoder
 * returns a string, reading any further bytes of a multibyte sequence from the same stream, and
 * the string goes to every listener. When the stream ends or fails, the reader marks the session
 * disconnected.
 */
package com.elrorio.inet.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Telnet {

    private boolean disconnected;
    private String characterSet;
    /**
     * Copy-on-write, so listeners can be added or removed while fireDataReceived is looping; a
     * running loop sees the list as it was when it began.
     */
    private final List<TelnetListener> telnetListeners = new CopyOnWriteArrayList<>();

    /** The character set the received bytes are decoded with; null decodes with the platform's default. */
    public String getCharacterSet() {
        return characterSet;
    }

    public void setCharacterSet(String characterSet) {
        this.characterSet = characterSet;
    }

    public void addTelnetListener(TelnetListener listener) {
        telnetListeners.add(listener);
    }

    public void removeTelnetListener(TelnetListener listener) {
        telnetListeners.remove(listener);
    }

    /** Delivers decoded data to the listeners. */
    protected void fireDataReceived(String data) {
        // Listeners run on the calling thread, which is the reader thread when called from
        // TelnetReader.run; an unchecked exception from one listener stops delivery to the rest.
        for (TelnetListener listener : telnetListeners) {
            listener.dataReceived(data);
        }
    }

    /** Marks this session disconnected; called again it does nothing more. */
    public void disconnect() {
        disconnected = true;
    }

    /**
     * Base of the decoders: each turns one lead byte into a string, reading from the stream any
     * continuation bytes it needs. The shared getBytes helper leaves index 0 free for that lead
     * byte.
     */
    public abstract static class ByteDecoder {
        final Telnet telnet;

        public ByteDecoder(Telnet telnet) {
            this.telnet = telnet;
        }

        public abstract String getDecodedString(byte[] bytes, InputStream stream);

        // Reads count bytes into indexes 1..count (index 0 is left for the lead byte); null at end of stream.
        byte[] getBytes(int count, InputStream stream) throws IOException {
            // For count 2 the array has length 3 and reads fill bytes[1] and bytes[2]; the loop
            // repeats short reads, and bytes already read are discarded when null is returned.
            byte[] bytes = new byte[count + 1];
            for (int off = 1; off <= count; ) {
                int n = stream.read(bytes, off, count + 1 - off);
                if (n < 0) {
                    return null;
                }
                off += n;
            }
            return bytes;
        }
    }

    public static class DefaultDecoder extends ByteDecoder {

        public DefaultDecoder(Telnet telnet) {
            super(telnet);
        }

        @Override
        public String getDecodedString(byte[] bytes, InputStream stream) {
            // The name is looked up on every call, so a later setCharacterSet changes how the
            // following bytes are decoded.
            String name = telnet.getCharacterSet();
            try {
                // isSupported throws IllegalCharsetNameException, a subclass of
                // IllegalArgumentException, for malformed names; that is what the catch handles.
                if (name != null && Charset.isSupported(name)) {
                    return new String(bytes, Charset.forName(name));
                }
            } catch (IllegalArgumentException e) {
                // an illegal charset name: decode as below
            }
            // Nothing more is read from the stream here, so each call decodes exactly the bytes
            // passed in, using the platform default.
            return new String(bytes);
        }
    }

    /**
     * Runs the read loop; the decoder chosen in the constructor stays fixed for the reader's
     * lifetime.
     */
    public static class TelnetReader implements Runnable {

        InputStream input = null;
        private ByteDecoder decoder = null;
        final Telnet telnet;

        /**
         * Names that the constructor compares a trimmed, lower-cased character set against:
         * entries 0 and 1 select UTF8Decoder and entry 2 selects EUCKoreanDecoder. The static
         * block below fills them once.
         */
        private static final String[] messages = new String[3];
    
        // XOR-decode the character set names
        static {
            // The same loop runs three times, once per entry; each char is XORed with a key chosen
            // by its position modulo 5, so the keys repeat every five chars.
            String input = "".intern();
            char[] chars = input.toCharArray();
            char buffer[];
            int length = (buffer = chars).length;
            for(int i = 0; length > i; i++)
            {
                char c = buffer[i];
                char key;
                switch(i % 5)
                {
                case 0: // '\0'
                    key = '&';
                    break;

                case 1: // '\001'
                    key = '\f';
                    break;

                case 2: // '\002'
                    key = 'Z';
                    break;

                case 3: // '\003'
                    key = '\013';
                    break;

                default:
                    key = '\024';
                    break;
                }
                buffer[i] = (char)(c ^ key);
            }

            // The result is interned, but the constructor still compares with equals, so interning
            // does not affect matching.
            input = (new String(chars)).intern();
            messages[0] = input;
            input = "".intern();
            chars = input.toCharArray();
            length = (buffer = chars).length;
            for(int k = 0; length > k; k++)
            {
                char c = buffer[k];
                char key;
                switch(k % 5)
                {
                case 0: // '\0'
                    key = '&';
                    break;

                case 1: // '\001'
                    key = '\f';
                    break;

                case 2: // '\002'
                    key = 'Z';
                    break;

                case 3: // '\003'
                    key = '\013';
                    break;

                default:
                    key = '\024';
                    break;
                }
                buffer[k] = (char)(c ^ key);
            }

            input = (new String(chars)).intern();
            messages[1] = input;
            input = "".intern();
            chars = input.toCharArray();
            length = (buffer = chars).length;
            for(int l = 0; length > l; l++)
            {
                char c = buffer[l];
                char key;
                switch(l % 5)
                {
                case 0: // '\0'
                    key = '&';
                    break;

                case 1: // '\001'
                    key = '\f';
                    break;

                case 2: // '\002'
                    key = 'Z';
                    break;

                case 3: // '\003'
                    key = '\013';
                    break;

                default:
                    key = '\024';
                    break;
                }
                buffer[l] = (char)(c ^ key);
            }

            input = (new String(chars)).intern();
            messages[2] = input;
        }

        public TelnetReader(Telnet telnet, InputStream stream) {
            this.telnet = telnet;
            input = stream;
            decoder = null;
            // The name is read once here, so changing the character set later does not change
            // which decoder this reader uses.
            String name = telnet.getCharacterSet();

            if (name != null) {
                // Trimming and lower-casing make the match ignore case and surrounding spaces: " X
                // " is compared as "x".
                name = name.trim().toLowerCase();
            }
            else {
                // A null name skips the table and selects DefaultDecoder, which then decodes with
                // the platform default.
                decoder = new DefaultDecoder(telnet);
                return;
            }

            if (name.equals(messages[0]) || name.equals(messages[1])) {
                decoder = new UTF8Decoder(telnet);
            }
            else if (name.equals(messages[2])) {
                decoder = new EUCKoreanDecoder(telnet);
            }
            else {
                // Any other name selects DefaultDecoder, which looks up the untrimmed character
                // set itself on every byte.
                decoder = new DefaultDecoder(telnet);
            }
        }

        @Override
    	public void run() {
            int count = 0;
            // A one-byte buffer hands each decoder a single lead byte and leaves the rest of any
            // multibyte sequence in the stream for the decoder to read.
            byte[] bytes = new byte[1];

            try {

                // A count of 0 also ends the loop; with a one-byte buffer, InputStream.read blocks
                // until it has at least one byte or reaches end of stream.
                while ((count = input.read(bytes)) != -1 && count != 0) {
                    // Decoding and listener calls run on this reader thread; the decoders only
                    // read the reused one-byte array and never write to it.
                    telnet.fireDataReceived(decoder.getDecodedString(bytes, input));
                }
            } catch (IOException ignored) {
            } finally {
                // Runs after end of stream, after an IOException, and also when an unchecked
                // exception from a decoder or listener leaves run.
                telnet.disconnect();
            }

        }
    }

    /**
     * Reads the continuation bytes that a UTF-8 style lead byte announces and decodes the whole
     * sequence with the charset named in charsetName.
     */
    public static class UTF8Decoder extends ByteDecoder {
        final Telnet telnet;

        private static final String charsetName;

        // XOR-decode the charset name
        static {
            // Uses the same position-modulo-5 XOR loop as TelnetReader, with its own five keys; it
            // runs once, when the class is initialized.
            String input = "".intern();
            char[] chars = input.toCharArray();
            char buffer[];
            int length = (buffer = chars).length;
            for(int i = 0; length > i; i++)
            {
                char c = buffer[i];
                char key;
                switch(i % 5)
                {
                case 0: // '\0'
                    key = '_';
                    break;

                case 1: // '\001'
                    key = '\023';
                    break;

                case 2: // '\002'
                    key = 'U';
                    break;

                case 3: // '\003'
                    key = 'v';
                    break;

                default:
                    key = '0';
                    break;
                }
                buffer[i] = (char)(c ^ key);
            }

            charsetName = (new String(chars)).intern();
        }

        public UTF8Decoder(Telnet telnet) {
            super(telnet);
            this.telnet = telnet;
        }

        @Override
    	public String getDecodedString(byte[] bytes, InputStream stream) {
            String s;

            try {
                byte[] fullBytes = null;

                // The masks are tested from longest sequence to shortest because a 1111xxxx byte
                // also passes the later tests. For example, 0xE2 & 0xF0 is 0xE0, not 0xF0, but
                // 0xE2 & 0xE0 is 0xE0, so two more bytes are read.
                if ((bytes[0] & 0xf0) == 240) {
                    fullBytes = getBytes(3, stream);

                }
                else if ((bytes[0] & 0xe0) == 224) {
                    fullBytes = getBytes(2, stream);

                }
                else if ((bytes[0] & 0xc0) == 192) {
                    fullBytes = getBytes(1, stream);
                }

                // Null covers both a lead byte that matches no mask, such as ASCII or a stray
                // continuation byte, and the stream ending in the middle of a sequence; either way
                // only the lead byte is decoded.
                if (fullBytes == null) {
                    return new String(bytes, charsetName);
                }

                // The lead byte goes into the slot at index 0 that getBytes left free.
                fullBytes[0] = bytes[0];
                s = new String(fullBytes, charsetName);

            } catch (Exception e) {
                // Reached when the charset name is not supported or a read fails. The lead byte
                // alone is decoded with the platform default, and any continuation bytes already
                // taken from the stream are left out.
                s = new String(bytes);
            }

            return s;
        }
    }

    /**
     * Treats lead bytes from 0xA1 to 0xFE as the first byte of a two-byte pair, reads one more
     * byte and decodes the pair with the charset named in charsetName. Any other byte is decoded
     * on its own.
     */
    public static class EUCKoreanDecoder extends ByteDecoder {
        final Telnet telnet;

        private static final String charsetName;

        // XOR-decode the charset name
        static {
            // Uses the same position-modulo-5 XOR loop as the other decoders, with its own keys,
            // and runs once when the class is initialized.
            String input = "".intern();
            char[] chars = input.toCharArray();
            char buffer[];
            int length = (buffer = chars).length;
            for(int i = 0; length > i; i++)
            {
                char c = buffer[i];
                char key;
                switch(i % 5)
                {
                case 0: // '\0'
                    key = 'N';
                    break;

                case 1: // '\001'
                    key = 'd';
                    break;

                case 2: // '\002'
                    key = '\021';
                    break;

                case 3: // '\003'
                    key = 'I';
                    break;

                default:
                    key = '5';
                    break;
                }
                buffer[i] = (char)(c ^ key);
            }

            charsetName = (new String(chars)).intern();
        }

        public EUCKoreanDecoder(Telnet telnet) {
            super(telnet);
            this.telnet = telnet;
        }

        @Override
        public String getDecodedString(byte[] bytes, InputStream stream) {
            String s;

            try {
                // The mask turns the signed byte into 0 to 255, so 0xB0 compares as 176 and not
                // -80.
                int lead = bytes[0] & 0xff;

                byte[] fullBytes = null;
                // For example, 0xB0 (176) is in range, so one trailing byte is read, while 0x41
                // (65) is decoded alone.
                if (lead >= 161 && lead <= 254) {
                    fullBytes = getBytes(1, stream);
                }

                if (fullBytes == null) {
                    // Reached for a lead byte outside the range, or when the stream ended before
                    // the second byte.
                    return new String(bytes, charsetName);
                }

                fullBytes[0] = bytes[0];
                s = new String(fullBytes, charsetName);

            } catch (Exception e) {
                // An unsupported charset name or a failed read falls back to decoding the lead
                // byte alone with the platform default.
                s = new String(bytes);
            }

            return s;
        }
    }
}
