/*
 * Each test creates and opens a TS10 project in a temporary folder and overwrites its interface
 * list with three entries. u1 is marked as a screen UI of 1280x800, and each entry gets a page
 * file with a 1280x800 layout. Each test then calls ProjectDeviceSwitcher through switchTo, which
 * reopens the project afterwards. Finally it checks the files on disk, the .ea project info and
 * the session's project data, and closeAll releases the sessions after each test.
 */
package com.jf.serialscreen.service.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.service.ProjectService;
import com.jf.serialscreen.service.service.ProjectTestSupport;
import com.jf.serialscreen.service.util.FileUtil;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ProjectDeviceSwitcherTest {

    @Autowired
    private ProjectService projectService;

    @Autowired
    private ProjectDeviceSwitcher switcher;

    @TempDir
    Path dir;

    /**
     * Path of the .ea file returned by createAndOpen; it is read both as ProjectInfo and as raw
     * text.
     */
    private String ea;

    private File project;

    @BeforeEach
    void createScreenProject() throws Exception {
        ea = ProjectTestSupport.createAndOpen(projectService, dir, "demo", "TS10");
        project = dir.resolve("demo").toFile();
        // Only u1 carries screenUI and a page size, which is what the resize and CTL tests
        // inspect.
        FileUtil.saveFile(new File(project, "userInterface.json"), "{\"UIInfo\":["
                + "{\"id\":\"u1\",\"screenUI\":true,\"pageWidth\":1280,\"pageHeight\":800},"
                + "{\"id\":\"u2\"},{\"id\":\"u3\"}]}");
        for (String id : new String[]{"u1", "u2", "u3"}) {
            // Each page file is keyed by the interface id plus "p" (u1p and so on), which the
            // resize test walks down to the layout.
            FileUtil.saveFile(new File(project, "ui/" + id), "{\"" + id + "p\":{\"Page\":[{\"properties\":"
                    + "{\"layout\":{\"width\":1280,\"height\":800}}}]}}");
        }
    }

    @AfterEach
    void close() {
        ProjectTestSupport.closeAll();
    }

    /**
     * Switches the open project, then opens it again as the IDE does after a switch.
     */
    private ProjectInfo switchTo(String deviceName) throws Exception {
        ProjectInfo projectInfo = switcher.switchDevice(deviceName);
        ProjectFacade.open(ea);
        return projectInfo;
    }

    private JSONArray uiInfos() throws Exception {
        return FileUtil.getData(JSONObject.class, new File(project, "userInterface.json")).getJSONArray("UIInfo");
    }

    @Test
    void switchesScreenToKeypadAndBack() throws Exception {
        // A keypad target gives slot 1, removes userInterface.json and ui/, writes Panel.json as
        // "{}", and stores the new device in the .ea file.
        ProjectInfo keypad = switchTo("KP08");
        assertEquals("KP08", keypad.getDeviceCode());
        assertEquals(1, keypad.getSlot());
        assertFalse(new File(project, "userInterface.json").exists() || new File(project, "ui").exists());
        assertEquals("{}", FileUtil.readToString(new File(project, "Panel.json")));
        assertEquals("KP08", FileUtil.getData(ProjectInfo.class, ea).getDeviceName());
        // Project data can only come from the reopened session, so this also checks the state
        // after switchTo's reopen.
        assertTrue(projectService.getProjectData().containsKey("keypadData"));

        switchTo("TS10");
        // Going back to the screen drops Panel.json and recreates ui/images/background.png.
        assertFalse(new File(project, "Panel.json").exists());
        assertTrue(new File(project, "ui/images/background.png").isFile());
        assertEquals("TS10", FileUtil.getData(ProjectInfo.class, ea).getDeviceCode());
    }

    @Test
    void switchesScreenToScreenResizingAndTrimming() throws Exception {
        // TS06R keeps Panel.json, trims the list to two entries, deletes ui/u3 and clears screenUI
        // on the second entry. It also resizes u1's page width and its layout height from 1280 and
        // 800 down to 480.
        switchTo("TS06R");
        assertTrue(new File(project, "Panel.json").exists());
        JSONArray infos = uiInfos();
        assertEquals(2, infos.size());
        assertEquals(480, infos.getJSONObject(0).getIntValue("pageWidth"));
        assertFalse(infos.getJSONObject(1).getBooleanValue("screenUI"));
        assertFalse(new File(project, "ui/u3").exists());
        JSONObject layout = FileUtil.getData(JSONObject.class, new File(project, "ui/u1")).getJSONObject("u1p")
                .getJSONArray("Page").getJSONObject(0).getJSONObject("properties").getJSONObject("layout");
        assertEquals(480, layout.getIntValue("height"));

        switchTo("TS10");
        assertFalse(new File(project, "Panel.json").exists());
        // The return to TS10 restores the page height of 800 on the first entry.
        assertEquals(800, uiInfos().getJSONObject(0).getIntValue("pageHeight"));
        assertEquals("TS10", FileUtil.getData(ProjectInfo.class, ea).getDeviceName());
    }

    @Test
    void keepsOrCreatesPanelOfTs06r() throws Exception {
        switchTo("TS06R");
        // Panel content written while on TS06R survives a TS06R-to-TS06R switch, but after a round
        // trip through KP08 it is back to "{}".
        FileUtil.saveFile(new File(project, "Panel.json"), "{\"keys\":[1]}");
        switchTo("TS06R");
        assertEquals("{\"keys\":[1]}", FileUtil.readToString(new File(project, "Panel.json")));

        switchTo("KP08");
        switchTo("TS06R");
        assertEquals("{}", FileUtil.readToString(new File(project, "Panel.json")));
    }

    @Test
    void switchesScreenToCtl() throws Exception {
        assertEquals("CTL4", switchTo("CTL4").getDeviceCode());
        JSONArray infos = uiInfos();
        assertEquals(3, infos.size());
        // CTL4 keeps all three entries but none of them stays marked as a screen UI.
        assertTrue(infos.stream().noneMatch(info -> ((JSONObject) info).getBooleanValue("screenUI")));
    }

    @Test
    void leavesProjectAsItWasForUnknownDevice() throws Exception {
        String before = FileUtil.readToString(new File(ea));
        // An unknown device returns null and leaves the .ea text and the three-entry list
        // untouched.
        assertNull(switcher.switchDevice("NoSuchDevice"));
        assertEquals(before, FileUtil.readToString(new File(ea)));
        assertEquals(3, uiInfos().size());
    }
}
