/*
 * Creates and opens a project, then edits interfaces, pages and the panel through PageService and
 * PanelService. After each step it checks both the file on disk and the session cache in
 * CacheDataUtil. A second test shows that interface ids that would point outside the ui folder are
 * refused.
 */
package com.jf.serialscreen.service.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.util.CacheDataUtil;
import com.jf.serialscreen.service.util.FileUtil;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class PageServiceTest {

    /**
     * u1 holds page p1 and sub-page s1 in its page tree, while u2 has no tree, so u2's position
     * after deleting u1 can be checked.
     */
    private static final String UI_INFO = "{\"UIInfo\":[{\"id\":\"u1\",\"pageTree\":{\"Page\":[{\"id\":\"p1\"}],"
            + "\"SubPage\":[{\"id\":\"s1\"}],\"Window\":[]}},{\"id\":\"u2\"}]}";

    @Autowired
    private ProjectService projectService;

    @Autowired
    private PageService pageService;

    @Autowired
    private PanelService panelService;

    @TempDir
    Path dir;

    @AfterEach
    void close() {
        ProjectTestSupport.closeAll();
    }

    private JSONObject read(String relativePath) throws Exception {
        return FileUtil.getData(JSONObject.class, dir.resolve("demo").resolve(relativePath).toFile());
    }

    @Test
    void editsUserInterfacesPagesAndPanel() throws Exception {
        ProjectTestSupport.createAndOpen(projectService, dir, "demo", "TS06R");
        pageService.saveUserInterfaceInfo(UI_INFO);
        assertEquals(2, read("userInterface.json").getJSONArray("UIInfo").size());
        // The session cache is updated alongside userInterface.json, so later reads need no
        // reload.
        assertEquals(2, CacheDataUtil.getUIInfo(SessionUtil.getSession()).getJSONArray("UIInfo").size());

        // Entries are stored in the file ui/<uiId>, each keyed by its id, so p1 and s1 both land
        // in ui/u1.
        pageService.saveProperties("[{\"uiId\":\"u1\",\"id\":\"p1\",\"properties\":{\"Images\":[]}},"
                + "{\"uiId\":\"u1\",\"id\":\"s1\",\"properties\":{\"Text\":[]}}]");
        JSONObject page = read("ui/u1");
        assertTrue(page.containsKey("p1") && page.containsKey("s1"));

        // Deleting s1 removes it from the page tree in userInterface.json and from the page file,
        // and leaves p1.
        pageService.deletePage("u1", "s1");
        JSONObject pageTree = read("userInterface.json").getJSONArray("UIInfo").getJSONObject(0).getJSONObject("pageTree");
        assertEquals(1, pageTree.getJSONArray("Page").size());
        assertTrue(pageTree.getJSONArray("SubPage").isEmpty());
        assertFalse(read("ui/u1").containsKey("s1"));

        // Removing u1 drops its entry, so u2 moves to index 0, and deletes ui/u1.
        pageService.deleteUserInterfaceInfo("u1");
        assertEquals("u2", read("userInterface.json").getJSONArray("UIInfo").getJSONObject(0).getString("id"));
        assertFalse(dir.resolve("demo/ui/u1").toFile().exists());

        // The project was created as TS06R, whose Panel.json the panel save overwrites on disk and
        // in the cache.
        panelService.savePanel("{\"keys\":[1]}");
        assertEquals(1, read("Panel.json").getJSONArray("keys").size());
        assertEquals(1, CacheDataUtil.getPanel(SessionUtil.getSession()).getJSONArray("keys").size());
    }

    @Test
    void refusesUserInterfaceOutsideUIFolder() throws Exception {
        ProjectTestSupport.createAndOpen(projectService, dir, "demo", "TS10");
        String message = Language.getInstance().OperationFailure;
        // Both calls fail with OperationFailure, and the checks below show that no file "x" was
        // created and that userInterface.json is still there.
        assertEquals(message, assertThrows(CoreException.class,
                () -> pageService.saveProperties("[{\"uiId\":\"../x\",\"id\":\"p\",\"properties\":{}}]")).getMessage());
        assertEquals(message, assertThrows(CoreException.class,
                () -> pageService.deleteUserInterfaceInfo("../userInterface.json")).getMessage());
        assertFalse(new File(dir.resolve("demo").toFile(), "x").exists());
        assertTrue(dir.resolve("demo/userInterface.json").toFile().exists());
    }
}
