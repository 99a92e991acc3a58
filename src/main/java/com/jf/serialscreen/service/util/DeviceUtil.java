/*
 * Holds the device catalogue, loaded once when the class is initialised. The catalogue comes from
 * a non-blank device.json.data system property if one is set; otherwise it comes from
 * data/device.json inside the jar or on the classpath. The lookups by code or by name return
 * independent copies of the first matching entry, or an empty object when nothing matches.
 * getDevices returns the shared list itself.
 */
package com.jf.serialscreen.service.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.util.List;

import org.springframework.util.ResourceUtils;

public class DeviceUtil {

    /**
     * Filled only by the static block below; every caller shares this instance.
     */
    private static final JSONArray devices = new JSONArray();

    static {
        try {
            /* 加载硬件集合 */
            String customJsonData = System.getProperty("device.json.data");
            // A non-blank property value is parsed as the JSON text itself, not as a file path.
            if(customJsonData == null || customJsonData.trim().isEmpty()) {
                String jarFullPath = DeviceUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
                // A path ending in .jar means the program runs packaged, so the file is read as a
                // jar entry. Otherwise it is read from the classpath as a file.
                if (jarFullPath.endsWith(".jar")) {
                    String deviceJsonText = JarUtils.readJarFile(jarFullPath, "data" + File.separator + "device.json");
                    devices.addAll(JacksonSingleton.toObjectList(deviceJsonText, new TypeReference<List<Object>>() {
                    }));
                } else {
                    File deviceJsonFile = ResourceUtils.getFile("classpath:data" + File.separator + "device.json");
                    String deviceJsonText = FileUtil.readToString(deviceJsonFile);
                    devices.addAll(JacksonSingleton.toObjectList(deviceJsonText, new TypeReference<List<Object>>() {
                    }));
                }
            } else {
                devices.addAll(JacksonSingleton.toObjectList(customJsonData, new TypeReference<List<Object>>() {
                }));
            }
        } catch (Exception e) {
            // Any loading failure makes class initialisation fail, so every later use of
            // DeviceUtil fails too.
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取硬件信息的集合
     */
    public static JSONArray getDevices() {
        /* 把硬件信息返回 */
        return devices;
    }

    @Deprecated
    public static JSONObject getDevice(String deviceCode) {
        // A linear scan where the first match wins. A null deviceCode throws on the first entry.
        for (int i = 0; i < devices.size(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (deviceCode.equals(device.getString("code"))) {
                // Round-tripping the entry through JSON text gives a copy, so callers can change
                // it without altering the catalogue; OrderedField keeps the key order.
                return JSON.parseObject(device.toJSONString(), Feature.OrderedField);
            }
        }
        return new JSONObject();
    }

    /**
     * 通过设备名称获取设备对应的设备驱动信息，找不到时返回空对象
     */
    public static JSONObject getDeviceByName(String deviceName) {
        // A linear scan that matches on "name" and returns the first hit. A null deviceName throws
        // on the first entry.
        for (int i = 0; i < devices.size(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (deviceName.equals(device.getString("name"))) {
                return JSON.parseObject(device.toJSONString(), Feature.OrderedField);
            }
        }
        // A miss returns an empty object rather than null, so callers must check the fields they
        // read.
        return new JSONObject();
    }

}
