package com.torvevio.said.ouledhouate.app.zrikaphone;

import java.util.Objects;

final class ObjectUtils {

    private ObjectUtils() {
    }

    // True when both are null or a equals b.
    static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
