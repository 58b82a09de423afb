/*
 * A ProcessException for a message whose text form puts a fixed prefix before the inherited one;
 * the prefix is computed once, when the class loads.
 */
package com.elrorio.util.dispatch;

public class DetailedProcessException extends ProcessException {
    private static final String LABEL;

    static {
        // The prefix is built by XOR-ing each character with a key that repeats every five
        // positions (72, 120, 28, 82, 16).
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        LABEL = new String(chars).intern();
    }

    public DetailedProcessException(Message input) {
        super(input);
    }

    @Override
    public String toString() {
        return LABEL + super.toString();
    }
}
