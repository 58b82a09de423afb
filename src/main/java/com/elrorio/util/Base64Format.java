package com.elrorio.util;

import java.util.Arrays;

/**
 * This class provides a ByteArrayFormat for Base 64 encoding.
 * 
 */

@PublicApi
public class Base64Format implements ByteArrayFormat {

    private static char[] alphabet;    
    private static byte[] codes;
    private static final String[] messages = {decrypt(toChars("")),
            decrypt(toChars("")), decrypt(toChars(""))};
    static {
        alphabet = decrypt(toChars("")).toCharArray();
        codes = new byte[256];
        Arrays.fill(codes, (byte) -1);
        for (int i = 65; i <= 90; i++) {
            codes[i] = (byte) (i - 65);
        }
        for (int i = 97; i <= 122; i++) {
            codes[i] = (byte) (26 + i - 97);
        }
        for (int i = 48; i <= 57; i++) {
            codes[i] = (byte) (52 + i - 48);
        }
        codes[43] = 62;
        codes[47] = 63;
    }
  
    /**
      * Encodes binary data into Base64 encoding
      * Certain number of characters per line can be specified
      *
      * @param input the data to encode
      *
      * @return the textual encoded data
      */
    private static char[] encode(byte[] input, int linelen) {
        Toggles.checkMinimum(linelen, 0L, messages[0]);

        char[] buffer = new char[((input.length + 2) / 3) * 6];

        int line = 0;
        int out = 0;

        for (int i = 0; i < input.length; i += 3) {
            int val = (0xff & input[i]) << 8;
            int size = 1;

            if (i + 1 < input.length) {
                val |= 0xff & input[i + 1];
                size++;
            }
            val <<= 8;

            if (i + 2 < input.length) {
                val |= 0xff & input[i + 2];
                size++;
            }

            buffer[out + 3] = alphabet[(size > 2) ? val & 0x3f : 64];
            val >>= 6;

            buffer[out + 2] = alphabet[(size > 1) ? val & 0x3f : 64];
            val >>= 6;

            buffer[out + 1] = alphabet[val & 0x3f];
            val >>= 6;

            buffer[out] = alphabet[val & 0x3f];
            line += 4;

            if (line == linelen) {
                buffer[out + 4] = 13;
                buffer[out + 5] = 10;
                out += 2;
                line = 0;
            }

            out += 4;
        }

        char[] trim = new char[out];
        System.arraycopy(buffer, 0, trim, 0, out);

        return trim;
    }

    /**
     * Decodes the input into a byte array
     *
     * @param input the input to decode
     *
     * @return the decoded byte array
     *
     * @exception RuntimeException if unable to decode properly
     */
    private static byte[] decode(char[] input) {
        int loose = input.length;

        for (int i=0; i<input.length; i++) {
            if ((input[i] > 255) || ((codes[input[i]] < 0))) {
                loose--;
            }
        }

        int len = (loose / 4) * 3;

        if ((loose % 4) == 3) {
            len += 2;
        }

        if ((loose % 4) == 2) {
            len++;
        }

        byte[] output = new byte[len];

        int val = 0;
        int size = 0;
        int out = 0;

        for (int i = 0; i < input.length; i++) {
            int code = (input[i] > 255) ? -1 : codes[input[i]];

            if (code >= 0) {
                val <<= 6;
                size += 6;
                val |= code;

                if (size >= 8) {
                    size -= 8;
                    output[out++] = (byte) ((val >> size) & 255);
                }
            }
        }

        if (out != output.length) {
            throw new RuntimeException(messages[1] + out + messages[2] + output.length + "");
        }

        return output;
    }

    /**
     * Formats a byte array and returns the corresponding formatted 
     * representation String based on the indicated line length.
     *
     * @param input the byte array data to be formatted
     * @param lineLength the maximum number of characters
     * desired for each line
     *
     * @return the formatted string representation
     */
    public static String formatData(byte[] input, int lineLength) {
        char encodedData[] = encode(input, lineLength);
        return new String(encodedData);
    }

    /**
     * Formats a byte array and returns the corresponding formatted
     * representation String ( with 72 characters per line )
     *
     * @param input the byte array data to be formatted
     *
     * @return the formatted string representation
     */
    public static String formatData(byte[] input) {
        return formatData(input, 72);
    }

    /**
     * Formats a byte array and returns the corresponding formatted
     * representation String
     *
     * @param source the source byte array
     * @param offset offset in the array
     * @param length length of data to be formatted
     *
     * @return the formatted string representation
     */
    public static String formatData(byte[] source, int offset, int length) {
        Toggles.checkRange(source, offset, length);
        byte[] data = new byte[length];
        System.arraycopy(source, offset, data, 0, data.length);
        char encodedData[] = encode(data, 72);
        return new String(encodedData);
    }

    /**
     * Returns the byte array corresponding to the given string
     * representation
     *
     * @param representation ( text string )
     *
     * @return the byte array
     */
    public static byte[] parseData(String representation) {
        Toggles.checkNotNull((Object) representation);

        char[] chars = representation.toCharArray();
        return decode(chars);
    }

    /**
     * Formats a byte array and returns the corresponding formatted
     * representation String
     *
     * @param input the byte array data to be formatted
     *
     * @return the formatted string representation
     *
     * @see ByteArrayFormat#format(byte[])
     */
    public String format(byte[] input) {
        return formatData(input);
    }

    /**
     * Formats a byte array and returns the corresponding
     * formatted representation String.
     *
     * @param data the byte array containing the data to be formatted
     * @param offset the start position in the byte array
     * @param length the number of bytes to be formatted
     *
     * @return the formatted string representation
     *
     * @see ByteArrayFormat#format(byte[], int, int)
     */
    public String format(byte[] data, int offset, int length) {
        return formatData(data, offset, length);
    }

    /**
     * Returns the byte array corresponding to the given string
     * representation
     *
     * @param input ( text string )
     *
     * @return the byte array
     *
     * @see ByteArrayFormat#parse(String)
     */
    public byte[] parse(String input) {
        return parseData(input);
    }

    private static char[] toChars(String value) {
        char[] buf = value.toCharArray();
        if (buf.length < 2) {
            buf[0] ^= 1;
        }
        return buf;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decrypt(char[] data) {
        for (int i = 0; i < data.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 82;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 1;
                    break;
            }
            data[i] = (char) (data[i] ^ key);
        }
        return new String(data).intern();
    }   
}
