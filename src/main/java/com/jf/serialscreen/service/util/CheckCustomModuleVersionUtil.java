package com.jf.serialscreen.service.util;

import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.service.info.CustomModule;
import com.jf.serialscreen.service.info.VersionInfo;
import com.jf.serialscreen.service.lang.Language;

import java.io.File;
import java.io.IOException;

/**
 * 自定义模块版本校验与升级
 */
public class CheckCustomModuleVersionUtil {

    public static final int VERSION_INCOMPATIBLE = 1011;

    public static final int HIGHER_VERSION_INCOMPATIBLE = 1012;

    public static boolean isConvertCustomModule(String moduleFullPath) {
        return isConvertCustomModule(CustomModuleUtil.find(moduleFullPath));
    }

    /**
     * True when the module is up to date, false when it needs converting; a module of another
     * main version, or one that needs a newer IDE, throws CoreException with its own code.
     */
    public static boolean isConvertCustomModule(CustomModule customModule) {
        if (customModule.getMainVersionCode() != VersionInfo.getIdeMainVersionCode()) {
            throw new CoreException(VERSION_INCOMPATIBLE, Language.getInstance().CustomModuleVersionIncompatible);
        }
        int ideVersionCode = VersionInfo.getIdeVersionCode();
        if (ideVersionCode < customModule.getIdeCompatibleStartCode()
                || ideVersionCode < customModule.getMinIdeVersion()) {
            throw new CoreException(HIGHER_VERSION_INCOMPATIBLE,
                    Language.getInstance().CustomModuleHigherVersionIncompatible);
        }
        return customModule.getVersionCode() >= ideVersionCode;
    }

    /**
     * Whether every .edr module of the folder is up to date; a missing folder is.
     */
    public static boolean isConvertCustomModules(String moduleDirectoryPath) {
        for (File moduleFile : FileUtil.list(new File(moduleDirectoryPath), new String[]{"edr"}, false)) {
            if (!isConvertCustomModule(moduleFile.getPath())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stamps the IDE's codes into the module and saves it to the path.
     */
    public static void convert(String moduleFullPath, CustomModule customModule) throws IOException {
        customModule.setMainVersionCode(VersionInfo.getIdeMainVersionCode());
        customModule.setVersionCode(VersionInfo.getIdeVersionCode());
        customModule.setIdeCompatibleStartCode(VersionInfo.getIdeCompatibleStartCode());
        customModule.setIdeCompatibleEndCode(VersionInfo.getIdeCompatibleEndCode());
        CustomModuleUtil.saveCustomModule(moduleFullPath, customModule);
    }
}
