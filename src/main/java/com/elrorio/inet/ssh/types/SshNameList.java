/*
 * Holds a name-list as an array of names, parsed by splitting on commas and joined with commas
 * again for writing. getFirstCommonNameFrom lets one list choose the first of its names that
 * another list also contains.
 */
package com.elrorio.inet.ssh.types;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * The SSH {@code name-list} type (RFC 4251 section 5): comma-separated names in a string.
 */
public final class SshNameList {

    private final String[] names;

    public SshNameList(String[] names) {
        // The array is cloned, so later changes to the caller's array do not reach this list.
        this.names = names.clone();
    }

    public SshNameList(String list) {
        // An empty string gives no names instead of one empty name; limit -1 keeps trailing empty
        // names, so "a," gives "a" and "".
        this(list.isEmpty() ? new String[0] : list.split(",", -1));
    }

    public static SshNameList readFrom(InputStream in) throws IOException {
        return new SshNameList(SshString.readValue(in, "US-ASCII"));
    }

    public void writeTo(OutputStream out) throws IOException {
        SshString.writeValue(toString(), "US-ASCII", out);
    }

    public boolean contains(String name) {
        return Arrays.asList(names).contains(name);
    }

    /**
     * Returns the first name of this list that {@code other} also lists.
     */
    public String getFirstCommonNameFrom(SshNameList other) {
        // This list's order decides the result: for this list "b,a" and other "a,b" the answer is
        // "b".
        for (String name : names) {
            if (other.contains(name)) {
                return name;
            }
        }
        // Reached when the two lists share no name, which includes either list being empty.
        throw new NoSuchElementException("no common name in " + this + " and " + other);
    }

    @Override public String toString() {
        return String.join(",", names);
    }
}
