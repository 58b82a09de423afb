package com.elrorio.util;

/**
 * The licence check of Rexec. This build carries no registration: the check always refuses.
 */
public class Registration {
    public boolean isRegistered() {
        return false;
    }

    public String getErrorMessage() {
        return "Not registered: Rexec is not licensed for use.";
    }
}
