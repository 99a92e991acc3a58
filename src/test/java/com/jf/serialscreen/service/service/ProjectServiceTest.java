/*
 * Tests ProjectService creation, project data loading, renaming, save-as and image copying.
 * ProjectTestSupport creates projects under the temporary folder, and closeAll releases their
 * sessions after each test. Create refusals come back as status messages, while save-as refusals
 * are thrown as CoreException.
 */
package com.jf.serialscreen.service.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.service.component.FileDeletionMonitor;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.info.VersionInfo;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.util.FileUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest
class ProjectServiceTest {

    @Autowired
    private ProjectService projectService;

    @Autowired
    private FileDeletionMonitor fileDeletionMonitor;

    @TempDir
    Path dir;

    @AfterEach
    void close() {
        ProjectTestSupport.closeAll();
    }

    @Test
    void createsScreenAndKeypadProjects() throws Exception {
        OperateStatus screen = ProjectTestSupport.create(projectService, dir, "demo", "TS10");
        // The status data is the path of the new .ea file, named after the project inside a folder
        // of the same name.
        assertEquals(dir.resolve("demo/demo.ea").toString(), screen.getData());
        ProjectInfo info = FileUtil.getData(ProjectInfo.class, (String) screen.getData());
        assertEquals("demo", info.getName());
        assertEquals("ccslic", info.getBrand());
        assertEquals(VersionInfo.getIdeVersionCode(), info.getVersionCode());
        assertTrue(info.getId() != null && info.getCreateTime() != null);
        File project = dir.resolve("demo").toFile();
        // A screen project gets a module folder, jfFlow.json and a default background image, and
        // no Panel.json.
        assertTrue(new File(project, "module").isDirectory() && new File(project, "jfFlow.json").isFile());
        assertTrue(new File(project, "ui/images/background.png").isFile());
        assertFalse(new File(project, "Panel.json").exists());

        ProjectTestSupport.create(projectService, dir, "keys", "KP08");
        File keypad = dir.resolve("keys").toFile();
        // A keypad project gets Panel.json but no ui/images folder.
        assertTrue(new File(keypad, "Panel.json").isFile());
        assertFalse(new File(keypad, "ui/images").exists());

        assertEquals(Language.getInstance().ProjectNameDuplication,
                ProjectTestSupport.create(projectService, dir, "demo", "TS10").getMessage());
        // Both refusals come back as status messages: a duplicate name, and a parent folder that
        // does not exist.
        assertEquals(Language.getInstance().FilePathExist,
                ProjectTestSupport.create(projectService, dir.resolve("missing"), "x", "TS10").getMessage());
    }

    @Test
    void opensProjectData() throws Exception {
        String ea = ProjectTestSupport.createAndOpen(projectService, dir, "demo", "TS06R");
        JSONObject stale = FileUtil.getData(JSONObject.class, ea);
        // The stored path is made wrong on purpose; loading the data must write the real parent
        // folder back into the .ea file.
        stale.put("path", "/elsewhere");
        FileUtil.saveFile(ea, stale.toJSONString());
        FileUtil.saveFile(dir.resolve("demo/userInterface.json").toString(), "{\"UIInfo\":[{\"id\":\"u1\"}]}");
        FileUtil.saveFile(dir.resolve("demo/ui/u1").toString(), "{\"p1\":{}}");

        // The result bundles the session id, interface list, pages keyed by interface id, empty
        // modules and jfFlow, device info and keypadData.
        JSONObject data = projectService.getProjectData();
        assertEquals(SessionUtil.getSessionId(), data.getString("session"));
        assertEquals("u1", data.getJSONObject("userInterfaceInfo").getJSONArray("UIInfo").getJSONObject(0).getString("id"));
        assertTrue(data.getJSONObject("page").getJSONObject("u1").containsKey("p1"));
        assertTrue(data.getJSONArray("modules").isEmpty() && data.getJSONObject("jfFlow").isEmpty());
        assertEquals("TS06R", data.getJSONObject("projectInfo").getJSONObject("device").getString("code"));
        assertTrue(data.containsKey("keypadData"));
        assertEquals(dir.toString(), FileUtil.getData(JSONObject.class, ea).getString("path"));
        // The private observers map is read by reflection, and the project folder must have been
        // registered there on open.
        Map<?, ?> observers = (Map<?, ?>) ReflectionTestUtils.getField(fileDeletionMonitor, "observers");
        assertTrue(observers.containsKey(dir.resolve("demo").toString()));
    }

    @Test
    void editsWithNewName() throws Exception {
        String ea = ProjectTestSupport.createAndOpen(projectService, dir, "demo", "TS10");
        ProjectInfo info = FileUtil.getData(ProjectInfo.class, ea);
        info.setName("renamed");
        // Status 0 means success; the .ea file is moved to renamed.ea and the session's project
        // name follows.
        assertEquals(0, projectService.edit(info).getStatus());
        File renamed = dir.resolve("demo/renamed.ea").toFile();
        assertFalse(new File(ea).exists());
        assertEquals("renamed", FileUtil.getData(ProjectInfo.class, renamed).getName());
        assertEquals("renamed.ea", SessionUtil.getSession().getProjectName());

        FileUtil.saveFile(dir.resolve("demo/other.ea").toString(), "{}");
        info.setName("other");
        // A name already used by another .ea in the folder is refused, and the current file stays.
        assertEquals(Language.getInstance().CurrentProjectExisted, projectService.edit(info).getMessage());
        assertTrue(renamed.exists());
    }

    @Test
    void savesAsIntoAnotherFolder() throws Exception {
        ProjectTestSupport.createAndOpen(projectService, dir, "demo", "TS10");
        File target = dir.resolve("target").toFile();
        target.mkdirs();
        // The copy goes to <target>/copy/copy.ea with name and path rewritten, and the old demo.ea
        // name is not carried over.
        projectService.saveAs(target.getPath(), "copy");
        ProjectInfo copy = FileUtil.getData(ProjectInfo.class, new File(target, "copy/copy.ea"));
        assertEquals("copy", copy.getName());
        assertEquals(target.getPath(), copy.getPath());
        assertFalse(new File(target, "copy/demo.ea").exists());

        // A target inside the open project's own folder is refused with FileInFile, and a repeat
        // save with FileExists.
        CoreException inside = assertThrows(CoreException.class,
                () -> projectService.saveAs(dir.resolve("demo/ui").toString(), "nested"));
        assertEquals(Language.getInstance().FileInFile, inside.getMessage());
        CoreException exists = assertThrows(CoreException.class, () -> projectService.saveAs(target.getPath(), "copy"));
        assertEquals(Language.getInstance().FileExists, exists.getMessage());
    }

    @Test
    void copiesImagesFromAnotherProject() throws Exception {
        ProjectTestSupport.createAndOpen(projectService, dir, "source", "TS10");
        // The source session id is saved before the target project is opened, because that open
        // replaces the current session.
        String source = SessionUtil.getSessionId();
        FileUtil.saveFile(dir.resolve("source/ui/images/a.png").toString(), "new a");
        FileUtil.saveFile(dir.resolve("source/ui/images/b.png").toString(), "b");
        ProjectTestSupport.createAndOpen(projectService, dir, "target", "TS10");
        FileUtil.saveFile(dir.resolve("target/ui/images/a.png").toString(), "old a");

        // Only a.png, which differs between the two projects, is returned with a new name. b.png
        // is copied as is, background.png gets no "(1)" copy, and absent.png is skipped without
        // error.
        Map<String, String> renamed = projectService.copyImages(source,
                List.of("a.png", "b.png", "background.png", "absent.png"));
        assertEquals(Map.of("a.png", "a(1).png"), renamed);
        File images = dir.resolve("target/ui/images").toFile();
        assertEquals("new a", FileUtil.readToString(new File(images, "a(1).png")));
        assertEquals("old a", FileUtil.readToString(new File(images, "a.png")));
        assertEquals("b", FileUtil.readToString(new File(images, "b.png")));
        assertFalse(new File(images, "background(1).png").exists());
        assertNotEquals(source, SessionUtil.getSessionId());
    }
}
