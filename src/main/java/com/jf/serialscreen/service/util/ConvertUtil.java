/*
 * Static steps that move a saved project on disk from one file format to the next. Each convert_N
 * reads the project file, the interface-info file or the flow-config file under the project
 * directory, rewrites some fields and saves the result back. Device details come from DeviceUtil.
 * Later steps depend on what earlier ones write: convert_4 looks the device up by the deviceCode
 * that convert_3 adds, and convert_7 and convert_8 look it up by the deviceName that convert_6
 * adds. From convert_5 on, UIInfo is read as the array that convert_4 produces.
 */
package com.jf.serialscreen.service.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.jf.serialscreen.service.constant.FilePath;
import com.jf.serialscreen.service.info.BrandInfo;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.vo.JarObjectVo;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConvertUtil {

    /**
     * 从工程信息的device节点中取出code，写入deviceCode字段
     *
     * @param projectFullPath 工程文件路径
     * @throws Exception
     */
    public static void convert_3(String projectFullPath, String projectDirectory, int projectVersion,
            int currentIdeVersion) throws Exception {
        // Reads the project file as a plain JSON object, so every key in it is carried into the
        // rewritten file.
        JSONObject projectInfo = FileUtil.getData(JSONObject.class, projectFullPath);
        JSONObject device = projectInfo.getJSONObject("device");
        // The device node is a precondition: if it is missing, getJSONObject returns null and the
        // call on this line throws a NullPointerException.
        String code = device.getString("code");
        projectInfo.put("deviceCode", code);
        // Rewrites the whole project file; the original device node stays in place next to the new
        // deviceCode.
        FileUtil.saveFile(projectFullPath, JSONObject.toJSONString(projectInfo));
    }

    /**
     * 转换用户交互信息结构，并复制默认图片到工程目录
     *
     * @param projectFullPath 工程文件路径
     * @throws Exception
     */
    public static void convert_4(String projectFullPath, String projectDirectory, int projectVersion,
            int currentIdeVersion) throws Exception {
        /* 读取交互信息 */
        String userInterface = projectDirectory + File.separator + FilePath.INTERFACE_INFO_PATH;
        // In the old layout this file holds a single UIInfo object, an Info object and the Page,
        // SubPage and Window arrays at top level.
        JSONObject userInterfaceJson = FileUtil.getData(JSONObject.class, userInterface);
        /* 获取工程信息 */
        ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, projectFullPath);
        /* 获取工程设备信息 */
        JSONObject device = DeviceUtil.getDevice(projectInfo.getDeviceCode());
        /* 获取设备类型 */
        boolean isKeypad = "Keypad".equals(device.getString("deviceType"));
        // getDevice returns an empty object for an unknown code, so deviceType is null and the
        // device is treated as not a keypad. A null deviceCode throws inside getDevice. For
        // keypads the old content is dropped and the file becomes an empty object.
        if (isKeypad) { // kpp文件转换
            FileUtil.saveFile(userInterface, "{}");
        } else { // 用户交互信息
            /* 原用户交互中的"UIInfo"数据 */
            JSONObject uiInfoJson = userInterfaceJson.getJSONObject("UIInfo");
            /* 创建新用户交互中"UIInfo"数据 */
            JSONObject fUIInfoJson = new JSONObject();
            // The new UIInfo is an array, and the old single object becomes its only element;
            // later steps rely on this when they read UIInfo with getJSONArray and take element 0.
            JSONArray fUIInfoArray = new JSONArray();
            /* 页面id */
            fUIInfoJson.put("id", uiInfoJson.getString("id"));
            /* 页面名称 */
            fUIInfoJson.put("name", uiInfoJson.getString("name"));
            /* 页面验证码 */
            fUIInfoJson.put("authCode", uiInfoJson.getString("authCode"));
            /* 页面类型 */
            fUIInfoJson.put("screenUI", uiInfoJson.getBooleanValue("screenUI"));
            // The element goes into the array before it is complete. Because the array holds the
            // same object, the isDel, page size and pageTree values added below still appear in
            // the saved output.
            fUIInfoArray.add(fUIInfoJson);

            /* 原用户交互中的"Info"数据 */
            JSONObject infoJson = userInterfaceJson.getJSONObject("Info");
            /* 创建新用户交互中"Info"数据 */
            JSONObject fInfoJson = new JSONObject();
            /* 系统标识号 */
            fInfoJson.put("SysNo", infoJson.getString("SysNo"));
            /* 页面总页数 */
            fInfoJson.put("TabNumber", infoJson.getString("TabNumber"));

            /* 当前页面是否已删除 */
            fUIInfoJson.put("isDel", false);
            // getIntValue gives 0 for a missing size, and convert_7 later treats 0 as unset and
            // fills it from the device's default screen.
            fUIInfoJson.put("pageHeight", infoJson.getIntValue("pageHeight"));
            fUIInfoJson.put("pageWidth", infoJson.getIntValue("pageWidth"));
            /* 创建新用户交互中"pageTree"数据 */
            JSONObject pageTree = new JSONObject();

            /* 原用户交互中的"Page"数据 */
            JSONArray pageArray = userInterfaceJson.getJSONArray("Page");
            /* 原用户交互中的"SubPage"数据 */
            JSONArray subPageArray = userInterfaceJson.getJSONArray("SubPage");
            /* 原用户交互中的"Window"数据 */
            JSONArray windowArray = userInterfaceJson.getJSONArray("Window");
            // The three arrays are moved unchanged under pageTree; any array that is absent
            // becomes null there.
            pageTree.put("Page", pageArray);
            pageTree.put("SubPage", subPageArray);
            pageTree.put("Window", windowArray);
            fUIInfoJson.put("pageTree", pageTree);
            // The new top-level keys are "info" (lower case) and "UIInfo". None of the other old
            // top-level keys are written back.
            FileUtil.saveFile(userInterface, JSONObject.toJSONString(Map.of("info", fInfoJson, "UIInfo", fUIInfoArray)));
        }
        // Runs for keypad and non-keypad devices alike.
        copyDefaultImageDirectoryToProjectImageDirectory(projectDirectory);
    }

    /**
     * 将jar文件中的图片复制到当前工程目录下
     *
     * @param projectPath 工程目录
     * @throws IOException io异常
     */
    private static void copyDefaultImageDirectoryToProjectImageDirectory(String projectPath) throws IOException {
        // This is the location this class was loaded from, which is the jar when the program runs
        // packaged.
        String jarFullPath = ConvertUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // The target is <project>/ui/images.
        String projectImagePath = projectPath + File.separator + "ui" + File.separator + "images";
        JarUtils.copyFilesFromJar(jarFullPath, List.of(new JarObjectVo("html"
                + File.separator + "themes"
                + File.separator + "*"
                + File.separator + "images", projectImagePath)));
    }

    /**
     * 工程增加brand字段，并把UIInfo中的authCode写入相关模块的私有属性
     *
     * @param projectFullPath 工程文件路径
     * @throws Exception
     */
    public static void convert_5(String projectFullPath, String projectDirectory, int projectVersion,
            int currentIdeVersion) throws Exception {
        /* 写入brand字段 */
        {
            // The brand from BrandInfo overwrites any brand already stored in the project file.
            ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, projectFullPath);
            projectInfo.setBrand(BrandInfo.getBrand());
            FileUtil.saveFile(projectFullPath, JSONObject.toJSONString(projectInfo));
        }
        /* 获取UIInfo节点数据 */
        {
            // The rest of the method is independent of the brand step and works only on the
            // interface and flow-config files.
            String userInterface = projectDirectory + File.separator + FilePath.INTERFACE_INFO_PATH;
            JSONObject userInterfaceJson = FileUtil.getData(JSONObject.class, userInterface);
            JSONArray uiInfos = userInterfaceJson.getJSONArray("UIInfo");
            /* 防止uiInfos为null */
            if (uiInfos != null && !uiInfos.isEmpty()) {
                // Only the first UIInfo element supplies the authCode; after convert_4 that
                // element is the only one.
                JSONObject uiInfo = uiInfos.getJSONObject(0);
                String authCode = uiInfo.getString("authCode");
                // If authCode is blank or missing, the flow-config file is not touched.
                if (StringUtils.isNotBlank(authCode)) {
                    /* 获取卡片内容 */
                    File flowConfigFile = new File(projectDirectory + File.separator + FilePath.FLOW_CONFIG_INFO_PATH);
                    // "{}" is passed as the default text, which parses to an object without
                    // "data", so nothing is saved.
                    String flowConfigStr = FileUtil.readToString(flowConfigFile, "{}");
                    JSONObject flowConfig = JSONObject.parseObject(flowConfigStr);
                    /* 获取数据 */
                    if (flowConfig.containsKey("data")) {
                        JSONObject data = flowConfig.getJSONObject("data");
                        if (data.containsKey("work")) {
                            // The file is saved only when both data and data.work exist.
                            JSONArray works = data.getJSONArray("work");
                            for (int i = 0; i < works.size(); i++) {
                                JSONObject work = works.getJSONObject(i);
                                // Only these nine Item/Module types receive the code; every other
                                // work entry is left unchanged.
                                if ("ActionItem".equals(work.getString("type")) ||
                                        "ActionModule".equals(work.getString("type")) ||
                                        "MatrixModule".equals(work.getString("type")) ||
                                        "NavigationItem".equals(work.getString("type")) ||
                                        "NavigationModule".equals(work.getString("type")) ||
                                        "OutputItem".equals(work.getString("type")) ||
                                        "OutputModule".equals(work.getString("type")) ||
                                        "PropertyItem".equals(work.getString("type")) ||
                                        "PropertyModule".equals(work.getString("type"))) {
                                    // Each matching work must have a properties object; if it is
                                    // null, the access on the next line throws.
                                    JSONObject properties = work.getJSONObject("properties");
                                    JSONObject privateObj;
                                    // A private object is created when it is missing. Any authCode
                                    // already in it is overwritten.
                                    if ((privateObj = properties.getJSONObject("private")) == null) {
                                        properties.put("private", privateObj = new JSONObject());
                                    }
                                    privateObj.put("authCode", authCode);
                                }
                            }
                            // Saved once, after all works have been updated.
                            FileUtil.saveFile(flowConfigFile, JSONObject.toJSONString(flowConfig));
                        }
                    }
                }
            }
        }
    }

    /**
     * 在工程信息上增加deviceName
     *
     * @param projectFullPath 工程文件路径
     * @throws Exception
     */
    public static void convert_6(String projectFullPath, String projectDirectory, int projectVersion,
            int currentIdeVersion) throws Exception {
        /* 读取工程信息 */
        ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, projectFullPath);
        /* 获取设备信息 */
        JSONObject device = DeviceUtil.getDevice(projectInfo.getDeviceCode());
        // getDevice never returns null here. When no device matches, it returns an empty object,
        // so deviceName is set to null.
        if (device != null) {
            projectInfo.setDeviceName(device.getString("name"));
        }
        // The project file is saved whether or not a name was found.
        FileUtil.saveFile(projectFullPath, JSONObject.toJSONString(projectInfo));
    }

    /**
     * 工程配置增加槽位slot信息 <br/>
     * 补全页面宽高，图片组件的border、shadow移入status状态中，websocket模块设置protocol
     *
     * @param projectFullPath   工程文件路径
     * @param projectDirectory  工程路径
     * @param projectVersion    工程版本
     * @param currentIdeVersion ide版本
     * @throws Exception
     */
    public static void convert_7(String projectFullPath, String projectDirectory, int projectVersion,
            int currentIdeVersion) throws Exception {
        /* 写入slot字段 */
        ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, projectFullPath);
        // Every converted project gets slot 1, replacing any earlier value.
        projectInfo.setSlot(1);
        FileUtil.saveFile(projectFullPath, JSONObject.toJSONString(projectInfo));
        /* 调整UI信息 */
        {
            /* 获取UIInfo节点数据 */
            String userInterface = projectDirectory + File.separator + FilePath.INTERFACE_INFO_PATH;
            JSONObject userInterfaceJson = FileUtil.getData(JSONObject.class, userInterface);
            JSONArray uiInfos = userInterfaceJson.getJSONArray("UIInfo");
            /* 获取工程设备信息 */
            JSONObject device = DeviceUtil.getDeviceByName(projectInfo.getDeviceName());
            // JSONPath.eval returns null when any segment is missing, for example on the empty
            // object returned for an unknown device name. In that case sizeObj stays null and page
            // sizes are left alone. A null deviceName throws inside getDeviceByName.
            Object sizeEval = JSONPath.eval(device, "$.uiInfo.default.screen[0]");
            JSONObject sizeObj = sizeEval == null ? null : (JSONObject) JSONObject.toJSON(sizeEval);
            /* 修改每一个ui的宽高信息 */
            if (uiInfos != null) {
                File uiDirectory = new File(projectDirectory, "ui");
                for (int i = 0; i < uiInfos.size(); i++) {
                    JSONObject uiInfo = uiInfos.getJSONObject(i);
                    /* 填写遗漏的宽高信息 */
                    {
                        if (sizeObj != null) {
                            int pageWidth = uiInfo.getIntValue("pageWidth");
                            int pageHeight = uiInfo.getIntValue("pageHeight");
                            // If either side is 0, both are replaced. For example, 800x0 with a
                            // default screen of 1024x600 becomes 1024x600.
                            if (pageWidth == 0 || pageHeight == 0) {
                                uiInfo.put("pageWidth", sizeObj.getIntValue("width"));
                                uiInfo.put("pageHeight", sizeObj.getIntValue("height"));
                            }
                        }
                    }
                    /* 修改自定义模块ui信息 */
                    {
                        String uiId = uiInfo.getString("id");
                        // Each UI has its own widget file at ui/<id>.
                        File uiInfoProperties = new File(uiDirectory, uiId);
                        JSONObject uiInfoPropertiesJson = JSONObject.parseObject(FileUtil.readEncryptFile(uiInfoProperties));
                        // Every top-level value must be a JSON object that maps widget type names
                        // to arrays; any other value makes the cast throw.
                        for (Map.Entry<String, Object> uiEntry : uiInfoPropertiesJson.entrySet()) {
                            JSONObject widgetValues = (JSONObject) uiEntry.getValue();
                            for (Map.Entry<String, Object> widgetEntry : widgetValues.entrySet()) {
                                String widgetType = widgetEntry.getKey();
                                if ("Images".equals(widgetType)) { /* 图片组件 */
                                    JSONArray imagesArray = (JSONArray) widgetEntry.getValue();
                                    for (int j = 0; j < imagesArray.size(); j++) {
                                        JSONObject imagesObject = imagesArray.getJSONObject(j);
                                        JSONObject properties = imagesObject.getJSONObject("properties"); // public properties
                                        JSONObject border = properties.getJSONObject("border");
                                        JSONObject shadow = properties.getJSONObject("shadow");
                                        // Builds the path status.configure."0".state."0" level by
                                        // level. Only missing levels are created; existing ones
                                        // are reused.
                                        if (!properties.containsKey("status")) properties.put("status", new JSONObject());
                                        JSONObject status = properties.getJSONObject("status");
                                        if (!status.containsKey("configure")) status.put("configure", new JSONObject());
                                        JSONObject configure = status.getJSONObject("configure");
                                        if (!configure.containsKey("0"))
                                            configure.put("0", new JSONObject());
                                        JSONObject configure0 = configure.getJSONObject("0");
                                        if (!configure0.containsKey("state")) configure0.put("state", new JSONObject());
                                        JSONObject state = configure0.getJSONObject("state");
                                        if (!state.containsKey("0")) state.put("0", new JSONObject());
                                        JSONObject state0 = state.getJSONObject("0");
                                        // A missing border or shadow is stored as null, and
                                        // fastjson's default serialization leaves null entries
                                        // out.
                                        state0.put("border", border);
                                        state0.put("shadow", shadow);
                                        properties.remove("border");
                                        properties.remove("shadow");
                                    }
                                }
                            }
                        }
                        // Each UI's widget file is written back right after its widgets are
                        // converted.
                        FileUtil.saveFile(uiInfoProperties, uiInfoPropertiesJson.toJSONString());
                    }
                }
                // The interface file is saved only when UIInfo exists.
                FileUtil.saveFile(userInterface, userInterfaceJson.toJSONString());
            }
            /* websocket模块的私有属性protocol设为ws */
            {
                // This part runs whether or not UIInfo was present.
                String flowConfigPath = projectDirectory + File.separator + FilePath.FLOW_CONFIG_INFO_PATH;
                JSONObject flowConfigJson = FileUtil.getData(JSONObject.class, flowConfigPath);
                Object workEval = JSONPath.eval(flowConfigJson, "$.data.work");
                // A null result means data.work is missing; in that case the flow config is not
                // rewritten.
                JSONArray works = workEval == null ? null : (JSONArray) JSONObject.toJSON(workEval);
                if (works != null) {
                    for (int i = 0; i < works.size(); i++) {
                        JSONObject work = works.getJSONObject(i);
                        if ("WebsocketClientModule".equals(work.getString("type"))) {
                            JSONObject properties = work.getJSONObject("properties");
                            // Unlike convert_5, missing properties and private objects are created
                            // here instead of causing an exception.
                            if (properties == null) {
                                properties = new JSONObject();
                                work.put("properties", properties);
                            }
                            JSONObject privateJson = properties.getJSONObject("private");
                            if (privateJson == null) {
                                privateJson = new JSONObject();
                                properties.put("private", privateJson);
                            }
                            // Every websocket client module ends up with protocol "ws", whatever
                            // value it had before.
                            privateJson.put("protocol", "ws");
                        }
                    }
                    FileUtil.saveFile(flowConfigPath, flowConfigJson.toJSONString());
                }
            }
        }
    }

    /**
     * 复制默认图片到工程目录<br/>
     * TS06R设备给UIInfo增加pageOrientation数据
     *
     * @param projectFullPath   工程文件路径
     * @param projectDirectory  工程路径
     * @param projectVersion    工程版本
     * @param currentIdeVersion ide版本
     * @throws Exception
     */
    public static void convert_8(String projectFullPath, String projectDirectory, int projectVersion,
            int currentIdeVersion) throws Exception {
        {
            /* 将jar中的图片复制到工程的image目录中 */
            copyDefaultImageDirectoryToProjectImageDirectory(projectDirectory);
        }
        /* TS06R设备补充pageOrientation */
        {
            /* 获取工程设备信息 */
            ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, projectFullPath);
            // An unknown device name yields an empty object, so code is null and the orientation
            // step is skipped.
            JSONObject device = DeviceUtil.getDeviceByName(projectInfo.getDeviceName());
            String code = device.getString("code");
            if ("TS06R".equals(code)) {
                String userInterfacePath = projectDirectory + File.separator + FilePath.INTERFACE_INFO_PATH;
                JSONObject userInterfaceJson = FileUtil.getData(JSONObject.class, userInterfacePath);
                JSONArray uiInfos = userInterfaceJson.getJSONArray("UIInfo");
                if (uiInfos != null) {
                    for (int i = 0; i < uiInfos.size(); i++) {
                        JSONObject uiInfo = uiInfos.getJSONObject(i);
                        // Only missing orientations are set; existing values are kept.
                        if (!uiInfo.containsKey("pageOrientation")) {
                            uiInfo.put("pageOrientation", "landscape-primary");
                        }
                    }
                }
                // Saved for TS06R devices even when UIInfo is absent, in which case the content is
                // unchanged.
                FileUtil.saveFile(userInterfacePath, userInterfaceJson.toJSONString());
            }
        }
    }

    /**
     * 给UIInfo补充默认theme，并将jar中的图片复制到ui目录
     *
     * @param projectFullPath   工程文件路径
     * @param projectDirectory  工程路径
     * @param projectVersion    工程版本
     * @param currentIdeVersion ide版本
     * @throws Exception
     */
    public static void convert_9(String projectFullPath, String projectDirectory, int projectVersion,
            int currentIdeVersion) throws Exception {
        /* (1) 给模块/接口属性 UIInfo -> theme属性 */
        {
            String userInterfacePath = projectDirectory + File.separator + FilePath.INTERFACE_INFO_PATH;
            JSONObject userInterfaceJson = FileUtil.getData(JSONObject.class, userInterfacePath);
            JSONArray uiInfos = userInterfaceJson.getJSONArray("UIInfo");
            if (uiInfos != null) {
                for (int i = 0; i < uiInfos.size(); i++) {
                    JSONObject uiInfo = uiInfos.getJSONObject(i);
                    String theme = uiInfo.getString("theme");
                    // A blank or missing theme becomes DimensionalView; any other value is kept.
                    if (StringUtils.isBlank(theme)) {
                        uiInfo.put("theme", "DimensionalView");
                    }
                }
            }
            // The file is saved even when UIInfo is absent.
            FileUtil.saveFile(userInterfacePath, userInterfaceJson.toJSONString());
            /* (2) 将jar文件中的图片复制给工程目录 */
            File uiFolder = new File(projectDirectory, "ui");
            // Unlike convert_4 and convert_8, the target here is the project's ui folder, and the
            // copy is done by FileUtil instead of JarUtils.
            FileUtil.copyImagesFilesFromJar(uiFolder);
        }
    }

}
