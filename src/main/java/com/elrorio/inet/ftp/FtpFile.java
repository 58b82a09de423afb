/*
 * Holds one listing entry, filled either at once by the long constructor or first with name, raw
 * line and parser and then through the setters; toString gives back the raw line. Only the name,
 * size, date, time and directory flag can be read back through getters.
 */
package com.elrorio.inet.ftp;

/**
 * One entry of a LIST reply.
 */
public class FtpFile {

    private String filename;
    private long filesize;
    private String owner;
    private String group;
    private String permissions;
    private String date;
    private String time;
    private boolean directory;
    private boolean link;
    private String linkTarget;
    private final String line;
    private boolean yearSet;
    private FtpFileParser parser;

    public FtpFile(String name, long size, String owner, String group, String perm, String date, String time, boolean dir,
        boolean link, String linkTarget, int unused, String line, boolean yearSet) {
        this.filename = name;
        this.filesize = size;
        this.owner = owner;
        this.group = group;
        this.permissions = perm;
        this.date = date;
        this.time = time;
        this.directory = dir;
        this.link = link;
        this.linkTarget = linkTarget;
        this.line = line;
        this.yearSet = yearSet;
    }

    /**
     * Every field besides name, line and parser keeps its default (null, 0 or false) until a
     * setter fills it.
     */
    public FtpFile(String name, String line, FtpFileParser parser) {
        this.filename = name;
        this.line = line;
        this.parser = parser;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getFilesize() {
        return filesize;
    }

    /**
     * A size that does not parse after trimming is stored as 0: " 1024 " becomes 1024, while
     * "1,024", an empty string or null become 0, the null through the NullPointerException from
     * trim that the catch takes in.
     */
    public void setFilesize(String size) {
        try {
            filesize = Long.parseLong(size.trim());
        } catch (RuntimeException e) {
            filesize = 0;
        }
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public String toString() {
        return line;
    }
}
