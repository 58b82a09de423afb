package com.elrorio.inet.http;

/**
 * A POST request that carries files as parts of a multipart body.
 */
public class HttpFileUpload extends HttpRequest {

    /**
     * The url is taken as HttpRequest takes it, including its HttpException.
     */
    public HttpFileUpload(String url) throws HttpException {
        super(url);
    }

    /** True when the file is streamed from disk; nothing enables it, so the whole message is built. */
    public boolean isStreamingEnabled() {
        return false;
    }
}
