/*
 * Hashes a file's bytes with Spring's DigestUtils, streaming from disk and closing the stream
 * afterward; a missing or unreadable file raises IOException.
 */
package com.jf.serialscreen.service.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.util.DigestUtils;

public class MD5Util {

    /**
     * The MD5 of the file's content in hex.
     */
    public static String md5HashCode(String filePath) throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(filePath))) {
            return DigestUtils.md5DigestAsHex(in);
        }
    }
}
