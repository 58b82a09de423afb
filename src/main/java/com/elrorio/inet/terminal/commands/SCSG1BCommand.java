package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.USAscii;

public class SCSG1BCommand implements ControlCommand {

    public static final String CANONICAL_FORM;

    // Decodes the stored escape sequence.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        CANONICAL_FORM = new String(chars).intern();
    }

    private static final SCSG1BCommand INSTANCE = new SCSG1BCommand();

    public static SCSG1BCommand getInstance() {
        return INSTANCE;
    }

    private SCSG1BCommand() {}

    /**
     * Executes this command on the specified terminal, setting G1 to USASCII.
     *
     * @param codes ignored
     * @param terminal terminal to execute this command on.
     */
    public void execute(int[] codes, Terminal terminal) {
        terminal.setG1(USAscii.getInstance());
    }

    /**
     * Sends ASCII escape sequence to the specified <code>Terminal</code>.
     *
     * @param codes ignored
     * @param terminal terminal to send escape sequence to.
     */
    public void send(int[] codes, Terminal terminal) {
        terminal.send(CANONICAL_FORM);
    }
}
