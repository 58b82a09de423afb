package com.elrorio.util;

/**
 * Argument checks as the HTTP client calls them; the work is done by {@link Toggles}.
 */
public final class ArgumentChecks {
    private ArgumentChecks() {
    }

    /**
     * These methods only forward; Toggles decides what fails and how.
     */
    public static void checkNotNull(Object value) {
        Toggles.checkNotNull(value);
    }

    public static void checkAtLeast(long value, long minimum, String message) {
        Toggles.checkMinimum(value, minimum, message);
    }

    public static void checkGreaterThan(long value, long bound, String message) {
        Toggles.checkAboveMinimum(value, bound, message);
    }
}
