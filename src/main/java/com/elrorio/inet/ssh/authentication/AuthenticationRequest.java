package com.elrorio.inet.ssh.authentication;

import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.util.User;
import com.elrorio.util.Toggles;

import java.io.IOException;

/**
 * A user authentication (RFC 4252) run over a {@link TransportClient} after the service request;
 * {@link #getError()} is null when the server accepted it. A configured request is a prototype: it is cloned per connection.
 */
public abstract class AuthenticationRequest implements Runnable, Cloneable {

    protected User user;
    protected String serviceName;
    protected TransportClient transportSession;
    /**
     * Volatile so another thread sees the outcome of run.
     */
    private volatile Throwable error;

    public void setUser(User user) {
        this.user = user;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setTransportSession(TransportClient transportSession) {
        this.transportSession = transportSession;
    }

    public void run() {
        // Reset first so a second run does not report an earlier failure.
        error = null;
        try {
            Toggles.checkNotNull(user);
            Toggles.checkNotNull(serviceName);
            Toggles.checkNotNull(transportSession);
            authenticate();
        }
        catch (Throwable e) {
            // Never thrown on: every failure, checks included, is kept for getError.
            error = e;
        }
    }

    public Throwable getError() {
        return error;
    }

    @Override public Object clone() {
        try {
            // Shallow: the clone shares user and transport until they are set again.
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /** Runs the exchange; a refusal is thrown as AuthenticationException. */
    protected abstract void authenticate() throws IOException;
}
