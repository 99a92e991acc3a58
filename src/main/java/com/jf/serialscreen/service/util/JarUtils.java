/*
 * Finds files in a jar or an unpacked classes folder by "/"-separated entry name, then copies or
 * lists the ones under folder patterns. listFiles gives every file name from either kind of
 * source. matches tests a name's leading segments against a pattern that toEntryName turned from a
 * platform path into "/" form, with "*" matching any one segment. copyFilesFromJar writes each
 * match below its target, keeping the part of the path past the pattern, and reads it from the
 * open JarFile or straight from the folder. listFileNames keeps only the direct children of a
 * matched folder.
 */
package com.jf.serialscreen.service.util;

import com.jf.serialscreen.service.vo.JarObjectVo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Reads resources from the program's jar, or from its classes folder when not run from a jar.
 */
public class JarUtils {

    public static String readJarFile(String jarPath, String entryName) throws IOException {
        // The entry stream and the jar both close when the try ends, after the whole text has been
        // read.
        try (JarFile jarFile = new JarFile(jarPath);
             InputStream in = jarFile.getInputStream(jarFile.getJarEntry(toEntryName(entryName)))) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * Copies the files under each source folder into its target, keeping their sub folders. A "*"
     * segment of a source matches any one folder.
     */
    public static void copyFilesFromJar(String jarPath, List<JarObjectVo> jarObjects) throws IOException {
        File jar = new File(jarPath);
        // The entry list is taken once and reused for every source pattern.
        List<String> entries = listFiles(jarPath);
        // A null resource is allowed in try-with-resources and is simply not closed, so for a
        // classes folder jarFile stays null and entries are read as plain files.
        try (JarFile jarFile = jar.isFile() ? new JarFile(jar) : null) {
            for (JarObjectVo jarObject : jarObjects) {
                String[] pattern = toEntryName(jarObject.getSource()).split("/");
                for (String entry : entries) {
                    String[] segments = entry.split("/");
                    if (matches(pattern, segments)) {
                        String relative = String.join(File.separator,
                                List.of(segments).subList(pattern.length, segments.length));
                        try (InputStream in = jarFile == null ? Files.newInputStream(new File(jar, entry).toPath())
                                : jarFile.getInputStream(jarFile.getJarEntry(entry))) {
                            FileUtils.copyInputStreamToFile(in, new File(jarObject.getTarget(), relative));
                        }
                    }
                }
            }
        }
    }

    /**
     * The names of the files whose folder matches the pattern, e.g. html/themes/&#42;/images.
     */
    public static List<String> listFileNames(String jarPath, String source) throws IOException {
        String[] pattern = toEntryName(source).split("/");
        return listFiles(jarPath).stream().map(entry -> entry.split("/"))
                .filter(segments -> segments.length == pattern.length + 1 && matches(pattern, segments))
                .map(segments -> segments[segments.length - 1]).collect(Collectors.toList());
    }

    private static boolean matches(String[] pattern, String[] segments) {
        // A name needs at least one segment past the pattern, so the folder itself or a shorter
        // name never matches.
        if (segments.length <= pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!"*".equals(pattern[i]) && !pattern[i].equals(segments[i])) {
                return false;
            }
        }
        return true;
    }

    private static String toEntryName(String name) {
        return name.replace(File.separatorChar, '/');
    }

    /**
     * Every file of the jar or classes folder, as "/"-separated relative names.
     */
    private static List<String> listFiles(String jarPath) throws IOException {
        File jar = new File(jarPath);
        if (jar.isFile()) {
            try (JarFile jarFile = new JarFile(jar)) {
                // Directory entries are dropped so that only files remain.
                return Collections.list(jarFile.entries()).stream().filter(entry -> !entry.isDirectory())
                        .map(JarEntry::getName).collect(Collectors.toList());
            }
        }
        // Names are made relative to the folder root and put in "/" form, so they compare like jar
        // entry names.
        Path root = jar.toPath();
        try (Stream<Path> paths = Files.walk(root)) {
            return paths.filter(Files::isRegularFile)
                    .map(path -> toEntryName(root.relativize(path).toString())).collect(Collectors.toList());
        }
    }
}
