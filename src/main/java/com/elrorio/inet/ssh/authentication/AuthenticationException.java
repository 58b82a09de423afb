/*
 * IOException subclass for a refused or failed user authentication.
 */
package com.elrorio.inet.ssh.authentication;

import java.io.IOException;

public class AuthenticationException extends IOException {

    public AuthenticationException(String message) {
        super(message);
    }
}
