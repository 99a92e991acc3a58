/*
 * Manages screen projects on disk for the current web session: creating, editing, loading,
 * upgrading, saving under a new name, downloading from a device, and packaging for upload or
 * export. A project is a directory holding a JSON descriptor with the .ea extension plus ui,
 * module and image files; most methods take that directory and descriptor name from the session.
 * Upload and export share one pipeline: buildBin writes runtime files into a bin folder and
 * records each image the pages reference, then buildSource prunes unreferenced images from a
 * project copy and packs it. Upload, download and export each work in a fixed folder under the
 * system temp directory, cleaned or created first and deleted in a finally block.
 */
package com.jf.serialscreen.service.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.core.util.BeanMapper;
import com.jf.serialscreen.core.util.ZipUtil;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.service.component.FileDeletionMonitor;
import com.jf.serialscreen.service.constant.FilePath;
import com.jf.serialscreen.service.info.BrandInfo;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.info.UploadProjectInfoVo;
import com.jf.serialscreen.service.info.VersionInfo;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.util.CacheDataUtil;
import com.jf.serialscreen.service.util.CheckCustomModuleVersionUtil;
import com.jf.serialscreen.service.util.CheckProjectVersionUtil;
import com.jf.serialscreen.service.util.DeviceUtil;
import com.jf.serialscreen.service.util.FileUtil;
import com.jf.serialscreen.service.util.HttpRequestUtil;
import com.jf.serialscreen.service.util.JacksonSingleton;
import com.jf.serialscreen.service.util.JarUtils;
import com.jf.serialscreen.service.util.MD5Util;
import com.jf.serialscreen.service.util.SerialPacker;
import com.jf.serialscreen.service.util.UUIDUtil;
import com.jf.serialscreen.service.vo.JarObjectVo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ResourceUtils;

/**
 * Spring service whose only instance state is its injected collaborators; per-call state comes
 * from SessionUtil, so which project a method works on depends on the session bound to the calling
 * request.
 */
@Service
public class ProjectService {

    private final Logger logger = LoggerFactory.getLogger(ProjectService.class);

    /**
     * Supplies the module list returned by getProjectData and upgrades every custom module after a
     * project conversion.
     */
    @Autowired
    private CustomModuleService moduleService;

    /**
     * Each project opened through getProjectData has its directory registered here.
     */
    @Autowired
    private FileDeletionMonitor fileDeletionMonitor;

    /**
     * 新建工程
     *
     * @param projectInfo 新工程信息
     * @return 结果
     */
    public OperateStatus create(ProjectInfo projectInfo) {
        // 判断工程名称是否重复
        String projectName = projectInfo.getName();
        // The project lives in a new directory named after the project inside the chosen path, so
        // the name check and the parent check both look at path/name and its parent.
        String projectPath = projectInfo.getPath();
        File projectFile = new File(projectPath + File.separator + projectName);
        if (projectFile.exists()) {
            return OperateStatus.failure(Language.getInstance().ProjectNameDuplication);
        }
        // The parent is the chosen path itself, so a path that does not exist is rejected before
        // anything is created.
        if (!projectFile.getParentFile().exists()) {
            return OperateStatus.failure(Language.getInstance().FilePathExist);
        }
        try {
            // The device lookup comes before the directory is created, so the device record is
            // available to build the directory layout.
            JSONObject device = DeviceUtil.getDeviceByName(projectInfo.getDeviceName());
            // 先创建新工程目录
            FileUtil.createProjectDirectory(projectPath, projectName, device);
            // 创建工程名文件
            projectInfo.setId(UUIDUtil.getUUID());
            projectInfo.setBrand(BrandInfo.getBrand());
            // A single Date object sets both timestamps, so a new project starts with identical
            // creation and last-update times.
            Date date = new Date();
            projectInfo.setCreateTime(date);
            projectInfo.setLastUpdateTime(date);
            // 设置工程兼容性相关信息
            projectInfo.setMainVersionCode(VersionInfo.getIdeMainVersionCode());
            projectInfo.setVersionCode(VersionInfo.getIdeVersionCode());
            projectInfo.setIdeCompatibleStartCode(VersionInfo.getIdeCompatibleStartCode());
            projectInfo.setIdeCompatibleEndCode(VersionInfo.getIdeCompatibleEndCode());
            projectInfo.setCmsCompatibleStartCode(VersionInfo.getCmsCompatibleStartCode());
            projectInfo.setCmsCompatibleEndCode(VersionInfo.getCmsCompatibleEndCode());
            // 保存工程信息
            String fullPath = projectPath + File.separator + projectName + File.separator + projectName + ".ea";
            // The descriptor is named after the project, e.g. path /work and name Demo give
            // /work/Demo/Demo.ea, and that full path is what the success status carries.
            FileUtil.saveFile(fullPath, JSON.toJSONString(projectInfo));
            // 成功返回
            return OperateStatus.success(fullPath);
        } catch (AccessDeniedException e) {
            // This catch must stay ahead of the generic one, or a permission failure would surface
            // as a raw exception message instead of the localized NoAccess text.
            return OperateStatus.failure(Language.getInstance().NoAccess);
        } catch (Exception e) {
            logger.error("Create Project Error", e);
            return OperateStatus.failure(e.getMessage());
        }
    }

    /**
     * 编辑工程
     *
     * @param projectInfo 工程信息
     * @return 编辑结果
     * @throws Exception 编辑异常
     */
    public OperateStatus edit(ProjectInfo projectInfo) throws Exception {
        // The session holds the project directory and the descriptor file name with its .ea
        // suffix; the new name in projectInfo has no suffix.
        WebSession session = SessionUtil.getSession();
        // 具体工程路径 - 实际存储的路径 - 带有后缀的工程名称
        String projectPath = session.getProjectPath();
        String projectName = session.getProjectName();
        String projectFullPath = projectPath + File.separator + projectName;
        // Strips the suffix so the names can be compared, e.g. session name Demo.ea gives Demo.
        String oldProjectName = FilenameUtils.getBaseName(projectName);
        String newProjectName = projectInfo.getName();
        // 更新最后修改时间
        projectInfo.setLastUpdateTime(new Date());
        // 如果有修改项目名称
        if (!oldProjectName.equals(newProjectName)) {
            // Only plain files in the project directory are compared, and the current descriptor
            // is removed from the list first, so the collision check covers other .ea files only.
            List<File> files = FileUtil.list(projectPath);
            List<String> names = files.stream().filter(File::isFile).map(File::getName).collect(Collectors.toList());
            names.remove(projectName);
            // Example: renaming Demo to Demo2 checks for Demo2.ea among the remaining files; if it
            // is there the edit is refused and nothing on disk changes.
            newProjectName = newProjectName + ".ea";
            if (names.contains(newProjectName)) {
                // 存在:返回错误信息
                return OperateStatus.failure(Language.getInstance().CurrentProjectExisted);
            } else {
                // Only the descriptor file is renamed; the project directory keeps its name, and
                // the new content is written to the renamed file.
                File projectFile = new File(projectPath + File.separator + newProjectName);
                if (new File(projectFullPath).renameTo(projectFile)) {
                    // 保存工程信息
                    FileUtil.saveFile(projectFile, JSON.toJSONString(projectInfo));
                } else {
                    // A failed rename reports the same localized message as a name collision.
                    return OperateStatus.failure(Language.getInstance().CurrentProjectExisted);
                }
            }
        } else {
            // 保存工程信息
            FileUtil.saveFile(projectFullPath, JSON.toJSONString(projectInfo));
        }
        // The facade receives the old base name so it can locate the project under its previous
        // name.
        ProjectFacade.edit(SessionUtil.getSessionId(), projectPath, oldProjectName, projectInfo);
        // Set after both branches so the session points to the descriptor under its current name,
        // which later calls such as getProjectData use to build the full path.
        session.setProjectName(projectInfo.getName() + ".ea");
        return OperateStatus.success(projectInfo);
    }

    /**
     * 获取工程配置
     *
     * @return 工程配置
     * @throws Exception 获取异常
     */
    public JSONObject getProjectData() throws Exception {
        // Builds the payload the editor loads when a project is opened: session data, ui info,
        // modules, page contents, flow, keypad data and the project descriptor with its device
        // attached.
        WebSession session = SessionUtil.getSession();
        // 具体工程路径
        String projectPath = session.getProjectPath();
        String projectFullPath = projectPath + File.separator + session.getProjectName();
        JSONObject params = new JSONObject();
        // 会话id
        params.put("session", session.getId());
        params.put("url", session.getProjectPath());
        // ui info
        JSONObject uiInfoJson = CacheDataUtil.getUIInfo(session);
        params.put("userInterfaceInfo", uiInfoJson);
        // 模块区
        params.put("modules", moduleService.findAll());
        // 页面区
        JSONObject pageJson = new JSONObject();
        // UIInfo lists the project's pages; each entry's id names a file under the project's ui
        // folder.
        JSONArray uiInfos = uiInfoJson.getJSONArray("UIInfo");
        if (uiInfos != null) {
            List<String> infoIds = uiInfos.stream().map(o -> ((JSONObject) o).getString("id")).collect(Collectors.toList());
            for (String infoId : infoIds) {
                // A page file that cannot be read yields "{}", so each listed page has an entry in
                // the page map, empty if its file is missing.
                File uiInfoProperties = new File(session.getProjectPath(), "ui" + File.separator + infoId);
                String uiInfoStr = FileUtil.readToString(uiInfoProperties, "{}");
                pageJson.put(infoId, JSONObject.parseObject(uiInfoStr));
            }
        }
        params.put("page", pageJson);
        // 流程
        params.put("jfFlow", CacheDataUtil.getFlow(session));
        // 自身工程信息
        File projectDirectory = new File(projectPath);
        // 目录
        String parentDirectory = projectDirectory.getParentFile().getPath();
        JSONObject projectInfo = FileUtil.getData(JSONObject.class, projectFullPath);
        String path = projectInfo.getString("path");
        // 有差异则覆盖存储
        if (!path.equals(parentDirectory)) {
            projectInfo.put("path", parentDirectory);
            FileUtil.saveFile(projectFullPath, JSON.toJSONString(projectInfo));
        }
        String deviceName = projectInfo.getString("deviceName");
        JSONObject device = DeviceUtil.getDeviceByName(deviceName);
        JSONArray panel = device.getJSONArray("panel");
        // 按键板数据
        if (panel != null && !panel.isEmpty()) {
            // Keypad data is loaded only for devices whose definition has a non-empty panel array;
            // other devices get no keypadData key.
            params.put("keypadData", CacheDataUtil.getPanel(session));
        }
        // The device is attached after the descriptor has been saved, so it goes into the response
        // but is never written to the .ea file.
        projectInfo.put("device", device);
        params.put("projectInfo", projectInfo);
        // 新增监视工程
        fileDeletionMonitor.addWatchProject(projectPath);
        return params;
    }

    /**
     * 工程版本校验
     *
     * @param projectFullPath 工程路径
     * @return 校验结果
     */
    public OperateStatus checkVersion(String projectFullPath) {
        // Returns success with TRUE only when both the project check and the custom module check
        // pass; a failing check returns success with FALSE, not a failure.
        try {

            if (!CheckProjectVersionUtil.isConvertProject(projectFullPath)) {
                return OperateStatus.success(Boolean.FALSE);
            }
            // The descriptor sits in the project directory, so its folder is the project root and
            // custom modules are looked up in its module subfolder.
            String projectDirectoryPath = FilenameUtils.getFullPathNoEndSeparator(projectFullPath);
            String customModuleDirectoryPath = projectDirectoryPath + File.separator + "module";
            // 校验自定义模块
            if (!CheckCustomModuleVersionUtil.isConvertCustomModules(customModuleDirectoryPath)) {
                return OperateStatus.success(Boolean.FALSE);
            }
            return OperateStatus.success(Boolean.TRUE);
        } catch (CoreException e) {
            // A CoreException's error code replaces the status code, so callers can tell its
            // failure kinds apart; any other exception gets the default failure status with its
            // message.
            OperateStatus failure = OperateStatus.failure(e.getMessage());
            failure.setStatus(e.getErrorCode());
            return failure;
        } catch (Exception ex) {
            return OperateStatus.failure(ex.getMessage());
        }
    }

    /**
     * 升级工程
     *
     * @param projectFullPath 工程路径
     * @return 升级结果
     */
    public OperateStatus convert(String projectFullPath) {
        // Declared outside the try so the catch block can restore from the backup using the same
        // locations.
        String projectParentPath = "";
        String backupPath = "";
        try {
            // When the check already passes, no backup is made and nothing is converted.
            if (CheckProjectVersionUtil.isConvertProject(projectFullPath)) {
                return OperateStatus.success(Boolean.TRUE);
            }
            // 只对工程升级，升级前，备份
            String projectPath = FilenameUtils.getFullPathNoEndSeparator(projectFullPath);
            // Example: for /work/Demo/Demo.ea the project path is /work/Demo, this yields the
            // directory name Demo, and the parent path is /work.
            String projectDirectoryName = projectPath.replace(FilenameUtils.getFullPath(projectPath), "");
            projectParentPath = FilenameUtils.getFullPathNoEndSeparator(projectPath);

            // The backup name is chosen against every entry in the parent folder so an existing
            // backup is not overwritten; the extension is then stripped because ZipUtil.zip takes
            // a base name.
            List<File> files = FileUtil.list(projectParentPath);
            List<String> names = files.stream().map(File::getName).collect(Collectors.toList());
            String backupProjectName = FileUtil.createName(names, projectDirectoryName + "_backup", "zip");
            backupProjectName = FilenameUtils.getBaseName(backupProjectName);
            // The whole project directory is zipped into its parent folder before any file is
            // changed, so a failed conversion can be rolled back.
            backupPath = ZipUtil.zip(backupProjectName, projectPath, projectParentPath, null);
            // 获取工程数据，用于辨别工程版本号
            ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, projectFullPath);
            int mainVersionCode = projectInfo.getMainVersionCode();
            int versionCode = projectInfo.getVersionCode();
            // 升级工程,模块内部校验
            CheckProjectVersionUtil.convert(projectFullPath, mainVersionCode, versionCode);
            // Modules are upgraded only after the project itself has been converted.
            moduleService.upgradeAllModules(projectPath);
            return OperateStatus.success(Boolean.TRUE);
        } catch (Exception ex) {
            // Any failure in backup, conversion or module upgrade unzips the backup over the
            // parent folder; if the restore itself fails it is only logged, and the caller still
            // receives the localized ConversionError.
            try {
                ZipUtil.unzip(backupPath, projectParentPath, null);
            } catch (Exception e) {
                logger.error("Upgrade project failed to restore backup project files", e);
            }
            return OperateStatus.failure(Language.getInstance().ConversionError);
        }
    }

    /**
     * 上传前检查存储空间
     *
     * @return 检查结果
     */
    public OperateStatus checkStorage() {
        // Reads the session project's descriptor and passes it to HttpRequestUtil.checkStorage,
        // returning that result as the success data.
        WebSession session = SessionUtil.getSession();
        String projectPath = session.getProjectPath();
        String projectName = session.getProjectName();
        try {
            ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, projectPath + File.separator + projectName);
            return OperateStatus.success(HttpRequestUtil.checkStorage(projectInfo));
        } catch (Exception e) {
            logger.error("Check storage failed", e);
            return OperateStatus.failure(e.getMessage());
        }
    }

    /**
     * 上传工程
     *
     * @param pid          ota升级信息的pid
     * @param slot         存储的位置插槽
     * @param clearStorage 是否清理存储空间
     * @param config       config文件
     * @return 上传结果
     */
    public OperateStatus upload(String pid, int slot, boolean clearStorage, String config) {
        // Upload pipeline: copy the project to the temp folder, build bin files and collect used
        // images, zip bin, prune and pack the source, repack both into one archive, check its size
        // against the device limit, rename it to .eap and send it.
        WebSession session = SessionUtil.getSession();
        String projectPath = session.getProjectPath();
        File projectDirectory = new File(projectPath);
        // Fixed folder shared by every upload; any leftover content from an earlier run is cleared
        // first.
        String upload = System.getProperty("java.io.tmpdir") + File.separator + "serialscreen" + File.separator + "upload";
        File uploadFile = new File(upload);
        try {
            // 准备编译文件夹
            if (uploadFile.exists()) {
                FileUtil.cleanDirectory(uploadFile);
            } else {
                uploadFile.mkdirs();
            }
            // 寻找工程文件路径
            List<File> files = FileUtil.list(projectDirectory, new String[]{"ea"}, false);
            if (files.isEmpty()) {
                return OperateStatus.defaultFailure();
            }
            File eaFile = files.get(0);
            String projectName = FilenameUtils.getBaseName(eaFile.getName());
            File tmpProjectFile = new File(uploadFile, projectName);
            // 复制拷贝工程到编译文件夹下
            FileUtils.copyDirectory(projectDirectory, tmpProjectFile);
            String tmpProjectPath = tmpProjectFile.getPath();
            // 收集源码打包图片
            Set<String> usedImages = new HashSet<>();
            // 组装bin
            File binDirectory = new File(upload, "bin");
            // The descriptor is read from the original project, not the copy; its device name
            // selects the device definition whose type decides whether theme images are kept.
            ProjectInfo sourceProjectInfo = FileUtil.getData(ProjectInfo.class, eaFile);
            String deviceName = sourceProjectInfo.getDeviceName();
            JSONObject deviceJson = DeviceUtil.getDeviceByName(deviceName);
            String deviceType = deviceJson.getString("deviceType");
            // 组装 bin
            buildBin(sourceProjectInfo, binDirectory, projectDirectory, pid, config, usedImages);
            // The zip's returned path is checked for existence below, before the bin archive is
            // used.
            String binZipPath = ZipUtil.zip(binDirectory.getPath(), null);
            File binFile = new File(binZipPath);
            // 加密源码
            String sourceZipPath = buildSource(tmpProjectPath, upload, deviceType, usedImages);
            File sourceFile = new File(sourceZipPath);
            if (!binFile.exists()) {
                return OperateStatus.failure(Language.getInstance().HttpNotFindProject);
            }
            if (!sourceFile.exists()) {
                return OperateStatus.failure(Language.getInstance().SourceNullFile);
            }
            // 重新压缩
            FileUtil.cleanDirectory(tmpProjectFile);
            FileUtils.moveFileToDirectory(binFile, tmpProjectFile, true);
            FileUtils.moveFileToDirectory(sourceFile, tmpProjectFile, true);
            FileUtils.moveFileToDirectory(new File(binDirectory, "project"), tmpProjectFile, true);
            // The repacked folder is zipped into the upload folder under the project name, with a
            // fixed string passed as the last argument.
            String eapSourceZipPath = ZipUtil.zip(projectName, tmpProjectPath, upload, false, "1VF$+4(>Ey");
            File eapSourceZipFile = new File(eapSourceZipPath);
            // 对打包好的源码进行大小验证
            JSONObject device = DeviceUtil.getDeviceByName(sourceProjectInfo.getDeviceName());
            // sizeLimit from the device definition is passed to FileUtil.overLarge together with
            // the unit "M"; an archive over the limit is not sent.
            int sizeLimit = device.getIntValue("sizeLimit");
            if (FileUtil.overLarge(eapSourceZipFile.length(), sizeLimit, "M")) {
                return OperateStatus.failure(Language.getInstance().ProjectExceedsLimit);
            }
            File eapFile = new File(upload + File.separator + projectName + ".eap");
            // Only after the rename to <project>.eap succeeds is the file sent to the device with
            // the chosen slot and storage-clearing flag; the HTTP result is returned as is.
            if (eapSourceZipFile.renameTo(eapFile)) {
                // 调用网络，上传工程
                return HttpRequestUtil.uploadProjectInfo(slot, clearStorage, eapFile, sourceProjectInfo);
            }
            return OperateStatus.defaultFailure();
        } catch (Exception e) {
            // Exceptions are logged and fall through to the default failure after the finally
            // block has removed the temp folder.
            logger.error("Upload project failed", e);
        } finally {
            // 完成上传,删除临时目录
            try {
                // Deletion runs on success and failure alike; a failed delete is only logged and
                // does not change the returned status.
                if (uploadFile.exists()) {
                    FileUtil.forceDelete(uploadFile);
                }
            } catch (Exception e) {
                logger.error("Failed to delete compilation folder", e);
            }
        }
        return OperateStatus.defaultFailure();
    }

    /**
     * 组装上传的bin信息
     */
    private void buildBin(ProjectInfo sourceProjectInfo, File binDirectory, File projectDirectory,
                          String pid, String config, Set<String> usedImages) throws Exception {
        // Produces under binDirectory the files project, config, uiInfo, ui/<pageId> for each
        // page, ui/SUIServer.umd.js and the archive built from uibase, and adds each image the
        // pages reference to usedImages.
        binDirectory.mkdirs();
        // 复制工程信息
        UploadProjectInfoVo uploadProjectInfoVo = BeanMapper.map(sourceProjectInfo, UploadProjectInfoVo.class);
        // The upload descriptor takes the caller's pid, while compatibility ranges come from the
        // running IDE rather than from the stored project.
        uploadProjectInfoVo.setPid(pid);
        uploadProjectInfoVo.setBrand(sourceProjectInfo.getBrand());
        uploadProjectInfoVo.setIdeCompatibleEndCode(VersionInfo.getIdeCompatibleEndCode());
        uploadProjectInfoVo.setIdeCompatibleStartCode(VersionInfo.getIdeCompatibleStartCode());
        uploadProjectInfoVo.setMaxAppCompatibleVersion(VersionInfo.getAppCompatibleEndCode());
        uploadProjectInfoVo.setMinAppCompatibleVersion(VersionInfo.getAppCompatibleStartCode());
        uploadProjectInfoVo.setMaxBoxCompatibleVersion(VersionInfo.getCmsCompatibleEndCode());
        uploadProjectInfoVo.setMinBoxCompatibleVersion(VersionInfo.getCmsCompatibleStartCode());
        // The version is the current time in milliseconds, so each build carries a new version
        // string.
        uploadProjectInfoVo.setVersion(Long.toString(System.currentTimeMillis()));
        FileUtils.write(new File(binDirectory, "project"), JSONObject.toJSONString(uploadProjectInfoVo),
                StandardCharsets.UTF_8);
        // 配置区
        FileUtils.write(new File(binDirectory, "config"), StringUtils.isNotBlank(config) ? config : "{}",
                StandardCharsets.UTF_8);
        File uiDirectory = new File(binDirectory, "ui");
        uiDirectory.mkdirs();
        // 获取页面信息和ui相关信息
        JSONObject deviceJson = DeviceUtil.getDeviceByName(sourceProjectInfo.getDeviceName());
        // 保存ui和页面配置信息
        List<String> props = saveUIProperties(projectDirectory.getPath(), binDirectory, uiDirectory, deviceJson);
        // 保存页面图片和sui
        saveImagesAndSui(projectDirectory, binDirectory, uiDirectory, props, usedImages);
    }

    /**
     * 组装上传的源码
     */
    private String buildSource(String projectPath, String dest, String deviceType, Set<String> usedImages)
            throws Exception {
        // Only Keypad devices skip the theme images; for any other type they are marked used so
        // the pruning below keeps them.
        if (!"Keypad".equals(deviceType)) {
            usedImages.addAll(CacheDataUtil.themesImages);
        }
        // Deletes every file in ui/images of the given copy whose name is not in usedImages; a
        // missing images folder leaves listFiles null and the loop is skipped.
        File imageFolder = new File(new File(projectPath, "ui"), "images");
        File[] imageFiles = imageFolder.listFiles();
        if (imageFiles != null) {
            for (File imageFile : imageFiles) {
                String name = imageFile.getName();
                if (!usedImages.contains(name)) {
                    FileUtils.forceDelete(imageFile);
                }
            }
        }
        // The pruned copy is packed under the name source into dest, and the packed file's path is
        // returned.
        return SerialPacker.pack("source", projectPath, dest, null);
    }

    /**
     * 保存页面配置和ui全局配置信息
     */
    private List<String> saveUIProperties(String projectPath, File binDirectory, File uiDirectory,
                                          JSONObject deviceJson) throws Exception {
        // Reads the project's interface info file; its UIInfo array drives one ui file per page
        // and one summary entry per page.
        JSONObject uiInfoJson = FileUtil.getData(JSONObject.class,
                projectPath + File.separator + FilePath.INTERFACE_INFO_PATH);
        JSONArray uiInfos = uiInfoJson.getJSONArray("UIInfo");
        List<String> props = new ArrayList<>();
        String name = deviceJson.getString("name");
        String code = deviceJson.getString("code");
        String deviceType = deviceJson.getString("deviceType");
        JSONArray fUIInfos = new JSONArray();
        if (uiInfos != null) {
            // Counter for screen numbers, advanced only by pages flagged screenUI.
            int screenUINo = 1;
            for (Object o : uiInfos) {
                JSONObject uiInfo = (JSONObject) o;
                // ui属性配置
                JSONObject infoJson = new JSONObject();
                infoJson.put("name", name);
                infoJson.put("code", code);
                infoJson.put("width", uiInfo.getIntValue("pageWidth"));
                infoJson.put("height", uiInfo.getIntValue("pageHeight"));
                infoJson.put("deviceType", deviceType);
                infoJson.put("pageOrientation", uiInfo.getString("pageOrientation"));
                // The home page is the first entry of pageTree.Page with homePage true; when the
                // page has no pageTree or no page is flagged, the id is an empty string.
                String homePageId = Optional.ofNullable(uiInfo.getJSONObject("pageTree"))
                        .map(pt -> pt.getJSONArray("Page").toJavaList(JSONObject.class))
                        .orElse(Collections.emptyList())
                        .stream()
                        .filter(page -> page.getBooleanValue("homePage"))
                        .findFirst()
                        .map(page -> page.getString("id"))
                        .orElse("");
                infoJson.put("homePage", homePageId);
                // 页面配置
                String propertiesId = uiInfo.getString("id");
                // A missing page properties file is treated as "{}".
                String propertiesStr = FileUtil.readToString(new File(projectPath + File.separator + "ui" + File.separator + propertiesId), "{}");
                // Each page file under bin/ui combines the device and page info with the page
                // properties, keyed info and properties.
                Map<String, Object> userInterface = Map.of("info", infoJson,
                        "properties", JSONObject.parseObject(propertiesStr));
                FileUtils.write(new File(uiDirectory, propertiesId), JSONObject.toJSONString(userInterface),
                        StandardCharsets.UTF_8);
                // The raw text is kept, not the parsed object, because saveImagesAndSui parses it
                // again with Jackson.
                props.add(propertiesStr);
                JSONObject fUIInfo = new JSONObject();
                fUIInfo.put("id", uiInfo.getString("id"));
                fUIInfo.put("name", uiInfo.getString("name"));
                fUIInfo.put("authCode", uiInfo.getString("authCode"));
                boolean screenUI = uiInfo.getBooleanValue("screenUI");
                fUIInfo.put("screenUI", screenUI);
                // Screen pages are numbered from 1 in list order and other pages get 0, e.g. flags
                // true, false, true give 1, 0, 2.
                fUIInfo.put("screenNO", screenUI ? screenUINo++ : 0);
                fUIInfos.add(fUIInfo);
            }
        }
        // The summary array is written even when UIInfo is absent, in which case it is empty.
        FileUtils.write(new File(binDirectory, "uiInfo"), JSONObject.toJSONString(fUIInfos), StandardCharsets.UTF_8);
        return props;
    }

    /**
     * 保存页面图片和sui全局等
     */
    private void saveImagesAndSui(File projectDirectory, File binDirectory, File uiDirectory, List<String> props,
                                  Set<String> usedImages)
            throws IOException {
        // uibase collects the referenced images and the sui folders, is zipped once complete, then
        // removed.
        File uiBaseDirectory = new File(binDirectory, "uibase");
        uiBaseDirectory.mkdirs();
        File imageDirectory = new File(uiBaseDirectory, "images");
        imageDirectory.mkdirs();
        // Images are copied only when the project has a ui/images folder with at least one file.
        File sourceImageDirectory = new File(projectDirectory, "ui" + File.separator + "images");
        if (sourceImageDirectory.exists()) {
            List<File> sourceImageFiles = FileUtil.list(sourceImageDirectory);
            if (!sourceImageFiles.isEmpty()) {
                for (String propertiesStr : props) {
                    // findValues gathers every field named image at any depth of the page
                    // properties; values with blank text are dropped.
                    JsonNode properties = JacksonSingleton.toTree(propertiesStr);
                    // 找到所有图片key
                    List<String> imageNames = properties.findValues("image")
                            .stream().map(j -> j.asText(""))
                            .filter(StringUtils::isNotBlank)
                            .collect(Collectors.toList());
                    for (File sourceImageFile : sourceImageFiles) {
                        // 如果页面用到该图片则复制
                        String imageName = sourceImageFile.getName();
                        // An image is copied once for each page that references it; later copies
                        // overwrite earlier ones, and usedImages, being a set, holds each name
                        // once.
                        if (imageNames.contains(imageName)) {
                            FileUtils.copyFileToDirectory(sourceImageFile, imageDirectory);
                            usedImages.add(imageName);
                        }
                    }
                }
            }
        }
        // 需要复制sui
        File suiDirectory = new File(uiBaseDirectory, "sui");
        String suiPath = suiDirectory.getPath();
        suiDirectory.mkdirs();
        List<String> suiFolders = List.of("sui-global", "sui-runtime", "sui-server");
        // The code source location ends in .jar when the service runs from a packaged jar, so the
        // sui folders are extracted from that jar; otherwise they are copied from the classpath.
        String protectionDomainPath = ProjectService.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        String html = "html";
        if (protectionDomainPath.endsWith(".jar")) {
            // 启动类型为jar包时处理
            List<JarObjectVo> jarObjects = suiFolders.stream().map(sui -> new JarObjectVo(html + File.separator + sui, suiPath + File.separator + sui)).collect(Collectors.toList());
            // 从jar包中复制文件
            JarUtils.copyFilesFromJar(protectionDomainPath, jarObjects);
        } else {
            // 开发环境处理
            suiFolders.forEach(sui -> {
                // IOException is wrapped because the forEach lambda cannot throw a checked
                // exception; it still aborts the build and reaches the caller's catch.
                try {
                    FileUtils.copyDirectoryToDirectory(ResourceUtils.getFile("classpath:" + html + File.separator + sui), suiDirectory);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }
        // The server script is copied out of the sui-server folder into bin/ui before uibase is
        // zipped and deleted, so it stays available next to the page files.
        FileUtils.copyFile(
                new File(suiDirectory, "sui-server" + File.separator + "SUIServer.umd.js"),
                new File(uiDirectory, "SUIServer.umd.js")
        );
        // 压缩
        ZipUtil.zip(uiBaseDirectory.getPath(), null);
        FileUtil.forceDelete(uiBaseDirectory);
    }

    /**
     * 获取不重复的输出文件夹
     */
    private String getOutDirectory(String parent, String directory) {
        // Used by download to pick a destination directory name not yet taken in the target
        // folder.
        int index = 1;
        String name = directory;
        // Names run "demo", "demo(1)", "demo(2)" and so on while a directory or file exists with
        // that name.
        while (new File(parent + File.separator + name).exists()) {
            name = directory + "(" + index++ + ")";
        }
        return name;
    }

    /**
     * 设备下载工程
     *
     * @param ip           设备ip
     * @param slot         存储位置
     * @param password     项目密码
     * @param path         预存储位置
     * @param autoOpen     自动打开
     * @return 是否下载成功
     */
    public OperateStatus download(String ip, int slot, String password, String path,
                                  boolean autoOpen) {
        // The project-full check applies only when the download is to be opened automatically.
        if (autoOpen && ProjectFacade.isProjectFull()) {
            return OperateStatus.failure(Language.getInstance().DownloadProjectFull);
        }
        // Download pipeline: fetch the source archive from the device into a temp folder, unzip
        // it, move the project directory found by its .ea file to the chosen path under a free
        // name, stamp the time and update its path.
        String download = System.getProperty("java.io.tmpdir") + File.separator + "serialscreen" + File.separator + "download";
        File downloadFile = new File(download);
        OperateStatus status = null;
        try {
            // 准备编译文件夹
            if (downloadFile.exists()) {
                FileUtil.cleanDirectory(downloadFile);
            } else {
                downloadFile.mkdirs();
            }
            // 下载文件
            status = HttpRequestUtil.downloadProjectSource(ip, slot, password, downloadFile);
            // A non-zero status from the device request is returned unchanged; on success its data
            // is the downloaded file.
            if (0 != status.getStatus()) {
                return status;
            }
            File file = (File) status.getData();
            String downloadTmpZip = file.getPath();
            // 解压并查找工程文件
            File[] downloadProjects = ZipUtil.unzip(downloadTmpZip, download, null);
            // The project directory is the parent of the first extracted .ea file. If no .ea file
            // is found, the download fails.
            Optional<File> optional = Arrays.stream(downloadProjects).filter(projectFile -> projectFile.isFile() && projectFile.getName().endsWith(".ea")).findFirst();
            if (optional.isPresent()) {
                File eaFile = optional.get();
                String projectName = eaFile.getName();
                File srcDir = eaFile.getParentFile();
                String projectDirectoryName = srcDir.getName();
                // 移动到目标目录
                String outDirectory = getOutDirectory(path, projectDirectoryName);
                File destDir = new File(path + File.separator + outDirectory);
                FileUtils.moveDirectory(srcDir, destDir);
                // 更新创建时间
                Path outPath = destDir.toPath();
                // LocalDateTime.now() converted through Timestamp uses the system time zone, so
                // both creation and modification times become the current instant.
                FileTime fileTime = FileTime.from(Timestamp.valueOf(LocalDateTime.now()).toInstant());
                Files.setAttribute(outPath, "basic:creationTime", fileTime);
                Files.setLastModifiedTime(outPath, fileTime);
                String fullPath = destDir + File.separator + projectName;
                // 更新路径
                ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, fullPath);
                projectInfo.setPath(path);
                FileUtil.saveFile(fullPath, JSONObject.toJSONString(projectInfo));
                return OperateStatus.success(fullPath);
            }
            return OperateStatus.defaultFailure();
        } catch (Exception e) {
            // Failures are logged with the localized download error text and end in the default
            // failure once the temp folder is removed.
            logger.error(Language.getInstance().DownloadError, e);
        } finally {
            try {
                if (downloadFile.exists()) {
                    FileUtil.forceDelete(downloadFile);
                }
            } catch (Exception e) {
                logger.error("Error delete download temp directory", e);
            }
        }
        return OperateStatus.defaultFailure();
    }

    /**
     * 复制工程的图片到当前工程ui/images下
     *
     * @param sourceSession 被复制sessionId
     * @param imageNames    待复制的图片
     * @return 重命名图片
     */
    public Map<String, String> copyImages(String sourceSession, List<String> imageNames) {
        // Maps an original image name to the new name given when a different image of that name
        // already exists; names copied unchanged or skipped do not appear.
        Map<String, String> resetImages = new HashMap<>();
        try {
            // The current session id is saved so it can be set back after the source session's
            // project path has been read.
            String currentSession = SessionUtil.getSession().getId();
            SessionUtil.setSessionId(sourceSession);
            String path = SessionUtil.getSession().getProjectPath();
            Map<String, File> projectImages = new HashMap<>();
            String imageRPath = "ui" + File.separator + "images";
            // 先将被复制的工程下相关图片读取出来
            File sourceImageDirectory = new File(path, imageRPath);
            // mkdirs ensures both image folders exist, so listing them does not fail on a project
            // that has no images yet.
            sourceImageDirectory.mkdirs();
            List<File> sourceImageDirectoryList = FileUtil.list(sourceImageDirectory);
            sourceImageDirectoryList.forEach(imageFile -> projectImages.put(imageFile.getName(), imageFile));
            // 当前目录下的图片
            SessionUtil.setSessionId(currentSession);
            String projectPath = SessionUtil.getSession().getProjectPath();
            File imageDirectory = new File(projectPath, imageRPath);
            // From here imageRPath has separators on both sides so it can be joined directly
            // between a project path and an image name.
            imageRPath = File.separator + imageRPath + File.separator;
            imageDirectory.mkdirs();
            List<File> imageDirectoryList = FileUtil.list(imageDirectory);
            List<String> projectImageNames = imageDirectoryList.stream().map(File::getName).collect(Collectors.toList());
            // Requested names not found in the source project are skipped.
            for (String imageName : imageNames) {
                // 存在则处理
                if (projectImages.containsKey(imageName)) {
                    String targetPath = projectPath + imageRPath + imageName;
                    // 获取当前工程目录下对应文件的图片对象,如果图片存在，并且是图片相同，则不复制了，
                    // 如果图片的MD5不同，则重命名
                    if (new File(targetPath).exists()) {
                        String sourcePath = path + imageRPath + imageName;
                        String sourceMd5 = MD5Util.md5HashCode(sourcePath);
                        String targetMd5 = MD5Util.md5HashCode(targetPath);
                        // Files with the same MD5 hash count as the same image and are not copied
                        // again.
                        if (sourceMd5.equals(targetMd5)) {
                            continue;
                        }
                        String baseName = FilenameUtils.getBaseName(imageName);
                        String extension = FilenameUtils.getExtension(imageName);
                        // 获取不重复的图片名称
                        String fImageName = FileUtil.createName(projectImageNames, baseName, extension);
                        FileUtils.copyFile(new File(sourcePath), new File(projectPath + imageRPath + fImageName));
                        resetImages.put(imageName, fImageName);
                    } else {
                        // 不存在直接复制
                        File projectImageFile = projectImages.get(imageName);
                        FileUtils.copyFileToDirectory(projectImageFile, imageDirectory);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and the map built so far is returned, so a partial copy is
            // possible.
            logger.error("Error copying images across projects", e);
        }
        return resetImages;
    }

    /**
     * Both paths are resolved to real paths first, which follows symbolic links and throws if
     * either path does not exist; e.g. parent /work/Demo and child /work/Demo/sub returns true.
     */
    public static boolean isSubPath(String parent, String child) throws IOException {
        Path parentPath = Paths.get(parent).toRealPath();
        Path childPath = Paths.get(child).toRealPath();

        return childPath.startsWith(parentPath);
    }

    /**
     * 另存为
     */
    public void saveAs(String targetProjectPath, String targetProjectName) throws Exception {
        // The copy goes to a new directory named targetProjectName inside targetProjectPath; an
        // existing directory there is refused.
        String target = targetProjectPath + File.separator + targetProjectName;
        File targetProjectFile = new File(target);
        if (targetProjectFile.isDirectory() && targetProjectFile.exists()) {
            throw new CoreException(Language.getInstance().FileExists);
        }
        WebSession session = SessionUtil.getSession();
        String sourceProjectPath = session.getProjectPath();
        // 判断是否在目标文件夹下, 文件嵌套
        if (isSubPath(sourceProjectPath, targetProjectPath)) {
            throw new CoreException(Language.getInstance().FileInFile);
        }
        // 拷贝文件夹
        FileUtils.copyDirectory(new File(sourceProjectPath), new File(target));
        String sourceProjectName = FilenameUtils.getBaseName(session.getProjectName());
        // With a different name, the copied descriptor is renamed to <newName>.ea and its name and
        // path fields are updated; if the rename fails, the copy keeps the old descriptor
        // unchanged.
        if (!targetProjectName.equals(sourceProjectName)) {
            String oldEaPath = target + File.separator + sourceProjectName + ".ea";
            String newEaPath = target + File.separator + targetProjectName + ".ea";
            File oldEaFile = new File(oldEaPath);
            File newEaFile = new File(newEaPath);
            // 重命名工程文件
            if (oldEaFile.renameTo(newEaFile)) {
                ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, newEaPath);
                projectInfo.setName(targetProjectName);
                projectInfo.setPath(targetProjectPath);
                FileUtil.saveFile(newEaPath, JSON.toJSONString(projectInfo));
            }
        }
    }

    /**
     * Example: with Foo.eap and Foo(1).eap already in the target folder, the name returned for Foo
     * is Foo(2).
     */
    private String getExportProjectPackageName(List<String> names, String targetName) {
        int index = 1;
        String name = targetName;
        while (names.contains(name + ".eap")) {
            name = targetName + "(" + index++ + ")";
        }
        return name;
    }

    /**
     * 导出工程包
     *
     * @param config     工程配置目录下config的内容
     * @param directory  导出的位置
     * @return 导出结果
     */
    public OperateStatus exportProjectPackage(String config, String directory) {
        // Export pipeline: build bin and the pruned source for the session project in a temp
        // folder, zip them into one package and move it as <name>.eap into the chosen directory.
        WebSession session = SessionUtil.getSession();
        String projectPath = session.getProjectPath();
        String projectName = session.getProjectName();
        File projectDirectory = new File(projectPath);
        String export = System.getProperty("java.io.tmpdir") + File.separator + "serialscreen" + File.separator + "export";
        File exportFile = new File(export);
        try {
            if (exportFile.exists()) {
                FileUtil.cleanDirectory(exportFile);
            } else {
                exportFile.mkdirs();
            }
            // 工程目录名称
            ProjectInfo sourceProjectInfo = FileUtil.getData(ProjectInfo.class, projectPath + File.separator + projectName);
            String projectDirectoryName = sourceProjectInfo.getName();
            String deviceName = sourceProjectInfo.getDeviceName();
            JSONObject deviceJson = DeviceUtil.getDeviceByName(deviceName);
            String deviceType = deviceJson.getString("deviceType");
            // 扫描导出位置中同名的工程包
            File destDir = new File(directory);
            List<File> files = FileUtil.list(destDir);
            // Only plain files in the destination are checked, so the package does not overwrite
            // an existing .eap there.
            List<String> names = files.stream().filter(File::isFile).map(File::getName).collect(Collectors.toList());
            String projectPackageName = getExportProjectPackageName(names, projectDirectoryName);
            // 导出工程包命名获取成功
            File projectTmpDirectory = new File(export, projectPackageName);
            if (projectTmpDirectory.exists()) {
                FileUtil.forceDelete(projectTmpDirectory);
            }
            String projectTmpDirectoryPath = projectTmpDirectory.getPath();
            File binDirectory = new File(projectTmpDirectoryPath, "bin");
            if (binDirectory.exists()) {
                FileUtil.forceDelete(binDirectory);
            }
            // 收集源码打包图片
            Set<String> usedImages = new HashSet<>();
            String binDirectoryPath = binDirectory.getPath();
            // Each export gets a fresh random pid in its bin descriptor.
            String pid = UUIDUtil.getUUID();
            buildBin(sourceProjectInfo, binDirectory, projectDirectory, pid, config, usedImages);
            // 加密源码：在副本上裁剪图片，工程本身不动
            File sourceDirectory = new File(new File(export, "source"), projectDirectory.getName());
            FileUtils.copyDirectory(projectDirectory, sourceDirectory);
            buildSource(sourceDirectory.getPath(), projectTmpDirectoryPath, deviceType, usedImages);
            // 整合bin和源码
            ZipUtil.zip(null, binDirectoryPath, projectTmpDirectoryPath, null);
            FileUtils.moveFileToDirectory(new File(binDirectory, "project"), projectTmpDirectory, true);
            FileUtil.forceDelete(binDirectory);
            // 压缩
            String binZipPath = ZipUtil.zip(null, projectTmpDirectoryPath, export, false, "1VF$+4(>Ey");
            File srcFile = new File(export + File.separator + projectPackageName + ".eap");
            File binZipFile = new File(binZipPath);
            // Returns the package's final path in the destination directory; a failed rename falls
            // through to the default failure.
            if (binZipFile.renameTo(srcFile)) {
                FileUtils.moveFileToDirectory(srcFile, destDir, false);
                return OperateStatus.success(new File(destDir, srcFile.getName()).getPath());
            }
        } catch (Exception e) {
            logger.error("Export project package failed", e);
        } finally {
            try {
                // The export temp folder is removed whether or not the export succeeded; a failed
                // delete is only logged.
                if (exportFile.exists()) {
                    FileUtil.forceDelete(exportFile);
                }
            } catch (Exception e) {
                logger.error("Failed to delete compilation folder", e);
            }
        }
        return OperateStatus.defaultFailure();
    }
}
