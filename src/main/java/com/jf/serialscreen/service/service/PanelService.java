/*
 * Saves the project's panel JSON: the session cache gets the parsed object, and the raw string
 * goes to the panel info file.
 */
package com.jf.serialscreen.service.service;

import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.service.constant.FilePath;
import com.jf.serialscreen.service.util.CacheDataUtil;
import com.jf.serialscreen.service.util.FileUtil;
import com.jf.serialscreen.service.vo.CacheDataVo;

import org.springframework.stereotype.Service;

@Service
public class PanelService {

    public void savePanel(String panelData) throws Exception {
        WebSession session = SessionUtil.getSession();
        CacheDataVo cacheData = CacheDataUtil.getCacheData(session);
        // Parsing comes first, so malformed JSON throws before anything is cached or written.
        cacheData.setPanel(JSONObject.parseObject(panelData));
        FileUtil.saveFile(FileUtil.toFullPath(session, FilePath.PANEL_INFO_PATH), panelData);
    }
}
