/*
 * Converts header text to and from encoded words. The encode method wraps the text's bytes as
 * Base64 through encodeWord and splits results that are too long into chunks; a null charset, or
 * either of two charset entries, passes the text through unchanged. The getDecodedValue method
 * finds prefix and suffix positions, keeps candidate spans that match one of two case-insensitive
 * patterns and replaces them with the output of getDecodedWord. The decode method joins adjacent
 * encoded words and decodes them one by one through recursion. Every method reads the shared
 * STRINGS table, which is built once at class load.
 */
package com.elrorio.inet.mime;

import com.elrorio.inet.util.Base64;
import com.elrorio.inet.util.Codec;
import com.elrorio.inet.util.CodecFactory;
import com.elrorio.inet.util.QuotedPrintable;

import java.io.UnsupportedEncodingException;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Has no instance state; its methods are static and share only the STRINGS table.
 */
public class RFC2047Encoder {

    /**
     * Entries are used by index: 1 and 2 are the suffix and prefix of an encoded word, 4 and 5 are
     * charsets left unencoded, 6 follows the charset, 7 and 8 are the decode patterns, 10 and 9
     * are a replaceAll pair, 0 replaces underscores and 3 is an error message.
     */
    private static final String[] STRINGS = {
            unscramble(""),
            unscramble(""),
            unscramble(""),
            unscramble(""),
            unscramble(""),
            unscramble(""),
            unscramble(""),
            unscramble(""),
            unscramble(""),
            unscramble(""),
            unscramble("")
    };

    // Reverses the XOR scrambling of the string table entries.
    private static String unscramble(String scrambled) {
        // The key cycles through five values by index modulo 5, so characters 0, 5 and 10 share a
        // key; because XOR undoes itself, the same routine both scrambles and restores.
        char[] chars = scrambled.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 63;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal table entries share one String instance.
        return new String(chars).intern();
    }

    public static String encode(String pStr, String pCharset, int pOffset) throws UnsupportedEncodingException {
        // The offset is the number of columns already used on the line; at 75 or more no room is
        // left for even one chunk.
        if (pOffset >= 75) {
            throw new UnsupportedEncodingException(STRINGS[3]);
        }

        String result = encodeWord(pStr, pCharset);
        boolean lIgnoreLeadWhitespace = false;
        // For example, an offset of 20 gives a limit of 55, and each chunk's encoded form must
        // stay below 55.
        int lMaxLineLength = 75 - pOffset;
        boolean lIsEncoded = pCharset != null && pCharset.equalsIgnoreCase(STRINGS[5]);
        // This holds exactly when encodeWord returns the text unchanged, so plain text is split
        // without inserted spaces and stays intact when the chunks are joined.
        if (pCharset == null || lIsEncoded || pCharset.equalsIgnoreCase(STRINGS[4])) {
            lIgnoreLeadWhitespace = true;
        }
        if (result.length() >= lMaxLineLength) {
            // we'll need to split this sucker up
            StringBuffer resultBuf = new StringBuffer();
            char[] tempBuf = pStr.toCharArray();
            // The label lets the inner loop end both loops once the remaining text fits.
            chunks:
            for (int cChunk,
                 i = 0;
                 i < tempBuf.length;
                 i += cChunk) {
                // Grows the chunk one character at a time from i and re-encodes it at each length,
                // stopping at the first length whose encoding reaches the limit.
                for (cChunk = 1;
                     cChunk <= tempBuf.length - i;
                     cChunk++) {
                    String lChunk = encodeWord(new String(tempBuf,
                            i,
                            cChunk),
                            pCharset);
                    // For example, with a limit of 55, if 10 characters encode to 56 the chunk
                    // backs up to 9 characters, those are appended, and the outer loop advances i
                    // by 9.
                    if (lChunk.length() >= lMaxLineLength && cChunk > 1) {
                        // back up a character and use that; a single character is always taken
                        cChunk--;
                        lChunk = encodeWord(new String(tempBuf, i, cChunk),
                                pCharset);
                        resultBuf.append(lChunk);
                        // Encoded chunks are separated by one space, which is added only after
                        // chunks that are not the last.
                        if (!lIgnoreLeadWhitespace) {
                            resultBuf.append(" ");
                        }
                        break;
                    }
                    if (i + cChunk == tempBuf.length) {
                        // this chunk holds the rest: append it and stop
                        resultBuf.append(lChunk);
                        break chunks;
                    }
                }
            }
            result = resultBuf.toString();
        }
        return result;
    }


    /**
     * Builds prefix, charset, entry 6, the Base64 text of the bytes in that charset, and then the
     * suffix; getBytes throws UnsupportedEncodingException for an unknown charset, and encode
     * passes it on.
     */
    private static String encodeWord(String pWord, String pCharset) throws UnsupportedEncodingException {
        StringBuffer result = new StringBuffer();
        if (pCharset != null) {
            if (!pCharset.equalsIgnoreCase(STRINGS[4])) {
                if (!pCharset.equalsIgnoreCase(STRINGS[5])) {
                    Base64 codec = new Base64();
                    result.append(STRINGS[2]);
                    result.append(pCharset);
                    result.append(STRINGS[6]);
                    char[] encodedChars = codec.encode(pWord.getBytes(pCharset));
                    result.append(new String(encodedChars));
                    result.append(STRINGS[1]);
                } else {
                    result.append(pWord);
                }
            } else {
                result.append(pWord);
            }
        } else {
            result.append(pWord);
        }

        return result.toString();
    }


    public static String getDecodedValue(String pValue) {
        // Starts from a copy with regex entry 10 replaced by entry 9, but candidate words are cut
        // from the unmodified pValue, so each one is substituted only where it still appears in
        // result.
        String result = new String(pValue.replaceAll(STRINGS[10],
                STRINGS[9]));
        Vector startPositions = findStartPositions(pValue),
                endPositions = findEndPositions(pValue);
        // end of the last decoded word; later words must not start before it
        int lLastEnd = 0;

        Pattern lPattern = Pattern.compile(STRINGS[7], Pattern.CASE_INSENSITIVE);
        Pattern lPattern1 = Pattern.compile(STRINGS[8], Pattern.CASE_INSENSITIVE);
        // Pairs every start with every suffix position, so the work grows with the product of both
        // counts.
        for (int i = 0; i < startPositions.size(); i++) {
            int lStart = (Integer) startPositions.get(i);
            for (int j = 0; j < endPositions.size(); j++) {
                int lEnd = (Integer) endPositions.get(j);
                if (lEnd < lStart) {
                    continue;
                }

                if ((lEnd - lStart) < 7) {
                    continue;
                }
                // The suffix is taken as two characters, so the word runs through its end.
                String lWord = pValue.substring(lStart,
                        lEnd + 2);
                // Once a word is decoded, starts that lie before its suffix are skipped so
                // overlapping spans are not decoded again.
                if (lStart < lLastEnd) {
                    continue;
                }
                boolean isQPValue = lPattern.matcher(lWord).matches(),
                        isBase64Value = lPattern1.matcher(lWord).matches();
                if (isQPValue || isBase64Value) {
                    String decodedField = getDecodedWord(lWord);
                    // String.replace substitutes every occurrence, so repeated identical words are
                    // decoded in one step.
                    result = result.replace(lWord, decodedField);
                    lLastEnd = lEnd;
                }
            }
        }
        return result;
    }


    /**
     * Collects each index of the suffix, resuming after the end of each match so overlapping
     * occurrences are not counted; the loop ends when indexOf returns -1.
     */
    private static Vector findEndPositions(String pString) {
        String suffix = STRINGS[1];
        Vector result = new Vector();
        int pos = pString.indexOf(suffix);
        for (;
             pos < pString.length();
             pos = pString.indexOf(suffix, pos + suffix.length())) {
            if (pos == -1) {
                return result;
            }
            result.add(new Integer(pos));
        }
        return result;
    }


    /**
     * Works the same way as findEndPositions, but for the prefix.
     */
    private static Vector findStartPositions(String pString) {
        String prefix = STRINGS[2];
        Vector result = new Vector();
        int pos = pString.indexOf(prefix);
        for (;
             pos < pString.length();
             pos = pString.indexOf(prefix, pos + prefix.length())) {
            if (pos == -1) {
                return result;
            }
            result.add(new Integer(pos));
        }
        return result;
    }


    /**
     * Takes the charset between the first two delimiter indices, the codec letter just after it,
     * and the text from two characters later up to the suffix; the substrings come before the try
     * block, so a malformed word throws out of this method.
     */
    public static String getDecodedWord(String pString) {
        Codec codec;
        int charsetFrom = pString.indexOf("") + 1;
        int charsetEnd = pString.indexOf("", charsetFrom);
        int codecFrom = charsetEnd + 1;
        int encContentFrom = codecFrom + 2;
        int encContentEnd = pString.indexOf(STRINGS[1], encContentFrom);
        String charset = pString.substring(charsetFrom, charsetEnd);
        String codecChar = pString.substring(codecFrom, codecFrom + 1);
        String encContent = pString.substring(encContentFrom,
                encContentEnd);
        codec = CodecFactory.getCodec(codecChar);
        // Only quoted-printable text has its underscores replaced; Base64 text is decoded as it
        // is.
        if (codec instanceof QuotedPrintable) {
            if (encContent.indexOf("") != -1) {
                // underscores in the encoded text are replaced before decoding
                char[] chars = encContent.toCharArray();
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < chars.length; i++) {
                    char lChar = chars[i];
                    if (lChar == '_') {
                        buf.append(STRINGS[0]);
                    } else {
                        buf.append(lChar);
                    }
                }
                encContent = buf.toString();
            }
        }

        // An unknown codec letter leaves decodedBytes null; that failure, a bad charset and codec
        // errors are all caught here.
        try {
            byte[] decodedBytes = null;
            if (codec != null) {
                decodedBytes = codec.decode(encContent.toCharArray());
            }
            return new String(decodedBytes, charset);
        } catch (Exception e) {
            // the word cannot be decoded; return it unchanged
            return pString;
        }
    }


    /**
     * Decodes from the first prefix, so text before it is not part of the result.
     */
    public static String decode(String pStr) throws UnsupportedEncodingException {
        int beginPos = pStr.indexOf(STRINGS[2]);
        int lSuffixPos = pStr.indexOf(STRINGS[1], beginPos);
        int lEndPos = lSuffixPos + 2;
        // extend over adjacent encoded words until whitespace or the end of the text
        while (true) {
            char ch;

            try {
                int prevEndPos = lEndPos;
                // Reading past the end throws, and the catch below then ends the run at the end of
                // the text.
                ch = pStr.charAt(lEndPos);
                if (Character.isWhitespace(ch)) {
                    break;
                }
                lSuffixPos = pStr.indexOf(STRINGS[1], lEndPos);
                // With no further suffix, the run ends after the last suffix already found.
                if (lSuffixPos == -1) {
                    lEndPos = prevEndPos;
                    break;
                }
                lEndPos = lSuffixPos + 2;
            } catch (IndexOutOfBoundsException ex) {
                break;
            }
        }

        pStr = pStr.substring(beginPos, lEndPos);

        int charsetFrom = pStr.indexOf("") + 1;
        int charsetEnd = pStr.indexOf("", charsetFrom);
        int codecFrom = charsetEnd + 1;
        int encContentFrom = codecFrom + 2;
        int encContentEnd = pStr.indexOf(STRINGS[1], encContentFrom);
        String charset = pStr.substring(charsetFrom, charsetEnd);
        String codecChar = pStr.substring(codecFrom, codecFrom + 1);
        String encContent = pStr.substring(encContentFrom,
                encContentEnd);
        // adjacent encoded words after this one are decoded in turn
        String lRest = pStr.substring(encContentEnd + 2);
        Codec codec = CodecFactory.getCodec(codecChar);
        if (codec instanceof QuotedPrintable) {
            if (encContent.indexOf("") != -1) {
                // underscores in the encoded text are replaced before decoding
                char[] chars = encContent.toCharArray();
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < chars.length; i++) {
                    char lChar = chars[i];
                    if (lChar == '_') {
                        buf.append(STRINGS[0]);
                    } else {
                        buf.append(lChar);
                    }
                }
                encContent = buf.toString();
            }
        }
        byte[] decodedBytes = null;
        if (codec != null) {
            try {
                decodedBytes = codec.decode(encContent.toCharArray());
            } catch (Exception ex1) {
                // Any codec failure is reported as one checked type, without a message.
                throw new UnsupportedEncodingException();
            }
        }

        // Each call decodes one word and recurses on the rest, so adjacent words A and B yield
        // decoded A followed by decoded B; recursion stops when the rest holds no prefix.
        return new String(decodedBytes, charset) + (lRest.indexOf(STRINGS[2]) != -1 ? decode(lRest) : "");
    }



    /**
     * The private constructor prevents instances, since every method is static.
     */
    private RFC2047Encoder() {
    }

}
