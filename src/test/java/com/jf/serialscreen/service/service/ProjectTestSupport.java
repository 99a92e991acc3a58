/*
 * Builds a ProjectInfo from a folder, name and device name and passes it to ProjectService.create.
 * createAndOpen then opens the resulting .ea path through ProjectFacade and records the session id
 * in a static list shared by every caller. closeAll closes each recorded session, empties the list
 * and clears the current session id, so it should run after tests that use createAndOpen.
 */
package com.jf.serialscreen.service.service;

import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.service.info.ProjectInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates projects through ProjectService and opens them as the IDE does.
 */
public class ProjectTestSupport {

    private static final List<String> OPENED = new ArrayList<>();

    public static OperateStatus create(ProjectService projectService, Path path, String name, String deviceName) {
        ProjectInfo projectInfo = new ProjectInfo();
        projectInfo.setName(name);
        projectInfo.setPath(path.toString());
        projectInfo.setDeviceName(deviceName);
        return projectService.create(projectInfo);
    }

    /**
     * Creates the project, opens it as the current session and returns the .ea path.
     */
    public static String createAndOpen(ProjectService projectService, Path path, String name, String deviceName)
            throws Exception {
        // The data of the create status is read as the .ea file path and passed straight to open.
        String ea = (String) create(projectService, path, name, deviceName).getData();
        OPENED.add(ProjectFacade.open(ea).getId());
        return ea;
    }

    public static void closeAll() {
        OPENED.forEach(ProjectFacade::close);
        OPENED.clear();
        SessionUtil.setSessionId(null);
    }
}
