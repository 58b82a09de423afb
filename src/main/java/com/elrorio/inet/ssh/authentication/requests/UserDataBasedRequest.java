/*
 * Performs password authentication. authenticate builds one SSH_MSG_USERAUTH_REQUEST, sends it
 * through the transport and then reads messages until the server answers. Success returns
 * normally. Failure, or any message type other than a banner, throws AuthenticationException,
 * which the base class's run stores as the error.
 */
package com.elrorio.inet.ssh.authentication.requests;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.AuthenticationRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Password authentication (RFC 4252 section 8) with the user's name and password.
 */
public class UserDataBasedRequest extends AuthenticationRequest {

    private static final int SSH_MSG_USERAUTH_REQUEST = 50;
    private static final int SSH_MSG_USERAUTH_FAILURE = 51;
    private static final int SSH_MSG_USERAUTH_SUCCESS = 52;
    private static final int SSH_MSG_USERAUTH_BANNER = 53;

    public UserDataBasedRequest() {
    }

    @Override protected void authenticate() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SshWriter writer = new SshWriter(bytes);
        writer.writeByte(SSH_MSG_USERAUTH_REQUEST);
        writer.writeString(user.getName());
        writer.writeString(serviceName);
        writer.writeString("password");
        // False marks an ordinary login, not a password change, so no new-password field follows.
        writer.writeBoolean(false);
        writer.writeString(user.getPassword());
        writer.flush();
        transportSession.sendPayload(bytes.toByteArray());
        // Banner messages may come before the answer and are skipped without reading their text.
        while (true) {
            SshReader reader = transportSession.nextMessage();
            int type = reader.readUnsignedByte();
            if (type == SSH_MSG_USERAUTH_SUCCESS) {
                return;
            }
            if (type == SSH_MSG_USERAUTH_FAILURE) {
                // The failure message's list of methods that can continue is not read.
                throw new AuthenticationException("password refused for " + user.getName());
            }
            if (type != SSH_MSG_USERAUTH_BANNER) {
                throw new AuthenticationException("unexpected message " + type);
            }
        }
    }
}
