package com.jf.serialscreen.service.util;

import com.jf.serialscreen.core.util.ZipUtil;

import java.io.IOException;

/**
 * Packs a project's source for a package.
 */
public class SerialPacker {

    /**
     * Zips the project folder with its root folder as destDir/name.zip and returns its path.
     */
    public static String pack(String name, String srcDir, String destDir, String password) throws IOException {
        return ZipUtil.zip(name, srcDir, destDir, password);
    }
}
