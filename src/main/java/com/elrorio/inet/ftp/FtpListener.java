package com.elrorio.inet.ftp;

import java.util.EventListener;

/**
 * Receives upload and progress events of an FTP session.
 */
public interface FtpListener extends EventListener {

    void upload(FtpUploadEvent event);

    /**
     * Called during transfers, up to once per block, on the transferring thread.
     */
    void progress(FtpProgressEvent event);
}
