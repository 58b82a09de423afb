package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FxpEndEvent;
import com.elrorio.inet.ftp.FxpFailedEvent;
import com.elrorio.inet.ftp.FxpListener;
import com.elrorio.inet.ftp.FxpStartEvent;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Fxps implements support for File Exchange Protocol operations in FTPS sources.
 */
public class Fxps {

    private Vector listeners;

    private volatile Exception failure; // the failure a worker thread reported during transfer

    public Fxps() {
        listeners = new Vector();
    }

    /**
     * Adds a FXP listener to this Fxps object.
     *
     * @param fxpListener listener
     */
    public synchronized void addFxpListener(FxpListener fxpListener) {
        listeners.addElement(fxpListener);
    }

    /**
     * Removes a FXP listener from this Fxps object.
     *
     * @param fxpListener listener
     */
    public synchronized void removeFxpListener(FxpListener fxpListener) {
        if (listeners.contains(fxpListener)) {
            listeners.removeElement(fxpListener);
        }
    }

    private void ensureConnected(Ftps source, Ftps target) throws FtpException {
        if (!source.isConnected()) {
            source.connect();
        }
        if (target.isConnected()) {
            return;
        } else {
            target.connect();
        }
    }

    /**
     * Transfers a directory between two FTPS sources.
     *
     * @param source source
     * @param target target
     * @param dirName directory name
     * @throws FtpException if there is a problem with any of the FTPS sources
     */
    public void transferDir(Ftps source, Ftps target, String dirName) throws FtpException {
        ensureConnected(source, target);
        FtpException lastException = null;
        String originalSrcDirectory = source.getDir();
        String originalDstDirectory = target.getDir();
        source.setDir(dirName);
        try {
            target.makeDir(dirName);
        } catch (Exception ignored) {
        }
        try {
            target.setDir(dirName);
            for (Enumeration e = source.getDirListing(); e.hasMoreElements(); ) {
                FtpFile file = (FtpFile) e.nextElement();
                if (!file.isDirectory()) {
                    transfer(source, target, file.getFilename());
                } else {
                    transferDir(source, target, file.getFilename());
                }
            }
        } catch (FtpException e) {
            lastException = e;
        } finally {
            source.setDir(originalSrcDirectory);
            target.setDir(originalDstDirectory);
        }
        if (lastException != null) {
            throw lastException;
        }
    }

    /**
     * Transfers a file between two FTPS sources.
     *
     * @param source   source
     * @param target   target
     * @param fileName the file name
     * @throws FtpException if there is a problem with any of the FTPS sources
     */
    public void transfer(Ftps source, Ftps target, String fileName) throws FtpException {
        ensureConnected(source, target);
        boolean enablePassive = true;
        try {
            source.issueCommand(lookupStrings[1]);
            target.issueCommand(lookupStrings[1]);
        } catch (FtpException e) {
            enablePassive = false;
        }

        try {
            if (enablePassive) {
                source.issueCommand(lookupStrings[0]);
            } else {
                source.setProtectionLevel('C');
                target.setProtectionLevel('C');
            }

            fireFxpStart(source, target, fileName);
            String reply = source.issueCommand(lookupStrings[4]);
            String address = reply.substring(reply.indexOf("") + 1, reply.lastIndexOf(""));
            target.issueCommand(lookupStrings[3] + address);
            failure = null;
            FxpsRetr retr = new FxpsRetr(this, source, target, fileName);
            retr.start();
            FxpsStor stor = new FxpsStor(this, source, target, fileName);
            stor.start();
            // wait for both sides to finish, the sending side may still read its final reply
            while (stor.isAlive() || retr.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            if (failure != null) {
                throw new FtpException(failure.getMessage(), failure);
            }
            fireFxpEnd(source, target, fileName);
        } finally {
            if (enablePassive) {
                source.issueCommand(lookupStrings[2]);
            } else {
                source.setProtectionLevel('P');
                target.setProtectionLevel('P');
            }
        }
    }

    /**
     * Transfers multiple files between two FTPS sources (via FXP).
     *
     * @param source source
     * @param target target
     * @param filesOrDirName files or directory name
     * @throws FtpException if there is a problem with any of the FTPS sources
     */
    public void mtransfer(Ftps source, Ftps target, String filesOrDirName) throws FtpException {
        for (Enumeration e = source.getDirListing(); e.hasMoreElements(); ) {
            FtpFile f = (FtpFile) e.nextElement();
            String filename = f.getFilename();
            if (!(f.isDirectory()) && matchesPattern(filename, filesOrDirName)) {
                transfer(source, target, filename);
            }
        }
    }

    /**
     * Fires an "FXP start" event.
     *
     * @param source    source
     * @param target    target
     * @param fileName  the file name
     */
    protected void fireFxpStart(Ftps source, Ftps target, String fileName) {
        FxpStartEvent event = new FxpStartEvent(source, target, fileName);
        Vector snapshot;
        synchronized (this) {
            snapshot = (Vector) listeners.clone();
        }
        for (int i = 0; i < snapshot.size(); i++) {
            ((FxpListener) (snapshot.elementAt(i))).fxpStart(event);
        }
    }

    /**
     * Fires an "FXP end" event.
     *
     * @param source    source
     * @param target    target
     * @param fileName  the file name
     */
    protected void fireFxpEnd(Ftps source, Ftps target, String fileName) {
        FxpEndEvent event = new FxpEndEvent(source, target, fileName);
        Vector snapshot;
        synchronized (this) {
            snapshot = (Vector) listeners.clone();
        }
        for (int i = 0; i < snapshot.size(); i++) {
            ((FxpListener) (snapshot.elementAt(i))).fxpEnd(event);
        }
    }

    /**
     * Fires a "FXP failed" event; transfer throws the failure once both sides have finished.
     *
     * @param source source
     * @param target target
     * @param fileName the file name
     * @param e exception
     */
    protected void fireFxpFailed(Ftps source, Ftps target, String fileName, Exception e) {
        failure = e;
        FxpFailedEvent event = new FxpFailedEvent(source, target, fileName, e);
        Vector snapshot;
        synchronized (this) {
            snapshot = (Vector) listeners.clone();
        }
        for (int i = 0; i < snapshot.size(); i++) {
            ((FxpListener) (snapshot.elementAt(i))).fxpFailed(event);
        }
    }

    private static boolean matchesPattern(String filename, String pattern) {
        if (pattern.equals("")) {
            return true;
        }
        if (filename.equals(pattern)) {
            return true;
        }
        if (pattern.startsWith("") && filename.endsWith(pattern.substring(1))) {
            return true;
        }
        if (pattern.endsWith("")) {
            return filename.startsWith(pattern.substring(0, pattern.lastIndexOf("")));
        }
        return false;
    }

    private static final String[] lookupStrings;

    static {
        String[] strings = new String[5];
        char[] chars = "".toCharArray();
        for (int i = 0; chars.length > i; i++) chars[i] = (char) (chars[i] ^ xorKey(i % 5));
        strings[0] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; chars.length > i; i++) chars[i] = (char) (chars[i] ^ xorKey(i % 5));
        strings[1] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; chars.length > i; i++) chars[i] = (char) (chars[i] ^ xorKey(i % 5));
        strings[2] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; chars.length > i; i++) chars[i] = (char) (chars[i] ^ xorKey(i % 5));
        strings[3] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; chars.length > i; i++) chars[i] = (char) (chars[i] ^ xorKey(i % 5));
        strings[4] = new String(chars).intern();
        lookupStrings = strings;
    }

    private static int xorKey(int position) {
        switch (position) {
            case 0:
                return 46;
            case 1:
                return 123;
            case 2:
                return 116;
            case 3:
                return 85;
            default:
                return 95;
        }
    }

}
