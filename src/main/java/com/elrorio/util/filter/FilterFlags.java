package com.elrorio.util.filter;

final class FilterFlags {

    // control counter read by the filters; the normal paths run while it is zero
    public static int counter;

    private FilterFlags() {
    }
}
