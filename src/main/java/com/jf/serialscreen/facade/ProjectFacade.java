/*
 * Tracks opened documents under one random session id. SessionUtil holds a WebSession for every
 * opened file, while PROJECTS holds the parsed ProjectInfo only for .ea projects. open fills both
 * maps and binds the id to the calling thread, edit swaps the stored record, and close clears both
 * maps. .edr modules never enter PROJECTS, so they do not count toward the limit and edit finds
 * nothing to replace for them.
 */
package com.jf.serialscreen.facade;

import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.util.FileUtil;
import com.jf.serialscreen.service.util.UUIDUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 已打开的工程：每个打开的 .ea 或 .edr 文件有一个会话，工程另有一条记录
 */
public class ProjectFacade {

    private static final Logger logger = LoggerFactory.getLogger(ProjectFacade.class);

    /**
     * 同时打开工程的最大数量
     */
    public static final int MAX_OPEN_PROJECTS = 10;

    /**
     * Keyed by session id; an entry exists only while an .ea project opened through open has not
     * been closed.
     */
    private static final Map<String, ProjectInfo> PROJECTS = new ConcurrentHashMap<>();

    /**
     * Opens an .ea project or .edr module: creates its session, registers it and makes it the
     * current thread's session.
     */
    public static WebSession open(String fullPath) throws Exception {
        File file = new File(fullPath);
        WebSession session = new WebSession(UUIDUtil.getUUID(), file.getParent(), file.getName());
        // The suffix test is case-sensitive, so "demo.EA" opens with no project record; if reading
        // the file throws, the method exits before the session is registered or bound to the
        // thread.
        if (fullPath.endsWith(".ea")) {
            PROJECTS.put(session.getId(), FileUtil.getData(ProjectInfo.class, file));
        }
        SessionUtil.addSession(session);
        SessionUtil.setSessionId(session.getId());
        return session;
    }

    public static boolean isProjectFull() {
        // With 10 projects open this returns true; open does not check it itself.
        return PROJECTS.size() >= MAX_OPEN_PROJECTS;
    }

    /**
     * 工程编辑后更新打开工程的记录
     */
    public static void edit(String sessionId, String projectPath, String oldProjectName, ProjectInfo projectInfo) {
        if (PROJECTS.replace(sessionId, projectInfo) != null) {
            logger.info("Project {} in {} is now {}", oldProjectName, projectPath, projectInfo.getName());
        }
    }

    public static void close(String sessionId) {
        PROJECTS.remove(sessionId);
        SessionUtil.removeSession(sessionId);
    }
}
