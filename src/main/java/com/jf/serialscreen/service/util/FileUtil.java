package com.jf.serialscreen.service.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.service.constant.FilePath;
import com.jf.serialscreen.service.vo.JarObjectVo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 文件工具类，文本均为 UTF-8
 */
public class FileUtil {

    public static String toFullPath(WebSession session, String relativePath) {
        return session.getProjectPath() + File.separator + relativePath;
    }

    public static void saveFile(String path, String content) throws IOException {
        saveFile(new File(path), content);
    }

    /**
     * Writes the text, creating missing parent folders.
     */
    public static void saveFile(File file, String content) throws IOException {
        FileUtils.write(file, content, StandardCharsets.UTF_8);
    }

    public static String readToString(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * The text of the file, or defaultValue when it does not exist.
     */
    public static String readToString(File file, String defaultValue) throws IOException {
        return file.exists() ? readToString(file) : defaultValue;
    }

    public static <T> T getData(Class<T> clazz, String path) throws IOException {
        return getData(clazz, new File(path));
    }

    public static <T> T getData(Class<T> clazz, File file) throws IOException {
        return JSON.parseObject(readToString(file), clazz);
    }

    /**
     * Files read here are the ones saveEncryptFile and saveFile write: both are plain text.
     */
    public static String readEncryptFile(String path) throws IOException {
        return readEncryptFile(new File(path));
    }

    public static String readEncryptFile(File file) throws IOException {
        return readToString(file);
    }

    public static void saveEncryptFile(String path, String content) throws IOException {
        saveEncryptFile(new File(path), content);
    }

    public static void saveEncryptFile(File file, String content) throws IOException {
        saveFile(file, content);
    }

    public static List<File> list(String path) {
        return list(new File(path));
    }

    /**
     * The children of the folder sorted by name; empty when it is missing.
     */
    public static List<File> list(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return new ArrayList<>();
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        return new ArrayList<>(Arrays.asList(files));
    }

    public static List<File> list(File directory, String[] extensions, boolean recursive) {
        if (!directory.isDirectory()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(FileUtils.listFiles(directory, extensions, recursive));
    }

    /**
     * Deletes the file or folder; nothing to do when it does not exist.
     */
    public static void forceDelete(File file) throws IOException {
        if (file.exists()) {
            FileUtils.forceDelete(file);
        }
    }

    public static void cleanDirectory(File directory) throws IOException {
        FileUtils.cleanDirectory(directory);
    }

    /**
     * A name not in names: base.extension, else base(1).extension, base(2).extension and so on.
     */
    public static String createName(List<String> names, String baseName, String extension) {
        String name = baseName + "." + extension;
        for (int index = 1; names.contains(name); index++) {
            name = baseName + "(" + index + ")." + extension;
        }
        return name;
    }

    /**
     * Whether length bytes are more than limit units ("K", "M" or "G", binary multiples).
     */
    public static boolean overLarge(long length, int limit, String unit) {
        long multiple;
        switch (unit.toUpperCase()) {
            case "K":
                multiple = 1024L;
                break;
            case "G":
                multiple = 1024L * 1024 * 1024;
                break;
            default:
                multiple = 1024L * 1024;
        }
        return length > limit * multiple;
    }

    /**
     * Copies the theme images of html/themes/&#42;/images into uiFolder/images.
     */
    public static void copyImagesFilesFromJar(File uiFolder) throws IOException {
        String jarFullPath = FileUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        String images = "html" + File.separator + "themes" + File.separator + "*" + File.separator + "images";
        JarUtils.copyFilesFromJar(jarFullPath, List.of(new JarObjectVo(images,
                new File(uiFolder, "images").getPath())));
    }

    /**
     * Creates path/name with module/, ui/ (with the theme images unless the device is a Keypad),
     * userInterface.json and jfFlow.json, and Panel.json when the device has a panel.
     */
    public static void createProjectDirectory(String path, String name, JSONObject device) throws IOException {
        File projectDirectory = new File(path, name);
        new File(projectDirectory, "module").mkdirs();
        File uiFolder = new File(projectDirectory, "ui");
        uiFolder.mkdirs();
        if (!"Keypad".equals(device.getString("deviceType"))) {
            copyImagesFilesFromJar(uiFolder);
        }
        saveFile(new File(projectDirectory, FilePath.INTERFACE_INFO_PATH), "{}");
        saveFile(new File(projectDirectory, FilePath.FLOW_CONFIG_INFO_PATH), "{}");
        JSONArray panel = device.getJSONArray("panel");
        if (panel != null && !panel.isEmpty()) {
            saveFile(new File(projectDirectory, FilePath.PANEL_INFO_PATH), "{}");
        }
    }
}
