package com.elrorio.inet.http;

import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeMessage;

/**
 * The response of an HTTP server: the headers and body that follow the status line, parsed as a
 * MIME message, with the response code and HTTP version of the status line.
 */
public class HttpResponse extends MimeMessage {

    /**
     * Stays -1 until setResponseCode is given the code from the status line.
     */
    private int responseCode = -1;

    private String httpVersion;

    /**
     * Parses everything after the status line. The body is kept as sent (not de-chunked).
     */
    public HttpResponse(byte[] data) throws MimeException {
        // The MimeMessage parse throws MimeException when the headers cannot be parsed.
        super(data);
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setHttpVersion(String httpVersion) {
        this.httpVersion = httpVersion;
    }
}
