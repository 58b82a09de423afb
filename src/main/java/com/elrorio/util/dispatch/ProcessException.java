package com.elrorio.util.dispatch;

/**
 * Signals an error in processing a {@link Message}.
 */
public class ProcessException extends Exception {
    private final Message context;
    private static final String[] LABELS;

    static {
        String[] labels = new String[2];
        labels[0] = decode("");
        labels[1] = decode("");
        LABELS = labels;
    }

    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Returns {@code cause} itself when it already is a {@link ProcessException},
     * otherwise wraps it into a new one for the given {@code input}.
     *
     * @param input message being processed
     * @param cause the cause
     *
     * @return a {@link ProcessException} based on the given {@code input} and {@code cause}
     */
    public static ProcessException wrap(Message input, Throwable cause) {
        if (!DispatchFlags.flag && !(cause instanceof ProcessException)) {
            return new ProcessException(input, cause);
        }
        return (ProcessException) cause;
    }

    public ProcessException(Message context) {
        this(context, null, null);
    }

    public ProcessException(Message context, String message) {
        this(context, message, null);
    }

    public ProcessException(Message context, String message, Throwable cause) {
        super(message, cause);
        this.context = context;
    }

    public ProcessException(Message context, Throwable cause) {
        this(context, (cause != null) ? cause.toString() : null, cause);
    }

    public Message getContext() {
        return context;
    }

    /**
     * Returns this exception as a string.
     *
     * @return this exception as a string
     */
    @Override
    public String toString() {
        return LABELS[1] + context + LABELS[0] + super.toString();
    }
}
