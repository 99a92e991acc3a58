/*
 * Tests CustomModuleService on module files with the .edr extension. create writes a new file and
 * returns its path in the status data. find, save and saveAs act on the module opened through
 * ProjectFacade. findAll lists the modules in the open project's module folder, skipping some
 * files and upgrading others. Every session opened in a test is collected and closed afterwards.
 */
package com.jf.serialscreen.service.service;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.service.info.*;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.util.*;

import java.io.File;
import java.nio.file.Path;
import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.util.DigestUtils;

@SpringBootTest
class CustomModuleServiceTest {
    @Autowired
    CustomModuleService service;
    @Autowired
    ProjectService projectService;
    @TempDir
    Path dir;
    final Language lang = Language.getInstance();
    /**
     * Filled by open and emptied into CacheDataUtil.closeProject after each test, so no session
     * leaks between tests.
     */
    final List<WebSession> opened = new ArrayList<>();

    @AfterEach
    void close() {
        opened.forEach(CacheDataUtil::closeProject);
    }

    void open(String path) throws Exception {
        opened.add(ProjectFacade.open(path));
    }

    String create(String folder, String name) {
        // The request includes a plain password "pw" and one input, output and setting, so later
        // asserts can check each field made the round trip.
        return (String) service.create("{\"path\":\"" + folder + "\",\"name\":\"" + name + "\",\"script\":\"s\","
                + "\"doc\":\"d\",\"password\":\"pw\",\"input\":[{\"name\":\"in\",\"type\":\"1\"}],"
                + "\"output\":[{\"name\":\"out\",\"type\":\"2\"}],\"settings\":[{\"name\":\"s\",\"type\":\"1\",\"value\":\"v\"}]}").getData();
    }

    @Test
    void create() throws Exception {
        String path = create(dir.toString(), "led");
        assertEquals(new File(dir.toFile(), "led.edr").getPath(), path);
        var module = CustomModuleUtil.find(path);
        // A new module is stamped with the current brand, the minimum IDE version and the version
        // and compatibility codes.
        assertEquals(List.of(BrandInfo.getBrand(), CustomModuleVersionInfo.getMinIdeVersion(), VersionInfo.getIdeMainVersionCode(),
                VersionInfo.getIdeVersionCode(), VersionInfo.getIdeCompatibleStartCode(), VersionInfo.getIdeCompatibleEndCode()),
                List.of(module.getBrand(), module.getMinIdeVersion(), module.getMainVersionCode(), module.getVersionCode(),
                        module.getIdeCompatibleStartCode(), module.getIdeCompatibleEndCode()));
        // The file never holds "pw" as is, yet find returns "pw", so the service turns it back on
        // read.
        assertNotEquals("pw", module.getPassword());
        String md5 = module.getMd5();
        module.setMd5(null);
        // The stored md5 is MD5 over the UTF-8 JSON of the module with md5 set to null, so the
        // field must be cleared before recomputing.
        assertEquals(DigestUtils.md5DigestAsHex(JSON.toJSONString(module).getBytes("UTF-8")), md5);
    }

    @Test
    void findSaveAndSaveAs() throws Exception {
        String path = create(dir.toString(), "led");
        open(path);
        var found = service.find();
        assertEquals(List.of("led", path, "pw", "d", "in", "2", "v"), List.of(found.getName(), found.getPath(), found.getPassword(),
                found.getDoc(), found.getInput().get(0).getName(), found.getOutput().get(0).getType(), found.getSettings().get(0).getValue()));

        found.setScript("edited");
        // Saving a changed script keeps the password readable as "pw" and yields a new md5.
        service.save(JSON.toJSONString(found));
        var saved = service.find();
        assertEquals(found.getScript(), saved.getScript());
        assertEquals("pw", saved.getPassword());
        assertNotEquals(found.getMd5(), saved.getMd5());

        File other = dir.resolve("other").toFile();
        // The target folder "other" does not exist yet; the copy's text must equal the original
        // file's text exactly.
        service.saveAs(other.getPath(), "copy");
        assertEquals(FileUtil.readToString(new File(path)), FileUtil.readToString(new File(other, "copy.edr")));
    }

    @Test
    void refusals() throws Exception {
        String path = create(dir.toString(), "led");
        // A second "led" in the same folder is refused, and so is a folder that does not exist;
        // both come back as status messages, not exceptions.
        assertEquals(lang.CustomModuleDuplicateName, service.create("{\"path\":\"" + dir + "\",\"name\":\"led\"}").getMessage());
        assertEquals(lang.FilePathExist, service.create("{\"path\":\"" + dir.resolve("no") + "\",\"name\":\"x\"}").getMessage());
        open(path);
        // saveAs onto an existing file name throws instead of returning a status.
        assertEquals(lang.FileExists, assertThrows(CoreException.class, () -> service.saveAs(dir.toString(), "led")).getMessage());
    }

    String openProject() throws Exception {
        // Creates a TS10 project "demo", opens its .ea file and returns its module folder for the
        // module files.
        ProjectTestSupport.create(projectService, dir, "demo", "TS10");
        open(dir + "/demo/demo.ea");
        return dir + "/demo/module";
    }

    @Test
    void findAll() throws Exception {
        String path = create(openProject(), "led");
        var all = service.findAll();
        assertEquals(1, all.size());
        assertEquals(List.of("led", path, "pw"), List.of(all.get(0).getName(), all.get(0).getPath(), all.get(0).getPassword()));
    }

    @Test
    void findAllSkipsBadAndUpgradesOld() throws Exception {
        String folder = openProject();
        var module = CustomModuleUtil.find(create(folder, "old"));
        // A version code one below the current marks the file as old; a foreign brand and
        // unparsable text are also written into the folder.
        module.setVersionCode(VersionInfo.getIdeVersionCode() - 1);
        CustomModuleUtil.saveCustomModule(folder + "/old.edr", module);
        module.setBrand("other");
        CustomModuleUtil.saveCustomModule(folder + "/foreign.edr", module);
        FileUtil.saveFile(folder + "/broken.edr", "not json");

        var all = service.findAll();
        // Only "old" is listed, and reading it back shows findAll rewrote it with the current
        // version code.
        assertEquals(1, all.size());
        assertEquals("old", all.get(0).getName());
        assertEquals(VersionInfo.getIdeVersionCode(), CustomModuleUtil.find(folder + "/old.edr").getVersionCode());
    }
}
