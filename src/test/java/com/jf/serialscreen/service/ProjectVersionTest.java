/*
 * Spring Boot tests of ProjectService's version check and of converting a project folder built in
 * a JUnit temporary folder. ea writes a minimal .ea file with version fields and a device code.
 * oldProject adds an interface file, one ui page, an outdated module and a flow that refers to it,
 * so convert has every step to run. convertRunsEveryStep reads each converted file back.
 * failingStepRestoresBackup points UIInfo at a ui file that does not exist so that a step fails.
 */
package com.jf.serialscreen.service;

import static com.jf.serialscreen.service.CustomModuleVersionTest.module;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.service.ProjectService;
import com.jf.serialscreen.service.util.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ProjectVersionTest {
    @Autowired
    ProjectService projectService;
    @TempDir
    Path tmp;

    /**
     * Always writes tmp/p/p.ea and replaces the earlier content, so repeated calls in one test
     * reuse the same path.
     */
    String ea(int main, int version, int start) throws Exception {
        String ea = tmp + "/p/p.ea";
        FileUtil.saveFile(ea, "{\"mainVersionCode\":" + main + ",\"versionCode\":" + version
                + ",\"ideCompatibleStartCode\":" + start + ",\"device\":{\"code\":\"TS06R\"}}");
        return ea;
    }

    /** A TS06R project of versionCode 2 with an outdated module "led" the flow refers to. */
    String oldProject(String uiId) throws Exception {
        // The parent of the .ea file is the project folder p.
        File dir = new File(ea(1, 2, 2)).getParentFile();
        // A single UIInfo object whose id names the page file ui/<id>; after conversion, Info is
        // expected back as info and UIInfo as an array entry with pageTree and page size fields.
        FileUtil.saveFile(new File(dir, "userInterface.json"), "{\"UIInfo\":{\"id\":\"" + uiId + "\",\"authCode\":\"A1\"},"
                + "\"Info\":{\"SysNo\":\"7\"},\"Page\":[{\"id\":\"p1\"}],\"SubPage\":[],\"Window\":[]}");
        // Image properties carry border and shadow at the top level, which conversion is expected
        // to move under status.configure.0.state.0.
        FileUtil.saveFile(new File(dir, "ui/u1"), "{\"p1\":{\"Images\":[{\"properties\":{\"border\":{\"w\":1},\"shadow\":{\"s\":2}}}]}}");
        // The saved module's md5 is read so that the flow reference matches the file.
        String md5 = CustomModuleUtil.find(module(new File(dir, "module/led.edr"), "ccslic", 1, 2, 2)).getMd5();
        // Three work items: an ActionModule with empty properties, a WebsocketClientModule with
        // none, and a module reference by defaultName and md5.
        FileUtil.saveFile(new File(dir, "jfFlow.json"), "{\"data\":{\"work\":[{\"type\":\"ActionModule\",\"properties\":{}},"
                + "{\"type\":\"WebsocketClientModule\"},{\"properties\":{\"defaultName\":\"led\",\"md5\":\"" + md5 + "\"}}]}}");
        return dir + "/p.ea";
    }

    static JSONObject json(String file) throws Exception {
        return FileUtil.getData(JSONObject.class, file);
    }

    @Test
    void checkVersion() throws Exception {
        // Main version 1 with version 9 is current; version 8 is outdated.
        assertEquals(Boolean.TRUE, projectService.checkVersion(ea(1, 9, 9)).getData());
        assertEquals(Boolean.FALSE, projectService.checkVersion(ea(1, 8, 8)).getData());
        // Main version 2 is incompatible; version 11 with start code 10 is expected to need a
        // newer IDE.
        OperateStatus other = projectService.checkVersion(ea(2, 9, 9));
        assertEquals(CheckProjectVersionUtil.VERSION_INCOMPATIBLE, other.getStatus());
        assertEquals(Language.getInstance().VersionIncompatible, other.getMessage());
        OperateStatus newer = projectService.checkVersion(ea(1, 11, 10));
        assertEquals(CheckProjectVersionUtil.HIGHER_VERSION_INCOMPATIBLE, newer.getStatus());
        assertEquals(Language.getInstance().HigherVersionIncompatible, newer.getMessage());
        assertEquals(CheckProjectVersionUtil.PROJECT_NOT_EXIST, projectService.checkVersion(tmp + "/none.ea").getStatus());
        // Adding an outdated module turns an otherwise current project to FALSE, so module
        // versions count in the check.
        module(new File(tmp + "/p/module/led.edr"), "ccslic", 1, 2, 2);
        assertEquals(Boolean.FALSE, projectService.checkVersion(ea(1, 9, 9)).getData());
    }

    @Test
    void convertRunsEveryStep() throws Exception {
        String ea = oldProject("u1"), dir = tmp + "/p/";
        String oldMd5 = CustomModuleUtil.find(dir + "module/led.edr").getMd5();
        assertEquals(Boolean.TRUE, projectService.convert(ea).getData());
        JSONObject info = json(ea);
        // The device code is copied into both deviceCode and deviceName, and brand, slot 1 and
        // version 9 are added.
        assertEquals("TS06R", info.getString("deviceCode"));
        assertEquals("TS06R", info.getString("deviceName"));
        assertEquals("ccslic", info.getString("brand"));
        assertEquals(1, info.getIntValue("slot"));
        assertEquals(9, info.getIntValue("versionCode"));
        assertEquals(9, info.getIntValue("ideCompatibleStartCode"));
        JSONObject ui = json(dir + "userInterface.json");
        assertEquals("7", ui.getJSONObject("info").getString("SysNo"));
        JSONObject u1 = ui.getJSONArray("UIInfo").getJSONObject(0);
        assertEquals("p1", JSONPath.eval(u1, "$.pageTree.Page[0].id"));
        // For this device code the page is expected at 480 by 480 with landscape-primary
        // orientation and the DimensionalView theme.
        assertEquals(480, u1.getIntValue("pageWidth"));
        assertEquals(480, u1.getIntValue("pageHeight"));
        assertEquals("landscape-primary", u1.getString("pageOrientation"));
        assertEquals("DimensionalView", u1.getString("theme"));
        // border and shadow leave the top level and reappear with their values under
        // status.configure.0.state.0.
        JSONObject image = (JSONObject) JSONPath.eval(json(dir + "ui/u1"), "$.p1.Images[0].properties");
        assertFalse(image.containsKey("border") || image.containsKey("shadow"));
        assertEquals(1, JSONPath.eval(image, "$.status.configure.0.state.0.border.w"));
        assertEquals(2, JSONPath.eval(image, "$.status.configure.0.state.0.shadow.s"));
        // Theme images are copied into ui/images.
        assertTrue(new File(dir + "ui/images/background.png").isFile());
        JSONObject flow = json(dir + "jfFlow.json");
        // The authCode from UIInfo lands in the ActionModule's private properties, and the
        // websocket client gets protocol ws.
        assertEquals("A1", JSONPath.eval(flow, "$.data.work[0].properties.private.authCode"));
        assertEquals("ws", JSONPath.eval(flow, "$.data.work[1].properties.private.protocol"));
        // The module file is upgraded, and the flow's md5 follows its new hash.
        String md5 = CustomModuleUtil.find(dir + "module/led.edr").getMd5();
        assertNotEquals(oldMd5, md5);
        assertEquals(md5, JSONPath.eval(flow, "$.data.work[2].properties.md5"));
        // A zip backup sits beside the project folder, and the converted project now checks as
        // current.
        assertTrue(new File(tmp + "/p_backup.zip").isFile());
        assertEquals(Boolean.TRUE, projectService.checkVersion(ea).getData());
    }

    @Test
    void failingStepRestoresBackup() throws Exception {
        // UIInfo id "missing" has no ui file, so a step fails; the ConversionError message is
        // returned and the .ea text is back to its earlier content.
        String ea = oldProject("missing");
        String before = FileUtil.readToString(new File(ea));
        assertEquals(Language.getInstance().ConversionError, projectService.convert(ea).getMessage());
        assertEquals(before, FileUtil.readToString(new File(ea)));
    }
}
