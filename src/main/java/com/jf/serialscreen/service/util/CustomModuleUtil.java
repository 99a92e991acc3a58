package com.jf.serialscreen.service.util;

import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.util.BeanMapper;
import com.jf.serialscreen.service.info.CustomModule;
import com.jf.serialscreen.service.info.CustomModuleVo;
import com.jf.serialscreen.service.lang.Language;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.FilenameUtils;
import org.springframework.util.DigestUtils;

/**
 * 自定义模块（.edr）的读写
 */
public class CustomModuleUtil {

    /**
     * A file that cannot be read as a module throws CustomModuleCorrupted.
     */
    public static CustomModule find(String path) {
        CustomModule customModule;
        try {
            customModule = JSONObject.parseObject(FileUtil.readEncryptFile(path), CustomModule.class);
        } catch (Exception e) {
            customModule = null;
        }
        if (customModule == null) {
            throw new CoreException(Language.getInstance().CustomModuleCorrupted);
        }
        return customModule;
    }

    /**
     * The module with its file's base name and path.
     */
    public static CustomModuleVo findVo(String path) {
        CustomModuleVo customModuleVo = BeanMapper.map(find(path), CustomModuleVo.class);
        customModuleVo.setName(FilenameUtils.getBaseName(path));
        customModuleVo.setPath(path);
        return customModuleVo;
    }

    public static void saveCustomModule(String path, CustomModule customModule) throws IOException {
        saveCustomModule(new File(path), customModule);
    }

    /**
     * Sets md5 to the MD5 of the module's content without md5, then saves it.
     */
    public static void saveCustomModule(File file, CustomModule customModule) throws IOException {
        customModule.setMd5(null);
        String content = JSONObject.toJSONString(customModule);
        customModule.setMd5(DigestUtils.md5DigestAsHex(content.getBytes(StandardCharsets.UTF_8)));
        FileUtil.saveEncryptFile(file, JSONObject.toJSONString(customModule));
    }

    /**
     * Encodes the plain password for storage.
     */
    public static void encryptPassword(CustomModule customModule) {
        customModule.setPassword(Base64.getEncoder()
                .encodeToString(customModule.getPassword().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Turns the stored password back into the plain one the editor shows.
     */
    public static void decryptPassword(CustomModuleVo customModuleVo) {
        customModuleVo.setPassword(new String(Base64.getDecoder().decode(customModuleVo.getPassword()),
                StandardCharsets.UTF_8));
    }
}
