package com.elrorio.inet.http;

/**
 * Thrown when an HTTP request cannot be built, sent or answered.
 */
public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns the exception itself if it is an HttpException, else a new HttpException with its
     * message and the exception as the cause.
     */
    public static HttpException wrap(Exception ex) {
        // An HttpException comes back as the same object, so its message and cause stay unchanged.
        if (ex instanceof HttpException) {
            return (HttpException) ex;
        }
        // The message is null when the wrapped exception has none.
        return new HttpException(ex.getMessage(), ex);
    }
}
