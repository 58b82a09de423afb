package com.elrorio.inet.email;

import java.io.Serializable;

/**
 * One mailbox: a bare address, "Name <address>" (the name plain or quoted) or "address (Name)".
 */
public class EmailAddress implements Serializable {

    private String name;
    private String email;

    public EmailAddress(String address) {
        String text = address.trim();
        // A '<' inside a quoted name does not start the address; the '>' is searched for only from
        // the '<' on.
        int lt = indexOutsideQuotes(text, '<');
        int gt = lt == -1 ? -1 : text.indexOf('>', lt);
        int paren = indexOutsideQuotes(text, '(');
        // The angle form takes precedence; a '<' with no later '>' falls through to the
        // parenthesis or bare form.
        if (gt != -1) {
            name = text.substring(0, lt).trim();
            email = text.substring(lt + 1, gt).trim();
        } else if (paren != -1) {
            int close = text.lastIndexOf(')');
            email = text.substring(0, paren).trim();
            // Without a ')' after the '(', the name runs to the end: "a@b (Ann" gives the name
            // "Ann".
            name = text.substring(paren + 1, close > paren ? close : text.length()).trim();
        } else {
            email = text;
        }
        // An empty address part, as in "Ann <>", falls back to the whole trimmed text.
        if (email.length() == 0) {
            email = text;
        }
    }

    static int indexOutsideQuotes(String text, char c) {
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
            } else if (ch == '\\' && quoted) {
                // Inside quotes a backslash skips the next character, so \" does not end the
                // quote.
                i++;
            } else if (ch == c && !quoted) {
                return i;
            }
        }
        return -1;
    }

    /** The display name as written (quotes kept), null if there is none. */
    public String getName() {
        return name;
    }

    /** The address alone. */
    public String getEmail() {
        return email;
    }

    /** The part after the last '@', empty if there is none. */
    public String getDomain() {
        int at = email.lastIndexOf('@');
        return at == -1 ? "" : email.substring(at + 1);
    }

    @Override
    public String toString() {
        if (name == null || name.length() == 0) {
            return email;
        }
        return name + " <" + email + ">";
    }
}
