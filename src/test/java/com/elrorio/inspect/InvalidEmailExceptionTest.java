/*
 * Tests InvalidEmailException, which carries the rejected address, an error code and an optional
 * cause. It also tests EmailAddress and EmailAddressList, which split an address from its display
 * name or comment. Two constructor shapes are covered: one takes the address and an error code and
 * builds the message itself, the other takes the caller's message, the address and optionally a
 * cause.
 */
package com.elrorio.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.elrorio.inet.email.EmailAddress;
import com.elrorio.inet.email.EmailAddressList;
import java.io.IOException;
import java.util.Enumeration;
import org.junit.jupiter.api.Test;

class InvalidEmailExceptionTest {

    // The message texts (messages[0..7]) are emptied: only the address or domain is left of each message.
    @Test
    void messagePerErrorCode() {
        // The quoted display name contains a comma, and the message keeps only the bare address
        // from inside the angle brackets, while getEmail returns the input unchanged.
        InvalidEmailException e = new InvalidEmailException("\"Doe, Jo\" <jo@mail.example.org>",
                InvalidEmailException.INVALID_SYNTAX_ERROR);
        assertEquals("jo@mail.example.org", e.getMessage());
        assertEquals("\"Doe, Jo\" <jo@mail.example.org>", e.getEmail());
        assertEquals(InvalidEmailException.INVALID_SYNTAX_ERROR, e.getErrorCode());
        // For an MX error only the domain after the at sign is kept, and the parenthesised comment
        // is dropped.
        assertEquals("mail.example.org",
                new InvalidEmailException("jo@mail.example.org (Jo)", InvalidEmailException.INVALID_MX_ERROR).getMessage());
        assertNull(e.getException());
    }

    @Test
    void callersMessageIsKept() {
        assertEquals("refused", new InvalidEmailException("refused", "jo@example.org").getMessage());
        IOException cause = new IOException("down");
        assertSame(cause, new InvalidEmailException("refused", "jo@example.org", cause).getException());
    }

    @Test
    void addressForms() {
        // Surrounding spaces are trimmed and the text in parentheses becomes the name.
        EmailAddress comment = new EmailAddress(" jo@example.org (Jo Doe) ");
        assertEquals("jo@example.org", comment.getEmail());
        assertEquals("Jo Doe", comment.getName());
        // Text without an at sign is kept whole as the address.
        assertEquals("not an address", new EmailAddress("not an address").getEmail());
        // The empty entry between two commas yields no element, and commas inside quotes or
        // parentheses do not split, so exactly three addresses result.
        Enumeration<EmailAddress> list = new EmailAddressList(
                "\"Doe, Jo\" <jo@example.org>, , ann@example.org (Ann, A.), Bob <bob@example.org>").getEmailAddresses();
        assertEquals("\"Doe, Jo\"", list.nextElement().getName());
        assertEquals("ann@example.org", list.nextElement().getEmail());
        // toString puts the name before the address in angle brackets.
        assertEquals("Bob <bob@example.org>", list.nextElement().toString());
        assertEquals(false, list.hasMoreElements());
    }
}
