/*
 * Turns an SCP command line into a typed Command. CommandLineFormat first splits the text into
 * options and a path, then parse picks the command class from which options are present. Read is
 * tested before write, and the preserve-attributes option is read separately and passed to
 * whichever command is built. format is not supported and always throws.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.Command;
import com.elrorio.inet.scp.protocol.messages.CommandLine;
import com.elrorio.inet.scp.protocol.messages.CommandOption;
import com.elrorio.inet.scp.protocol.messages.ReadDirectoryCommand;
import com.elrorio.inet.scp.protocol.messages.ReadFileCommand;
import com.elrorio.inet.scp.protocol.messages.ReadFilesCommand;
import com.elrorio.inet.scp.protocol.messages.WriteDirectoryCommand;
import com.elrorio.inet.scp.protocol.messages.WriteFileCommand;
import com.elrorio.util.PathPatterns;

import java.io.IOException;

public class CommandFormat {

    /**
     * Index 1 prefixes the rejected command line when neither read nor write is set, and index 0
     * is the error that format throws.
     */
    private static final String[] MESSAGES = {decode(""), decode("")};
    private final CommandLineFormat lineFormat;

    /**
     * separateOptions goes to CommandLineFormat, which uses it only when it formats option lists.
     */
    public CommandFormat(boolean separateOptions) {
        this.lineFormat = new CommandLineFormat(separateOptions);
    }

    /**
     * With flowFlag zero the outcomes are: READ without RECURSIVE gives ReadFileCommand; READ with
     * RECURSIVE gives ReadFilesCommand if PathPatterns reports the path as a pattern, else
     * ReadDirectoryCommand; WRITE with RECURSIVE or TARGET_DIRECTORY gives WriteDirectoryCommand;
     * WRITE alone gives WriteFileCommand. For example, READ plus RECURSIVE on a plain directory
     * path yields ReadDirectoryCommand.
     */
    public Command parse(String text) throws IOException {
        int flowFlag = CodecBase.flowFlag;
        CommandLine commandLine = this.lineFormat.parse(text);
        boolean preserve = CommandOption.PRESERVE_FILE_ATTRIBUTES.in(commandLine);
        boolean option = CommandOption.READ.in(commandLine);
        if (flowFlag == 0) {
            if (option) {
                option = CommandOption.RECURSIVE.in(commandLine);
                if (flowFlag == 0) {
                    if (!option) {
                        return new ReadFileCommand(commandLine.path, preserve);
                    }
                    option = PathPatterns.isPattern(commandLine.path);
                }
                return option ? new ReadFilesCommand(commandLine.path, preserve) : new ReadDirectoryCommand(commandLine.path, preserve);
            }
            option = CommandOption.WRITE.in(commandLine);
        }
        if (flowFlag == 0) {
            if (!option) {
                // The parsed CommandLine is appended so the error shows which line was rejected.
                throw new IOException(MESSAGES[1] + commandLine);
            }
            option = CommandOption.RECURSIVE.in(commandLine);
        }
        if (flowFlag == 0) {
            if (option) return new WriteDirectoryCommand(commandLine.path, preserve);
            option = CommandOption.TARGET_DIRECTORY.in(commandLine);
        }
        if (!option) return new WriteFileCommand(commandLine.path, preserve);
        return new WriteDirectoryCommand(commandLine.path, preserve);
    }

    public String format(Command command) throws IOException {
        throw new IOException(MESSAGES[0]);
    }

    // XOR-decodes a masked string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key = index % 5;
            chars[index] = (char) (chars[index] ^ (key != 0 ? (key != 1 ? (key != 2 ? (key != 3 ? 87 : 59) : 50) : 115) : 52));
        }
        return new String(chars).intern();
    }
}
