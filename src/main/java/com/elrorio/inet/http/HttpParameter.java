package com.elrorio.inet.http;

import java.io.Serializable;

/**
 * A name/value pair sent as a form field or in the query string of an HttpRequest.
 */
public class HttpParameter implements Serializable {

    /**
     * Both fields are final, so a parameter cannot change after it is built.
     */
    private final String name;

    private final String value;

    /**
     * Neither name nor value is checked; a null value is kept as given and returned by getValue.
     */
    public HttpParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /** The value, or null for a parameter sent without one. */
    public String getValue() {
        return value;
    }

    /** True when name and value are already url-encoded; nothing sets it, so always false. */
    public boolean isEncoded() {
        return false;
    }
}
