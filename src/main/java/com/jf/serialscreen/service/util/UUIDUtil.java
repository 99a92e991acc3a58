package com.jf.serialscreen.service.util;

import java.util.UUID;

public class UUIDUtil {

    /**
     * A random UUID without dashes.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
