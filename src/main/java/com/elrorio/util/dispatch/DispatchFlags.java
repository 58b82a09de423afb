package com.elrorio.util.dispatch;

final class DispatchFlags {

    // control flag read by the dispatcher; the normal paths run while it is false
    public static boolean flag;

    private DispatchFlags() {
    }
}
