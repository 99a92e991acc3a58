/*
 * Caches the parsed userInterface, Panel and jfFlow JSON of each open session. The files are read
 * from the project folder on the first request and then served from memory. Callers get the cached
 * JSONObject itself, so their changes stay in the cache. Later changes on disk are not seen until
 * closeProject drops the entry. At class load it also lists the theme image names found at the
 * code's own location.
 */
package com.jf.serialscreen.service.util;

import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.service.constant.FilePath;
import com.jf.serialscreen.service.vo.CacheDataVo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data of each open project by session id, loaded from its files on first use.
 */
public class CacheDataUtil {

    private static final Map<String, CacheDataVo> CACHE = new ConcurrentHashMap<>();

    /**
     * 主题图片的文件名（html/themes/&#42;/images 下）
     */
    public static final List<String> themesImages = loadThemesImages();

    /**
     * Runs during class initialization, so an IOException here surfaces as
     * ExceptionInInitializerError on the first use of CacheDataUtil, and the class cannot be used
     * after that.
     */
    private static List<String> loadThemesImages() {
        String jarFullPath = CacheDataUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            return JarUtils.listFileNames(jarFullPath,
                    "html" + File.separator + "themes" + File.separator + "*" + File.separator + "images");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static CacheDataVo getCacheData(WebSession session) {
        // computeIfAbsent loads the three files at most once per session id; if any read throws,
        // nothing is stored and the next call tries again.
        return CACHE.computeIfAbsent(session.getId(), id -> {
            CacheDataVo cacheData = new CacheDataVo();
            cacheData.setUIInfo(read(session, FilePath.INTERFACE_INFO_PATH));
            cacheData.setPanel(read(session, FilePath.PANEL_INFO_PATH));
            cacheData.setFlow(read(session, FilePath.FLOW_CONFIG_INFO_PATH));
            return cacheData;
        });
    }

    /**
     * A missing file reads as an empty object.
     */
    private static JSONObject read(WebSession session, String relativePath) {
        try {
            return JSONObject.parseObject(FileUtil.readToString(new File(FileUtil.toFullPath(session, relativePath)), "{}"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static JSONObject getUIInfo(WebSession session) {
        return getCacheData(session).getUIInfo();
    }

    public static JSONObject getCacheUIInfo(WebSession session) {
        return getUIInfo(session);
    }

    public static JSONObject getPanel(WebSession session) {
        return getCacheData(session).getPanel();
    }

    public static JSONObject getFlow(WebSession session) {
        return getCacheData(session).getFlow();
    }

    /**
     * Drops the cached data and closes the open project of the session.
     */
    public static void closeProject(WebSession session) {
        // The cache entry goes first, then ProjectFacade.close removes the project record and the
        // session; a later getCacheData for this id reads the files again.
        CACHE.remove(session.getId());
        ProjectFacade.close(session.getId());
    }
}
