package com.elrorio.util;

import java.util.ArrayList;
import java.util.List;

public final class Lists {
    private Lists() {
    }

    public static <T> List<T> newList() {
        return new ArrayList<>();
    }
}
