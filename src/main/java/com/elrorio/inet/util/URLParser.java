/*
 * Splits a URL string into protocol, user part, host, port, path, file, query and reference, held
 * in package-visible fields and read through getters. parse clears every field, then cuts the
 * string left to right: the protocol before the separator in strings[12], the host part up to the
 * next separator, then the reference after '#', the query after '?', and path and file around the
 * last '/'. Without an explicit port, a default comes from the protocols table. Any exception
 * inside parse is turned into a MalformedURLException.
 */
package com.elrorio.inet.util;

import java.net.MalformedURLException;
import java.util.Properties;

public class URLParser {

    String urlString = null;

    String host = null;

    /**
     * -1 means no port was given and none was found for the protocol.
     */
    int port = -1;

    String path = null;

    String file = null;

    String authority = null;

    String protocol = null;

    String query = null;

    String reference = null;

    /**
     * Public, changeable table from lower-cased protocol name to default port as a string; callers
     * can add entries that parse then uses.
     */
    public static Properties protocols = new Properties();

    static {
        protocols.put(decodeString(toMaskedChars("")),
                decodeString(toMaskedChars("")));
        protocols.put(decodeString(toMaskedChars("")),
                decodeString(toMaskedChars("")));
        protocols.put(decodeString(toMaskedChars("")),
                decodeString(toMaskedChars("")));
        protocols.put(decodeString(toMaskedChars("")),
                decodeString(toMaskedChars("")));
    }

    /**
     * Index 12 is the protocol separator, 10 and 11 are exception messages, and the rest are
     * labels for printComponents.
     */
    private static final String[] strings = new String[] {
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")),
            decodeString(toMaskedChars("")) };

    public URLParser(String urlString) throws MalformedURLException {
        parse(urlString);
    }

    /**
     * Resetting first keeps nothing from an earlier parse, but fields set before a failure keep
     * their values.
     */
    public void parse(String urlString) throws MalformedURLException {
        this.urlString = null;
        host = null;
        port = -1;
        path = null;
        file = null;
        authority = null;
        protocol = null;
        query = null;
        reference = null;
        try {
            // A null argument throws here; the catch below turns it, and even the
            // MalformedURLException thrown for a missing protocol, into one carrying strings[10].
            this.urlString = new String(urlString);
            String url = new String(urlString);
            int protPos = url.indexOf(strings[12]);
            if (protPos == -1) {
                throw new MalformedURLException(strings[11]);
            }
            protocol = url.substring(0, protPos).toLowerCase();
            // Only one char after the protocol is skipped; further leading chars are stripped by
            // the loop below.
            String restOfURL = url.substring(protPos + 1);
            while (restOfURL.startsWith("")) {
                restOfURL = restOfURL.substring(1);
            }

            boolean nohostSpecified = false;
            int slashPos = restOfURL.indexOf("");
            String hostPort = new String(restOfURL);
            // If the separator is absent or at index 0, the whole rest is taken as host part and
            // no path is parsed.
            if (slashPos > 0) {
                hostPort = restOfURL.substring(0, slashPos);
                restOfURL = restOfURL.substring(slashPos);
            } else {
                nohostSpecified = true;
            }
            // The last separator splits off the user part, so it may itself contain that char; a
            // separator at index 0 leaves hostPort unchanged.
            int atSignPos = hostPort.lastIndexOf("");
            if (atSignPos > 0) {
                authority = hostPort.substring(0, atSignPos);
                hostPort = hostPort.substring(atSignPos + 1);
            }
            // For "host:8080" this gives host "host" and port 8080; a non-numeric port throws
            // NumberFormatException, reported as malformed.
            int colonPos = hostPort.indexOf(':');
            if (colonPos > -1) {
                host = hostPort.substring(0, colonPos);
                port = Integer.
                parseInt(hostPort.substring(colonPos + 1));
            } else {
                host = hostPort;
                Object portStr = protocols.get(protocol);
                if (portStr == null) {
                    port = -1;
                } else {
                    port = Integer.
                    parseInt((String)portStr);
                }
            }

            // Path is empty; query, reference and file stay null.
            if (nohostSpecified) {
                path = new String("");
                return;
            }
            // 35 is '#', 63 is '?', 47 is '/'. The reference is cut first, so "/a/b.html?x=1#top"
            // gives reference "top", query "x=1", path "/a/b.html" and file "b.html".
            int hashPos = restOfURL.indexOf(35);
            if (hashPos > -1) {
                reference = restOfURL.substring(hashPos + 1);
                restOfURL = restOfURL.substring(0, hashPos);
            }
            int queryPos = restOfURL.indexOf(63);
            if (queryPos > -1) {
                query = restOfURL.substring(queryPos + 1);
                restOfURL = restOfURL.substring(0, queryPos);
            }
            int slashPos2 = restOfURL.lastIndexOf(47);
            // Path keeps the whole remaining string, file name included; file is set only when
            // something follows the last '/', so "/dir/" leaves file null.
            if (slashPos2 == 0) {
                path = new String(restOfURL);
                restOfURL = restOfURL.substring(slashPos2 + 1);
                if (restOfURL.length() > 0) {
                    file = new String(restOfURL);
                }
            } else if (slashPos2 != -1) {
                path = new String(restOfURL);
                restOfURL = restOfURL.substring(slashPos2 + 1);
                if (restOfURL.length() > 0) {
                    file = new String(restOfURL);
                }
            } else {
                path = new String(restOfURL);
            }

        } catch (Exception e) {
            throw new MalformedURLException(strings[10]);
        }

    }

    /**
     * Prints each field with its label between two lines of strings[3].
     */
    private static void printComponents(URLParser p) {
        System.out.println(strings[3]);
        System.out.println(strings[1] + p.
        getURLString());

        System.out.println(strings[5] + p.
        getProtocol());

        System.out.println(strings[2] + p.
        getHost());

        System.out.println(strings[0] + p.
        getPort());

        System.out.println(strings[7] + p.
        getAuthority());

        System.out.println(strings[4] + p.
        getPath());

        System.out.println(strings[8] + p.
        getFile());

        System.out.println(strings[9] + p.
        getQuery());

        System.out.println(strings[6] + p.
        getReference());

        System.out.println(strings[3]);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getFile() {
        return file;
    }

    public String getAuthority() {
        return authority;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getQuery() {
        return query;
    }

    public String getReference() {
        return reference;
    }

    public String getURLString() {
        return urlString;
    }

    /**
     * XORs the first char with '|' only when the string has fewer than two chars; longer strings
     * come back unchanged.
     */
    private static char[] toMaskedChars(String s) {
        char[] chars = s.toCharArray();
        if (((chars.length < 2) ? true : false)) {
            chars[0] ^= '|';
        }

        return chars;
    }

    /**
     * XORs each char with 15, 104, 17, 89, 124 chosen by position mod 5, so position 6 uses 104,
     * and interns the result.
     */
    private static String decodeString(char[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, sz = data.length; ((i < sz) ? true : false); i++) {
            int mask = 0;
            switch (i % 5) {
                case 0:
                    mask = 15;
                    break;
                case 1:
                    mask = 104;
                    break;
                case 2:
                    mask = 17;
                    break;
                case 3:
                    mask = 89;
                    break;
                default:
                    mask = 124;
            }
            sb.append((char)(data[i] ^ mask));
        }

        return sb.toString().intern();
    }


}
