/*
 * Runs the target side of one file exchange on its own thread, in parallel with an FxpsRetr
 * started just before it by Fxps.transfer, which waits for both. A failure while sending the
 * command or reading its reply is passed to Fxps.fireFxpFailed, so transfer throws it once both
 * sides have finished.
 */
package com.elrorio.inet.ftps;

/**
 * Thread that issues the target-side command of an FXPS transfer and reports failures.
 */
public class FxpsStor extends Thread {

    private Fxps fxps;

    private Ftps source;

    private Ftps target;

    private String fileName;

    public FxpsStor(Fxps fxps, Ftps source, Ftps target, String fileName) {
        this.fxps = fxps;
        this.source = source;
        this.target = target;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        try {
            target.issueCommand(lookupStrings + fileName);
            target.readResponse();
        } catch (Exception e) {
            fxps.fireFxpFailed(source, target, fileName, e);
        }
    }

    private static final String lookupStrings;

    static {
        char[] chars = "".toCharArray();
        // Each character is XORed with xorKey of its index mod 5; for example, index 7 uses case
        // 2, which returns 97.
        for (int i = 0; chars.length > i; i++) chars[i] = (char) (chars[i] ^ xorKey(i % 5));
        lookupStrings = new String(chars).intern();
    }

    private static int xorKey(int position) {
        switch (position) {
            case 0:
                return 87;
            case 1:
                return 45;
            case 2:
                return 97;
            case 3:
                return 35;
            default:
                return 127;
        }
    }

}
