package com.elrorio.util;

/**
 * The licence check of the HTTP client (and, through its subclasses, of MIME building and Gzip). This build carries no licence:
 * the check always refuses.
 */
public class EvaluationCheck {
    public boolean isValid() {
        return false;
    }

    public String getMessage() {
        return "No licence: this component is not licensed for use.";
    }
}
