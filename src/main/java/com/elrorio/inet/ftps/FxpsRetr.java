/*
 * Runs the source side of one file exchange on its own thread. Fxps.transfer starts it alongside
 * an FxpsStor and polls until both threads end. Any exception from sending the command or reading
 * its reply goes to Fxps.fireFxpFailed, which records it for transfer to rethrow and notifies
 * listeners.
 */
package com.elrorio.inet.ftps;

/**
 * Thread that issues the source-side command of an FXPS transfer and reports failures.
 */
public class FxpsRetr extends Thread {

    private Fxps fxps;

    private Ftps source;

    private Ftps target;

    private String fileName;

    public FxpsRetr(Fxps fxps, Ftps source, Ftps target, String fileName) {
        this.fxps = fxps;
        this.source = source;
        this.target = target;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        try {
            source.issueCommand(lookupStrings + fileName);
            source.readResponse();
        } catch (Exception e) {
            fxps.fireFxpFailed(source, target, fileName, e);
        }
    }

    private static final String lookupStrings;

    static {
        char[] chars = "".toCharArray();
        // Each character is XORed with xorKey of its index mod 5, so the five key values repeat in
        // a cycle along the string.
        for (int i = 0; chars.length > i; i++) chars[i] = (char) (chars[i] ^ xorKey(i % 5));
        lookupStrings = new String(chars).intern();
    }

    private static int xorKey(int position) {
        switch (position) {
            case 0:
                return 35;
            case 1:
                return 16;
            case 2:
                return 34;
            case 3:
                return 96;
            default:
                return 62;
        }
    }

}
