/*
 * Immutable record of one finished upload, holding the file name, remote path, local path, size
 * and time. It is handed to an FtpListener through accept, which calls the listener's upload
 * method.
 */
package com.elrorio.inet.ftp;

public class FtpUploadEvent extends FtpEvent {

    private final String filename;
    private final String path;           // path on the remote host
    private final String localPath;      // local path
    private final long size;            // upload size
    private final long time;            // upload time
    
    public FtpUploadEvent(Object source, String filename, String path, 
                          String localPath, long size, long time) {
        super(source);
        this.filename = filename;
        this.path = path;
        this.localPath = localPath;
        this.size = size;
        this.time = time;
    }

    public String getFilename(){
        return filename;
    }

    public String getPath(){
        return path;
    }

    public String getLocalPath(){
        return localPath;
    }

    public long getSize(){
        return size;
    }

    public long getTime(){
        return time;
    }

    /**
     * Double dispatch: the event passes itself to the listener's upload method. A null listener is
     * skipped quietly instead of causing a NullPointerException.
     */
    public void accept(FtpListener listener) {
        if (listener == null) {
            return;
        }
        listener.upload(this);
    }

    /**
     * Labels are taken from strings in reverse index order (3, 2, 1, 0), each followed by
     * filename, size, time and path; localPath does not appear in the text.
     */
    public String toString(){
        return new StringBuffer()
            .append(strings[3]).append(this.filename)
            .append(strings[2]).append(this.size)
            .append(strings[1]).append(this.time)
            .append(strings[0]).append(this.path)
            .toString();
    }

    private final static String strings[] = {
        "",
        "",
        "",
        "",
    };
}
