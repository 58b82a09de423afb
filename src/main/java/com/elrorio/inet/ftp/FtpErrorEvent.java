/*
 * Carries the names and paths of one failed transfer and delivers itself, through accept, only to
 * listeners that also implement FtpErrorListener.
 */
package com.elrorio.inet.ftp;

/**
 * A transfer of one file failed; mode 0 is an upload, 1 a download.
 */
public class FtpErrorEvent extends FtpEvent {

    private final String filename;
    private final String path;
    private final String localPath;
    private final int mode;

    public FtpErrorEvent(Object source, String filename, String path, String localPath, int mode) {
        super(source);
        this.filename = filename;
        this.path = path;
        this.localPath = localPath;
        this.mode = mode;
    }

    public String getFilename() {
        return filename;
    }

    public String getPath() {
        return path;
    }

    public String getLocalPath() {
        return localPath;
    }

    public int getMode() {
        return mode;
    }

    public void accept(FtpListener listener) {
        // A plain FtpListener has no error callback, so accept does nothing for it; a null
        // listener also fails the instanceof test.
        if (listener instanceof FtpErrorListener) {
            ((FtpErrorListener) listener).error(this);
        }
    }
}
