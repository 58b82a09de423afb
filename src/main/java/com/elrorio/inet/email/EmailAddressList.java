/*
 * Splits a mailbox list in one left-to-right scan that tracks whether it is inside double quotes
 * and how deep it is inside angle brackets or parentheses; only commas outside both end a piece,
 * and each non-blank piece becomes an EmailAddress in list order.
 */
package com.elrorio.inet.email;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A list of mailboxes separated by commas outside quoted strings, angle brackets and comments.
 */
public class EmailAddressList {

    private final Vector<EmailAddress> addresses = new Vector<>();

    public EmailAddressList(String list) {
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (quoted) {
                if (c == '\\') {
                    // Inside quotes a backslash skips the next character, so an escaped quote does
                    // not end the string.
                    i++;
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '<' || c == '(') {
                depth++;
            } else if ((c == '>' || c == ')') && depth > 0) {
                depth--;
            } else if (c == ',' && depth == 0) {
                add(list.substring(start, i));
                start = i + 1;
            }
        }
        add(list.substring(Math.min(start, list.length())));
    }

    private void add(String item) {
        if (item.trim().length() > 0) {
            addresses.addElement(new EmailAddress(item));
        }
    }

    public Enumeration<EmailAddress> getEmailAddresses() {
        return addresses.elements();
    }
}
