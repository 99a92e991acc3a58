/*
 * Names the three JSON files of a project folder that CacheDataUtil resolves through
 * FileUtil.toFullPath.
 */
package com.jf.serialscreen.service.constant;

/**
 * 工程文件的相对路径（相对工程目录）
 */
public class FilePath {

    public static final String INTERFACE_INFO_PATH = "userInterface.json";

    public static final String PANEL_INFO_PATH = "Panel.json";

    public static final String FLOW_CONFIG_INFO_PATH = "jfFlow.json";
}
