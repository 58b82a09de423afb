package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.SpecialGraphic;
import com.elrorio.inet.terminal.Terminal;

public class SCSG10Command implements ControlCommand {

    public static final String CANONICAL_FORM;

    // Decodes the stored escape sequence.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        CANONICAL_FORM = new String(chars).intern();
    }

    private static final SCSG10Command INSTANCE = new SCSG10Command();

    public static SCSG10Command getInstance() {
        return INSTANCE;
    }

    private SCSG10Command() {}

    /**
     * Executes this command on the specified terminal, setting G1 to the special graphics character set.
     *
     * @param codes ignored
     * @param terminal terminal to execute this command on.
     */
    public void execute(int[] codes, Terminal terminal) {
        terminal.setG1(SpecialGraphic.getInstance());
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
