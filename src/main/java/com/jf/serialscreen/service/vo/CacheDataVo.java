/*
 * Holds three JSON documents of an open project (interface info, panel and flow) as plain mutable
 * fields; any of them stays null until set.
 */
package com.jf.serialscreen.service.vo;

import com.alibaba.fastjson.JSONObject;

/**
 * 打开工程的缓存：界面信息、按键板和流程
 */
public class CacheDataVo {

    private JSONObject UIInfo;

    private JSONObject panel;

    private JSONObject flow;

    public JSONObject getUIInfo() {
        return UIInfo;
    }

    public void setUIInfo(JSONObject UIInfo) {
        this.UIInfo = UIInfo;
    }

    public JSONObject getPanel() {
        return panel;
    }

    public void setPanel(JSONObject panel) {
        this.panel = panel;
    }

    public JSONObject getFlow() {
        return flow;
    }

    public void setFlow(JSONObject flow) {
        this.flow = flow;
    }
}
