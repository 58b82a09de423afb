/*
 * Immutable values of one progress step; accept hands the event to any non-null listener, since
 * progress is part of FtpListener itself.
 */
package com.elrorio.inet.ftp;

/**
 * Progress of a transfer: mode 0 is an upload, 1 a download; bytes so far, bytes of this step, expected total.
 */
public class FtpProgressEvent extends FtpEvent {

    private final String filename;
    private final String path;
    private final String localPath;
    private final int mode;
    private final long bytes;
    private final long readBytes;
    private final long totalBytes;

    /**
     * localPath stays null in this form.
     */
    public FtpProgressEvent(Object source, String filename, String path, int mode, long bytes, long readBytes, long totalBytes) {
        this(source, filename, path, null, mode, bytes, readBytes, totalBytes);
    }

    /**
     * In BinaryMode events, bytes is the running total plus the start offset, readBytes the block
     * just written and totalBytes the size given to transmit, 0 when unknown.
     */
    public FtpProgressEvent(Object source, String filename, String path, String localPath, int mode, long bytes, long readBytes,
        long totalBytes) {
        super(source);
        this.filename = filename;
        this.path = path;
        this.localPath = localPath;
        this.mode = mode;
        this.bytes = bytes;
        this.readBytes = readBytes;
        this.totalBytes = totalBytes;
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

    public long getBytes() {
        return bytes;
    }

    public long getReadBytes() {
        return readBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void accept(FtpListener listener) {
        // A null listener is skipped; no subtype check is needed here.
        if (listener != null) {
            listener.progress(this);
        }
    }
}
