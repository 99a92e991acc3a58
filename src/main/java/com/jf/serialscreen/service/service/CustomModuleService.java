/*
 * Manages custom module files (.edr) for a project: creating, saving, loading, copying, importing
 * and upgrading them. save, find and saveAs work on the module the session has open, whose path is
 * the session's project path plus project name. findAll, importCreate and upgradeAllModules work
 * over a module directory instead. create and save encrypt the password before writing, and find
 * and findAll decrypt it before returning. Upgrades go through convert, which hands an outdated
 * module to CheckCustomModuleVersionUtil with its path and writes the earlier content back on
 * failure. upgradeAllModules then updates the project's flow configuration with each converted
 * module's new md5.
 */
package com.jf.serialscreen.service.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.core.util.BeanMapper;
import com.jf.serialscreen.service.constant.FilePath;
import com.jf.serialscreen.service.info.BrandInfo;
import com.jf.serialscreen.service.info.CustomModule;
import com.jf.serialscreen.service.info.CustomModuleVersionInfo;
import com.jf.serialscreen.service.info.CustomModuleVo;
import com.jf.serialscreen.service.info.VersionInfo;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.util.CheckCustomModuleVersionUtil;
import com.jf.serialscreen.service.util.CustomModuleUtil;
import com.jf.serialscreen.service.util.FileUtil;

import java.io.File;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CustomModuleService {
    private final Logger logger = LoggerFactory.getLogger(CustomModuleService.class);

    /**
     * 创建 module 目录
     *
     * @return
     */
    private File createModule() {
        // Resolves "module" against the current session via FileUtil.toFullPath. An existing
        // directory is reused; otherwise mkdirs must succeed or OperationFailure is thrown.
        WebSession session = SessionUtil.getSession();
        File moduleDirectory = new File(FileUtil.toFullPath(session, "module"));
        if (moduleDirectory.exists()) {
            return moduleDirectory;
        }
        if (moduleDirectory.mkdirs()) {
            return moduleDirectory;
        }
        throw new CoreException(Language.getInstance().OperationFailure);
    }

    public OperateStatus create(String moduleData) {
        // The JSON must carry path and name. The file becomes path/name.edr, so name "pump" under
        // "/p/module" gives "/p/module/pump.edr", which is returned as the success payload.
        JSONObject customModuleVo = JSONObject.parseObject(moduleData);
        String path = customModuleVo.getString("path");
        String name = customModuleVo.getString("name");
        File moduleFile = new File(path, name + ".edr");
        String fullPath = moduleFile.getPath();
        // An existing file of that name is refused. The parent directory must already exist
        // because create never makes it.
        if (moduleFile.exists()) {
            return OperateStatus.failure(Language.getInstance().CustomModuleDuplicateName);
        }
        if (!moduleFile.getParentFile().exists()) {
            return OperateStatus.failure(Language.getInstance().FilePathExist);
        }
        try {
            CustomModule customModule = customModuleVo.toJavaObject(CustomModule.class);
            // Brand and IDE version fields come from the running application, not from the
            // request.
            customModule.setBrand(BrandInfo.getBrand());
            customModule.setMinIdeVersion(CustomModuleVersionInfo.getMinIdeVersion());
            customModule.setMainVersionCode(VersionInfo.getIdeMainVersionCode());
            customModule.setVersionCode(VersionInfo.getIdeVersionCode());
            customModule.setIdeCompatibleStartCode(VersionInfo.getIdeCompatibleStartCode());
            customModule.setIdeCompatibleEndCode(VersionInfo.getIdeCompatibleEndCode());
            // The password is encrypted before the write, so the saved module holds the encrypted
            // form.
            CustomModuleUtil.encryptPassword(customModule);
            CustomModuleUtil.saveCustomModule(moduleFile, customModule);
            return OperateStatus.success(fullPath);
        } catch (AccessDeniedException e) {
            return OperateStatus.failure(Language.getInstance().NoAccess);
        } catch (Exception e) {
            logger.error("Create Project Error", e);
            return OperateStatus.failure(e.getMessage());
        }
    }

    /**
     * 保存 module 文档
     * CustomModule 对象已加密
     *
     * @param moduleData 直接为前端传入自定义模块字符串
     * @return
     */
    public CustomModule save(String moduleData) throws Exception {
        // Writes to the session's open module. The returned object carries the encrypted password,
        // not the one that was sent.
        CustomModule customModule = JSONObject.parseObject(moduleData, CustomModule.class);
        WebSession session = SessionUtil.getSession();
        String modulePath = session.getProjectPath();
        String moduleName = session.getProjectName();
        CustomModuleUtil.encryptPassword(customModule);
        CustomModuleUtil.saveCustomModule(modulePath + File.separator + moduleName, customModule);
        return customModule;
    }

    /**
     * 加载 module 文档
     *
     * @return
     */
    public CustomModuleVo find() throws Exception {
        WebSession session = SessionUtil.getSession();
        String modulePath = session.getProjectPath();
        String moduleName = session.getProjectName();
        // Reads the session's open module and decrypts its password in place before returning it.
        CustomModuleVo customModuleVo = CustomModuleUtil.findVo(modulePath + File.separator + moduleName);
        CustomModuleUtil.decryptPassword(customModuleVo);
        return customModuleVo;
    }

    /**
     * 加载全部文件后返回
     * 忽略失败的
     *
     * @return
     */
    public List<CustomModuleVo> findAll() {
        List<CustomModuleVo> customModuleVos = new ArrayList<>();
        // Ensures the session module directory exists, creating it on first use, so the listing
        // has a directory to read.
        File moduleDirectory = createModule();
        List<File> moduleFiles = FileUtil.list(moduleDirectory);
        for (File moduleFile : moduleFiles) {
            try {
                String moduleFullPath = moduleFile.getPath();
                // Each file is loaded and passed through convert, which may upgrade it. A null
                // result (other brand or failed conversion) is skipped. Any exception is logged so
                // one bad file does not stop the rest.
                CustomModule customModule = CustomModuleUtil.find(moduleFullPath);
                CustomModuleVo customModuleVo = convert(moduleFullPath, customModule);
                if (customModuleVo != null) {
                    CustomModuleUtil.decryptPassword(customModuleVo);
                    customModuleVos.add(customModuleVo);
                }
            } catch (Exception e) {
                logger.error("Batch conversion of custom modules failed", e);
            }
        }
        return customModuleVos;
    }

    /**
     * 自定义模块另存为
     *
     * @param targetModulePath
     * @param targetModuleName
     * @throws Exception
     */
    public void saveAs(String targetModulePath, String targetModuleName) throws Exception {
        File moduleDirectory = new File(targetModulePath);
        String target = targetModulePath + File.separator + targetModuleName + ".edr";
        File targetModuleFile = new File(target);
        boolean success = true;
        // A newly created directory cannot already hold the target, so the duplicate check runs
        // only when the directory exists. For example, saveAs("/out", "copy") refuses when
        // /out/copy.edr is present.
        if (!moduleDirectory.exists()) {
            success = moduleDirectory.mkdirs();
        } else if (targetModuleFile.exists()) {
            throw new CoreException(Language.getInstance().FileExists);
        }
        // The copy happens only if directory creation succeeded and createNewFile made a fresh
        // file. Otherwise the method returns without copying and without error.
        if (success && targetModuleFile.createNewFile()) {
            WebSession session = SessionUtil.getSession();
            String sourceModulePath = session.getProjectPath();
            String sourceModuleName = session.getProjectName();
            // Copies the session's open module by reading it through readEncryptFile and writing
            // the result with saveEncryptFile.
            String data = FileUtil.readEncryptFile(sourceModulePath + File.separator + sourceModuleName);
            FileUtil.saveEncryptFile(targetModuleFile, data);
        }
    }

    public void importCreate(String name, String path) {
        File sourceFile = new File(path);
        // The source must exist. The copy goes into the session module directory as name.edr and
        // may not replace an existing module.
        if (!sourceFile.exists()) {
            throw new CoreException(Language.getInstance().CustomModuleInvalid);
        }
        WebSession session = SessionUtil.getSession();
        String moduleFullPath = FileUtil.toFullPath(session, "module");
        File newModuleFile = new File(moduleFullPath, name + ".edr");
        if (newModuleFile.exists()) {
            throw new CoreException(Language.getInstance().CustomModuleDuplicateName);
        }
        try {
            CustomModule module = CustomModuleUtil.find(sourceFile.getPath());
            // When the version check returns false, convert writes the upgraded module to the new
            // path. Otherwise the module is stored as JSON with saveFile.
            if (!CheckCustomModuleVersionUtil.isConvertCustomModule(module)) {
                CheckCustomModuleVersionUtil.convert(newModuleFile.getPath(), module);
            } else {
                FileUtil.saveFile(newModuleFile, JSONObject.toJSONString(module));
            }
        } catch (CoreException e) {
            throw new CoreException(e.getMessage());
        } catch (Exception e) {
            throw new CoreException(Language.getInstance().CustomModuleConversionError);
        }
    }

    /**
     * 检查自定义模块是否需要升级
     *
     * @param moduleFullPath
     * @return
     */
    public OperateStatus checkVersion(String moduleFullPath) {
        try {
            // The success payload is the boolean from isConvertCustomModule. A CoreException's
            // error code becomes the status so callers can tell failure kinds apart.
            return OperateStatus.success(CheckCustomModuleVersionUtil.isConvertCustomModule(moduleFullPath));
        } catch (CoreException e) {
            OperateStatus failure = OperateStatus.failure(e.getMessage());
            failure.setStatus(e.getErrorCode());
            return failure;
        } catch (Exception e) {
            return OperateStatus.failure(e.getMessage());
        }
    }

    /**
     * 批量升级自定义模块
     *
     * @param projectDirectoryPath 项目路径
     */
    public void upgradeAllModules(String projectDirectoryPath) {
        String moduleDirectoryPath = projectDirectoryPath + File.separator + "module";
        File moduleDirectory = new File(moduleDirectoryPath);
        // Without that directory there is nothing to upgrade: the method creates the session's
        // module directory instead, logs any failure and returns.
        if (!moduleDirectory.exists()) {
            try {
                createModule();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
            return;
        }
        List<File> moduleFiles = FileUtil.list(moduleDirectory);
        if (moduleFiles.isEmpty()) {
            return;
        }
        Map<String, CustomModuleVo> customModuleVoMap = new HashMap<>();
        // 批量转换自定义模块
        for (File moduleFile : moduleFiles) {
            try {
                String moduleFullPath = moduleFile.getPath();
                CustomModule customModule = CustomModuleUtil.find(moduleFullPath);
                // The md5 is read before convert so it holds the pre-conversion value.
                String md5 = customModule.getMd5();
                CustomModuleVo customModuleVo = convert(moduleFullPath, customModule);
                // Only modules whose md5 changed are kept, keyed by file base name plus old md5. A
                // module "motor" going from md5 "a1" to "b2" gets the key "motora1".
                if (customModuleVo != null && !md5.equals(customModuleVo.getMd5())) {
                    String defaultName = customModuleVo.getName();
                    customModuleVoMap.put(defaultName + md5, customModuleVo);
                }
            } catch (Exception e) {
                logger.error("Conversion of custom modules failed", e);
            }
        }
        // 批量替换流程配置中的md5
        if (customModuleVoMap.isEmpty()) {
            return;
        }
        try {
            // Each work node whose properties defaultName and md5 form a key in the map gets the
            // new md5. With the example above, a node with defaultName "motor" and md5 "a1"
            // becomes "b2". The whole file is then saved encrypted.
            File jfFlowFile = new File(projectDirectoryPath + File.separator + FilePath.FLOW_CONFIG_INFO_PATH);
            String jfFlowJsonString = FileUtil.readToString(jfFlowFile, "{}");
            JSONObject flow = JSONObject.parseObject(jfFlowJsonString);
            JSONObject data = flow.getJSONObject("data");
            JSONArray works = data.getJSONArray("work");
            for (Object object : works) {
                JSONObject work = (JSONObject) object;
                JSONObject properties = work.getJSONObject("properties");
                String defaultName = properties.getString("defaultName");
                String md5 = properties.getString("md5");
                String key = defaultName + md5;
                if (customModuleVoMap.containsKey(key)) {
                    CustomModuleVo customModuleVo = customModuleVoMap.get(key);
                    properties.put("md5", customModuleVo.getMd5());
                }
            }
            FileUtil.saveEncryptFile(jfFlowFile, flow.toJSONString());
        } catch (Exception e) {
            // Any failure reading, parsing or writing the flow config is logged, and the method
            // returns normally.
            logger.error("Conversion of jfFlow failed", e);
        }
    }

    /**
     * 转换
     *
     * @param customModule
     * @return 品牌不符或转换失败时为空，转换失败时已恢复到转换前的自定义模块
     */
    public CustomModuleVo convert(String moduleFullPath, CustomModule customModule) {
        // Snapshots the module as JSON before anything else, so the original can be written back
        // if conversion fails.
        String sourceCustomModule = JSONObject.toJSONString(customModule);
        try {
            String brand = customModule.getBrand();
            // A module of another brand returns null without conversion and without its file being
            // touched.
            if (!BrandInfo.getBrand().equals(brand)) {
                return null;
            }
            if (!CheckCustomModuleVersionUtil.isConvertCustomModule(customModule)) {
                CheckCustomModuleVersionUtil.convert(moduleFullPath, customModule);
            }
            // The view object is named after the file base name and points at the file, so
            // "/p/module/pump.edr" gives the name "pump".
            String moduleName = FilenameUtils.getBaseName(moduleFullPath);
            CustomModuleVo customModuleVo = BeanMapper.map(customModule, CustomModuleVo.class);
            customModuleVo.setName(moduleName);
            customModuleVo.setPath(moduleFullPath);
            return customModuleVo;
        } catch (Exception e) {
            // On any failure the snapshot is written back encrypted and null is returned. A failed
            // restore is only logged and still returns null.
            try {
                FileUtil.saveEncryptFile(moduleFullPath, sourceCustomModule);
                return null;
            } catch (Exception ue) {
                logger.error("Convert custom module failed to restore backup custom module files", ue);
                return null;
            }
        }
    }

    /**
     * 转换
     * 转换失败时恢复到转换前的自定义模块
     *
     * @param moduleFullPath
     */
    public void convert(String moduleFullPath) {
        // Stays empty until the read succeeds, which lets the failure path skip restoring when
        // nothing was read.
        String sourceCustomModule = "";
        try {
            sourceCustomModule = FileUtil.readEncryptFile(moduleFullPath);
            if (!CheckCustomModuleVersionUtil.isConvertCustomModule(moduleFullPath)) {
                // Before converting, a backup goes into the same directory, named from the module
                // base name with "_backup" and the same extension. The sibling file names are
                // passed so createName can choose among them.
                String backup = FilenameUtils.getFullPathNoEndSeparator(moduleFullPath);
                List<File> files = FileUtil.list(backup);
                List<String> names = files.stream().map(File::getName).collect(Collectors.toList());
                String moduleName = FilenameUtils.getBaseName(moduleFullPath);
                String backupModuleName = FileUtil.createName(names, moduleName + "_backup", FilenameUtils.getExtension(moduleFullPath));
                File backupFile = new File(backup, backupModuleName);
                // The backup is written only if createNewFile makes a new file; conversion
                // proceeds either way.
                if (backupFile.createNewFile()) {
                    FileUtil.saveFile(backupFile, sourceCustomModule);
                }
                CustomModule customModule = JSONObject.parseObject(sourceCustomModule, CustomModule.class);
                CheckCustomModuleVersionUtil.convert(moduleFullPath, customModule);
            }
        } catch (Exception e) {
            // A CoreException passes through unchanged. Other failures restore the read content,
            // if any, and then raise CustomModuleConversionError.
            if (e instanceof CoreException) {
                throw (CoreException) e;
            }
            try {
                if (StringUtils.isNotBlank(sourceCustomModule)) {
                    FileUtil.saveEncryptFile(moduleFullPath, sourceCustomModule);
                }
            } catch (Exception ue) {
                logger.error("Convert custom module failed to restore backup custom module files", ue);
            }
            throw new CoreException(Language.getInstance().CustomModuleConversionError);
        }
    }
}
