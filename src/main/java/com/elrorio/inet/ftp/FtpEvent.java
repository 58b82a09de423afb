package com.elrorio.inet.ftp;

import java.util.EventObject;

/**
 * An event of an FTP session, delivered to an FtpListener by {@link #accept(FtpListener)}.
 */
public abstract class FtpEvent extends EventObject {

    public FtpEvent(Object source) {
        super(source);
    }

    /**
     * Each subclass decides which listener method, if any, receives it.
     */
    public abstract void accept(FtpListener listener);
}
