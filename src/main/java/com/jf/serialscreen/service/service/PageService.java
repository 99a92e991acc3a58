/*
 * Keeps a project's UI description aligned between the session cache and two kinds of files. One
 * interface info file lists each UI and its page tree. One properties file per UI id, in the ui
 * directory, holds entries keyed by component or page id. Every public method is synchronized on
 * the service, so edits to these shared files run one at a time. Each public method first ensures
 * the ui directory exists, edits the cached JSON in place and writes it out, and locates per-UI
 * files through resolveUIFile.
 */
package com.jf.serialscreen.service.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.service.constant.FilePath;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.util.CacheDataUtil;
import com.jf.serialscreen.service.util.FileUtil;
import com.jf.serialscreen.service.vo.CacheDataVo;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PageService {

    private static final Logger logger = LoggerFactory.getLogger(PageService.class);

    /**
     * 建立 ui 目录
     */
    private File createUI() {
        WebSession session = SessionUtil.getSession();
        // An existing directory is reused; otherwise mkdirs must succeed or OperationFailure is
        // thrown.
        File uiDirectory = new File(FileUtil.toFullPath(session, "ui"));
        if (uiDirectory.exists()) {
            return uiDirectory;
        }
        if (uiDirectory.mkdirs()) {
            return uiDirectory;
        }
        throw new CoreException(Language.getInstance().OperationFailure);
    }

    /**
     * 获取 ui 目录下的界面属性文件
     */
    private File resolveUIFile(File uiDirectory, String uiId) {
        File file = new File(uiDirectory, uiId);
        try {
            // The trailing separator demands a path strictly inside the directory. With ui at
            // /p/ui, the id "../panel" resolves to /p/panel and is rejected, and an empty id
            // resolves to /p/ui itself, which also fails the prefix test.
            String basePath = uiDirectory.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new CoreException(Language.getInstance().OperationFailure);
            }
        } catch (IOException e) {
            throw new CoreException(Language.getInstance().OperationFailure);
        }
        return file;
    }

    public synchronized void saveUserInterfaceInfo(String uiInfo) throws Exception {
        createUI();
        WebSession session = SessionUtil.getSession();
        CacheDataVo cacheData = CacheDataUtil.getCacheData(session);
        // The cache is replaced first, then the same raw string is written to the interface info
        // file.
        cacheData.setUIInfo(JSONObject.parseObject(uiInfo));
        FileUtil.saveFile(FileUtil.toFullPath(session, FilePath.INTERFACE_INFO_PATH), uiInfo);
    }

    public synchronized void deleteUserInterfaceInfo(String uiId) throws Exception {
        File uiDirectory = createUI();
        WebSession session = SessionUtil.getSession();
        JSONObject uiInfo = CacheDataUtil.getCacheUIInfo(session);
        JSONArray uiInfos = uiInfo.getJSONArray("UIInfo");
        // Removes every matching entry from the cached JSON in place. The file is rewritten only
        // when something was removed, but the UI's properties file is deleted either way if it
        // exists.
        boolean removed = uiInfos != null && uiInfos.removeIf(info -> uiId.equals(((JSONObject) info).getString("id")));
        if (removed) {
            FileUtil.saveFile(FileUtil.toFullPath(session, FilePath.INTERFACE_INFO_PATH), uiInfo.toJSONString());
        }
        File uiInfoProperties = resolveUIFile(uiDirectory, uiId);
        if (uiInfoProperties.exists()) {
            FileUtil.forceDelete(uiInfoProperties);
        }
    }

    /**
     * 删除page
     *
     * @param uiId
     * @param pageId
     * @throws Exception
     */
    public synchronized void deletePage(String uiId, String pageId) throws Exception {
        File uiDirectory = createUI();
        WebSession session = SessionUtil.getSession();
        JSONObject uiInfo = CacheDataUtil.getCacheUIInfo(session);
        JSONArray uiInfos = uiInfo.getJSONArray("UIInfo");
        if (uiInfos != null) {
            // Within the matching UI, the page is sought in Page, then SubPage, then Window. The
            // first removal breaks out of the loop over UIs as well, so later UIs are not
            // searched.
            for (int i = 0; i < uiInfos.size(); i++) {
                JSONObject info = uiInfos.getJSONObject(i);
                if (uiId.equals(info.getString("id"))) {
                    JSONObject pageTree = info.getJSONObject("pageTree");
                    //Page
                    JSONArray pages = pageTree.getJSONArray("Page");
                    if (pages.removeIf(page -> pageId.equals(((JSONObject) page).getString("id")))) {
                        break;
                    }
                    //SubPage
                    JSONArray subPages = pageTree.getJSONArray("SubPage");
                    if (subPages.removeIf(subPage -> pageId.equals(((JSONObject) subPage).getString("id")))) {
                        break;
                    }
                    //Window
                    JSONArray windows = pageTree.getJSONArray("Window");
                    if (windows.removeIf(window -> pageId.equals(((JSONObject) window).getString("id")))) {
                        break;
                    }
                }
            }
        }
        // The interface info file is rewritten whether or not a page was found.
        String uiInfoJSONString = uiInfo.toJSONString();
        FileUtil.saveFile(FileUtil.toFullPath(session, FilePath.INTERFACE_INFO_PATH), uiInfoJSONString);
        File uiInfoProperties = resolveUIFile(uiDirectory, uiId);
        if (uiInfoProperties.exists()) {
            JSONObject uiInfoPropertiesJson = JSONObject.parseObject(FileUtil.readEncryptFile(uiInfoProperties));
            // The page's entry is dropped from the UI's properties file only when that key is
            // present, so an absent key causes no rewrite.
            if (uiInfoPropertiesJson.containsKey(pageId)) {
                uiInfoPropertiesJson.remove(pageId);
                saveUIInfo(uiInfoProperties, uiInfoPropertiesJson.toJSONString());
            }
        }
    }

    /**
     * 保存组件属性
     *
     * @param params json数组
     */
    public synchronized void saveProperties(String params) {
        File uiDirectory = createUI();
        // Each element carries uiId, id and properties. An element without properties is skipped.
        // Otherwise its properties are stored under id in that UI's file, merged into existing
        // content or written into a newly created file.
        JSONArray paramArray = JSONObject.parseArray(params);
        for (int i = 0; i < paramArray.size(); i++) {
            JSONObject paramsJson = paramArray.getJSONObject(i);
            String uiId = paramsJson.getString("uiId");
            // Resolved outside the try, so an id leaving the ui directory throws its own
            // CoreException directly.
            File uiInfoProperties = resolveUIFile(uiDirectory, uiId);
            try {
                JSONObject properties = paramsJson.getJSONObject("properties");
                if (properties != null) {
                    String id = paramsJson.getString("id");
                    if (uiInfoProperties.exists()) {
                        JSONObject uiInfoPropertiesJson = JSONObject.parseObject(FileUtil.readToString(uiInfoProperties, "{}"));
                        uiInfoPropertiesJson.put(id, properties);
                        //写入文件
                        saveUIInfo(uiInfoProperties, uiInfoPropertiesJson.toJSONString());
                    } else {
                        if (uiInfoProperties.createNewFile()) {
                            saveUIInfo(uiInfoProperties, JSONObject.toJSONString(Map.of(id, properties)));
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and turned into OperationFailure, stopping the loop.
                // Elements handled earlier stay written.
                logger.error("SaveProperties error" + uiInfoProperties.getPath(), e);
                throw new CoreException(Language.getInstance().OperationFailure);
            }
        }
    }

    /**
     * Callers already hold the service lock, and Java locks are reentrant, so this synchronized
     * does not block them.
     */
    private synchronized void saveUIInfo(File uiInfoProperties, String content) throws Exception {
        FileUtil.saveFile(uiInfoProperties, content);
    }
}
