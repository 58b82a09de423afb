/*
 * Parses and formats the text of an SCP command line, made of a fixed header word, one or more
 * option tokens and one path. parse reads whitespace-separated tokens from a StringReader and
 * checks the first against the expected header. It expands each option token letter by letter into
 * CommandOption values and takes the rest of the line, starting at the first non-option token, as
 * the path, so a path may contain spaces. format goes the other way: it joins the option values,
 * handles a path containing a space, and fills both into a template.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.CommandLine;
import com.elrorio.inet.scp.protocol.messages.CommandOption;
import com.elrorio.util.Lists;
import com.elrorio.util.Strings;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

public class CommandLineFormat {

    /**
     * Used by index: 0 no options, 1 no path, 2 bad header prefix, 3 expected header word, 4
     * option separator, 5 line template with options then path, 6 second path.
     */
    private static final String[] TEXTS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    /**
     * When true, formatOptions puts TEXTS[4] between consecutive option values.
     */
    private final boolean separateOptions;

    public CommandLineFormat(boolean separateOptions) {
        this.separateOptions = separateOptions;
    }

    /**
     * The header must match ignoring case, at least one option is required and a path is required;
     * any violation throws IOException. Options may be spread over several tokens before the path,
     * and their letters are collected in order.
     */
    public CommandLine parse(String line) throws IOException {
        int flowFlag = CodecBase.flowFlag;
        StringReader reader = new StringReader(line);
        this.checkHeader(this.readToken(reader));
        List list = Lists.newList();
        String path = null;
        String token;
        // readToken returns null once only whitespace or nothing is left, which ends the loop.
        while (!this.isNullValue(token = this.readToken(reader))) {
            if (flowFlag != 0) {
                this.requirePath(token);
                return new CommandLine(path, list);
            }
            if (this.startsOption(token)) {
                this.addOptions(token, list);
                if (flowFlag == 0) continue;
                Toggles.flag = !Toggles.flag;
            }
            if (path != null) throw new IOException(TEXTS[6] + token);
            path = this.readValue(token, reader);
        }
        // Options are checked before the path, so a line holding only the header reports missing
        // options.
        this.requireOptions(list);
        this.requirePath(path);
        return new CommandLine(path, list);
    }

    public String format(CommandLine commandLine) {
        String options = this.formatOptions(commandLine.options);
        String path = this.quotePath(commandLine.path);
        return String.format(TEXTS[5], options, path);
    }

    /**
     * Returns the next whitespace-delimited token, or null if only whitespace or nothing remains.
     * The whitespace that ends a token is read from the reader and dropped.
     */
    private String readToken(StringReader reader) throws IOException {
        int flowFlag = CodecBase.flowFlag;
        StringBuilder builder = new StringBuilder();
        int ch;
        boolean end;
        // skip leading whitespace
        while (true) {
            if (!this.isEndOfInput(ch = reader.read())) {
                end = Character.isWhitespace((char) ch);
                if (flowFlag != 0) break;
                if (end) continue;
            }
            end = this.isEndOfInput(ch);
            break;
        }
        boolean check;
        if (flowFlag == 0) {
            if (end) return null;
            check = false;
        } else {
            check = true;
        }
        // collect characters up to the next whitespace or the end of input
        while (true) {
            // check means ch has just been read and must be tested: a non-space character is
            // appended, while whitespace or end of input ends the token.
            if (check) {
                if (!end && !Character.isWhitespace((char) ch)) {
                    check = false;
                    continue;
                }
                if (flowFlag == 0 && builder.length() <= 0) return null;
                return builder.toString();
            }
            builder.append((char) ch);
            ch = reader.read();
            end = this.isEndOfInput(ch);
            check = true;
        }
    }

    private boolean startsOption(String token) {
        return token.startsWith("");
    }

    /**
     * Starts at index 1, skipping the token's leading marker character, so a three-character token
     * adds at most two options, in their order of appearance.
     */
    private void addOptions(String token, List<CommandOption> list) {
        int flowFlag = CodecBase.flowFlag;
        int index = 1;
        while (index < token.length()) {
            char letter = token.charAt(index);
            try {
                list.add(CommandOption.valueOf(letter));
            }
            catch (Exception exception) {
                // unknown option letters are ignored
            }
            ++index;
            if (flowFlag != 0) break;
        }
    }

    private String readValue(String token, StringReader reader) throws IOException {
        int flowFlag = CodecBase.flowFlag;
        StringBuilder builder = new StringBuilder(token);
        // readToken already consumed the space after the first word, so for "my file" the token is
        // "my" and the reader holds "file"; putting the space back restores "my file".
        builder.append(' ');
        int ch;
        while (!this.isEndOfInput(ch = reader.read())) {
            builder.append((char) ch);
            if (flowFlag != 0) break;
        }
        // trim removes trailing spaces or a line ending before the result goes to Strings.strip.
        return Strings.strip(builder.toString().trim(), "", "");
    }

    private void checkHeader(String token) throws IOException {
        // equalsIgnoreCase is false for a null token, so an empty or blank line fails here.
        if (!TEXTS[3].equalsIgnoreCase(token)) throw new IOException(TEXTS[2] + token);
    }

    private void requireOptions(List<CommandOption> list) throws IOException {
        if (!list.isEmpty()) return;
        throw new IOException(TEXTS[0]);
    }

    private void requirePath(String path) throws IOException {
        if (path == null) {
            throw new IOException(TEXTS[1]);
        }
    }

    /**
     * Same test as CodecBase.eof: with flowFlag zero it is true only for the -1 that
     * StringReader.read returns at the end.
     */
    private boolean isEndOfInput(int ch) {
        int result = ch;
        if (CodecBase.flowFlag == 0) {
            result = result == -1 ? 1 : 0;
        }
        return (result & 1) != 0;
    }

    private boolean isNullValue(String token) {
        return token == null;
    }

    private String formatOptions(List<CommandOption> list) {
        int flowFlag = CodecBase.flowFlag;
        StringBuilder builder = new StringBuilder("");
        int count = 0;
        for (CommandOption option : list) {
            if (flowFlag == 0) {
                // count++ > 0 skips the separator before the first option, so three options
                // produce value, separator, value, separator, value; an empty list gives an empty
                // string.
                if (count++ > 0 && this.separateOptions) {
                    builder.append(TEXTS[4]);
                }
                builder.append(option.value);
            }
            if (flowFlag != 0) break;
        }
        return builder.toString();
    }

    // paths containing a space get wrapped
    private String quotePath(String path) {
        String result = path;
        if (CodecBase.flowFlag == 0) {
            result = result.contains(" ") ? "" + path + "" : path;
        }
        return result;
    }

    // XOR-decodes a masked string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key = index % 5;
            chars[index] = (char) (chars[index] ^ (key != 0 ? (key != 1 ? (key != 2 ? (key != 3 ? 11 : 95) : 8) : 112) : 54));
        }
        return new String(chars).intern();
    }
}
