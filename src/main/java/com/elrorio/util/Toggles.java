package com.elrorio.util;

/**
 * Opaque switches read across the library (always false) and the argument checks the library calls.
 */
public final class Toggles {
    public static boolean flag;
    public static boolean state;
    public static boolean enabled;
    public static boolean toggle;

    private Toggles() {
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    public static void requireNonNull(Object value) {
        checkNotNull(value);
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkMinimum(long value, long minimum, String message) {
        checkArgument(value >= minimum, message);
    }

    public static void checkLowerBound(long value, long minimum, String message) {
        checkMinimum(value, minimum, message);
    }

    public static void checkAboveMinimum(long value, long minimum, String message) {
        checkArgument(value > minimum, message);
    }

    public static void checkRange(byte[] array, int offset, int length) {
        checkNotNull(array);
        if (offset < 0 || length < 0 || offset + length > array.length) {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length + ", array length " + array.length);
        }
    }

    public static void checkString(String value) {
        checkNotNull(value);
        checkArgument(!value.isEmpty(), "empty string");
    }
}
