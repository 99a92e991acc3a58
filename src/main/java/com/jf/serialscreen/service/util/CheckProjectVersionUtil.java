/*
 * Checks whether this IDE can open a project file and upgrades an older one. isConvertProject
 * tests in order that the file exists, that its main version code matches, and that the IDE is not
 * older than the project's start code, each failure with its own error code. convert then runs the
 * numbered ConvertUtil steps and rewrites the version stamps.
 */
package com.jf.serialscreen.service.util;

import com.alibaba.fastjson.JSON;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.info.VersionInfo;
import com.jf.serialscreen.service.lang.Language;

import java.io.File;
import java.lang.reflect.Method;

/**
 * 工程版本校验与升级
 */
public class CheckProjectVersionUtil {

    public static final int VERSION_INCOMPATIBLE = 1001;

    public static final int HIGHER_VERSION_INCOMPATIBLE = 1002;

    public static final int PROJECT_NOT_EXIST = 1003;

    /**
     * True when the project is up to date, false when an older IDE made it and it needs
     * converting; a project this IDE cannot open throws CoreException with its own code.
     */
    public static boolean isConvertProject(String projectFullPath) throws Exception {
        File projectFile = new File(projectFullPath);
        if (!projectFile.isFile()) {
            throw new CoreException(PROJECT_NOT_EXIST, Language.getInstance().ProjectNotExist);
        }
        ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, projectFile);
        if (projectInfo.getMainVersionCode() != VersionInfo.getIdeMainVersionCode()) {
            throw new CoreException(VERSION_INCOMPATIBLE, Language.getInstance().VersionIncompatible);
        }
        if (VersionInfo.getIdeVersionCode() < projectInfo.getIdeCompatibleStartCode()) {
            throw new CoreException(HIGHER_VERSION_INCOMPATIBLE, Language.getInstance().HigherVersionIncompatible);
        }
        // With IDE code 25, a project at 25 or above gives true, and one at 23 gives false and
        // goes to convert.
        return projectInfo.getVersionCode() >= VersionInfo.getIdeVersionCode();
    }

    /**
     * Runs ConvertUtil.convert_N for each N from versionCode + 1 up to the IDE's versionCode that
     * exists, in order, then stamps the IDE's codes into the project file.
     */
    public static void convert(String projectFullPath, int mainVersionCode, int versionCode) throws Exception {
        String projectDirectory = new File(projectFullPath).getParent();
        int ideVersionCode = VersionInfo.getIdeVersionCode();
        // For versionCode 23 and IDE 25 this tries convert_24 then convert_25. When versionCode is
        // already at or above the IDE code the loop does nothing, but the stamps below are still
        // written.
        for (int step = versionCode + 1; step <= ideVersionCode; step++) {
            Method method;
            try {
                // getMethod finds only public methods, and invoke with a null target needs them to
                // be static.
                method = ConvertUtil.class.getMethod("convert_" + step, String.class, String.class, int.class,
                        int.class);
            } catch (NoSuchMethodException e) {
                // A missing step is skipped, so only versions that need a conversion need a
                // method.
                continue;
            }
            // Every step gets the starting versionCode and the target IDE code, not its own
            // number. An exception from a step arrives wrapped in InvocationTargetException and
            // stops the loop before the stamps are written, so the file keeps its old code.
            method.invoke(null, projectFullPath, projectDirectory, versionCode, ideVersionCode);
        }
        // Read again after the steps so that changes they wrote to the project file are kept when
        // the stamps are saved.
        ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, projectFullPath);
        projectInfo.setMainVersionCode(VersionInfo.getIdeMainVersionCode());
        projectInfo.setVersionCode(ideVersionCode);
        projectInfo.setIdeCompatibleStartCode(VersionInfo.getIdeCompatibleStartCode());
        projectInfo.setIdeCompatibleEndCode(VersionInfo.getIdeCompatibleEndCode());
        projectInfo.setCmsCompatibleStartCode(VersionInfo.getCmsCompatibleStartCode());
        projectInfo.setCmsCompatibleEndCode(VersionInfo.getCmsCompatibleEndCode());
        FileUtil.saveFile(projectFullPath, JSON.toJSONString(projectInfo));
    }
}
