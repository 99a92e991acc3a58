package com.jf.serialscreen.core.util;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.lang3.StringUtils;

/**
 * Zip helpers on zip4j; a blank password means no encryption, otherwise ZIP_STANDARD.
 */
public class ZipUtil {

    /**
     * Zips srcDir with its root folder as &lt;srcDir&gt;.zip beside it.
     */
    public static String zip(String srcDir, String password) throws IOException {
        return zip(null, srcDir, new File(srcDir).getParent(), password);
    }

    /**
     * Zips srcDir with its root folder as destDir/name.zip.
     */
    public static String zip(String name, String srcDir, String destDir, String password) throws IOException {
        return zip(name, srcDir, destDir, true, password);
    }

    /**
     * Zips srcDir as destDir/name.zip (name null: the folder's name) and returns the zip's path.
     */
    public static String zip(String name, String srcDir, String destDir, boolean includeRootFolder, String password)
            throws IOException {
        File srcFolder = new File(srcDir);
        String zipName = (name == null ? srcFolder.getName() : name) + ".zip";
        File zip = new File(destDir, zipName);
        ZipParameters parameters = new ZipParameters();
        parameters.setIncludeRootFolder(includeRootFolder);
        if (StringUtils.isNotBlank(password)) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        }
        try (ZipFile zipFile = new ZipFile(zip, StringUtils.isBlank(password) ? null : password.toCharArray())) {
            zipFile.addFolder(srcFolder, parameters);
        }
        return zip.getPath();
    }

    public static File[] unzip(String zip, String destDir, String password) throws IOException {
        return unzip(new File(zip), destDir, password);
    }

    /**
     * Extracts every entry into destDir and returns them all, folders and nested files alike.
     */
    public static File[] unzip(File zip, String destDir, String password) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip, StringUtils.isBlank(password) ? null : password.toCharArray())) {
            zipFile.extractAll(destDir);
            return zipFile.getFileHeaders().stream()
                    .map(header -> new File(destDir, header.getFileName()))
                    .toArray(File[]::new);
        }
    }
}
