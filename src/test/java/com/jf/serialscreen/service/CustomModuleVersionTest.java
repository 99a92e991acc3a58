/*
 * Spring Boot tests of CustomModuleService against module files written into a JUnit temporary
 * folder. They cover version checks, conversion with a backup copy, importing into an open
 * project, listing, and upgrading the modules a flow refers to. The module helpers build a
 * CustomModule from a brand, a main version, a version and a minimum IDE version, then save it
 * with CustomModuleUtil, so each case sets exactly the fields the checks read. Paths are built as
 * strings below tmp.
 */
package com.jf.serialscreen.service;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONPath;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.service.info.CustomModule;
import com.jf.serialscreen.service.info.CustomModuleVo;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.service.*;
import com.jf.serialscreen.service.util.*;

import java.io.File;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class CustomModuleVersionTest {
    @Autowired
    CustomModuleService moduleService;
    @Autowired
    ProjectService projectService;
    @TempDir
    Path tmp;

    /**
     * Resolves rel inside the temporary folder, passes it to the static form and returns the file
     * path.
     */
    String module(String rel, String brand, int main, int version, int minIde) throws Exception {
        return module(tmp.resolve(rel).toFile(), brand, main, version, minIde);
    }

    /**
     * Static, and imported by ProjectVersionTest to place an outdated module inside a project
     * folder.
     */
    static String module(File file, String brand, int main, int version, int minIde) throws Exception {
        CustomModule m = new CustomModule();
        m.setBrand(brand);
        m.setMainVersionCode(main);
        m.setVersionCode(version);
        // The start code copies version, so one argument drives both fields.
        m.setIdeCompatibleStartCode(version);
        m.setMinIdeVersion(minIde);
        CustomModuleUtil.saveCustomModule(file, m);
        return file.getPath();
    }

    @Test
    void checkVersion() throws Exception {
        // Main version 1 with version 9 checks as current (TRUE); version 2 checks as outdated
        // (FALSE).
        assertEquals(Boolean.TRUE, moduleService.checkVersion(module("a.edr", "ccslic", 1, 9, 9)).getData());
        assertEquals(Boolean.FALSE, moduleService.checkVersion(module("b.edr", "ccslic", 1, 2, 2)).getData());
        // A different main version (2) gives the incompatible status and message instead of a
        // boolean.
        OperateStatus other = moduleService.checkVersion(module("c.edr", "ccslic", 2, 9, 9));
        assertEquals(CheckCustomModuleVersionUtil.VERSION_INCOMPATIBLE, other.getStatus());
        assertEquals(Language.getInstance().CustomModuleVersionIncompatible, other.getMessage());
        // Raising only minIde to 10 is expected to yield the higher-version status.
        OperateStatus newer = moduleService.checkVersion(module("d.edr", "ccslic", 1, 9, 10));
        assertEquals(CheckCustomModuleVersionUtil.HIGHER_VERSION_INCOMPATIBLE, newer.getStatus());
        assertEquals(Language.getInstance().CustomModuleHigherVersionIncompatible, newer.getMessage());
        // Text that is not JSON must come back as the corrupted-module message, not as an
        // exception.
        FileUtil.saveFile(tmp + "/e.edr", "not json");
        assertEquals(Language.getInstance().CustomModuleCorrupted, moduleService.checkVersion(tmp + "/e.edr").getMessage());
    }

    @Test
    void convertKeepsBackup() throws Exception {
        String path = module("led.edr", "ccslic", 1, 2, 2);
        String before = FileUtil.readToString(new File(path));
        moduleService.convert(path);
        // The backup name inserts _backup before the extension, and the backup keeps the text from
        // before conversion.
        assertEquals(before, FileUtil.readToString(new File(tmp + "/led_backup.edr")));
        CustomModule led = CustomModuleUtil.find(path);
        assertEquals(9, led.getVersionCode());
        // Conversion raises versionCode to 9 and changes the stored MD5, so the converted file and
        // its backup differ.
        assertNotEquals(CustomModuleUtil.find(tmp + "/led_backup.edr").getMd5(), led.getMd5());
        String other = module("other.edr", "ccslic", 2, 2, 2);
        // A module with another main version throws, and no backup file is left behind.
        CoreException e = assertThrows(CoreException.class, () -> moduleService.convert(other));
        assertEquals(Language.getInstance().CustomModuleVersionIncompatible, e.getMessage());
        assertFalse(new File(tmp + "/other_backup.edr").exists());
    }

    @Test
    void importCreateAndFindAll() throws Exception {
        // importCreate and findAll below take no project path, so the project is opened first;
        // closing it in finally runs even when an assertion fails.
        WebSession session = ProjectFacade.open((String) ProjectTestSupport.create(projectService, tmp, "p", "TS10").getData());
        try {
            String up = module("up.edr", "ccslic", 1, 9, 9);
            // A current module is copied unchanged into p/module under the given name.
            moduleService.importCreate("up", up);
            assertEquals(FileUtil.readToString(new File(up)), FileUtil.readToString(new File(tmp + "/p/module/up.edr")));
            // An outdated module is converted on import and ends at version 9.
            moduleService.importCreate("old", module("old.edr", "ccslic", 1, 2, 2));
            assertEquals(9, CustomModuleUtil.find(tmp + "/p/module/old.edr").getVersionCode());
            // Reusing a name, or a source path that does not exist, raises CoreException with the
            // matching message.
            assertEquals(Language.getInstance().CustomModuleDuplicateName,
                    assertThrows(CoreException.class, () -> moduleService.importCreate("up", up)).getMessage());
            assertEquals(Language.getInstance().CustomModuleInvalid,
                    assertThrows(CoreException.class, () -> moduleService.importCreate("x", tmp + "/none.edr")).getMessage());
            // A module of another brand written straight into the folder must be left out of
            // findAll, so only old and up are listed after sorting.
            module("p/module/foreign.edr", "other", 1, 9, 9);
            assertEquals("[old, up]", moduleService.findAll().stream().map(CustomModuleVo::getName)
                    .sorted().collect(Collectors.toList()).toString());
        } finally {
            CacheDataUtil.closeProject(session);
        }
    }

    @Test
    void upgradeAllModulesSkipsOtherBrand() throws Exception {
        // Works on bare files under p without opening a project; each MD5 comes from
        // CustomModuleUtil.find on the saved module.
        String own = CustomModuleUtil.find(module("p/module/own.edr", "ccslic", 1, 2, 2)).getMd5();
        String foreign = CustomModuleUtil.find(module("p/module/foreign.edr", "other", 1, 2, 2)).getMd5();
        // Two work items refer to the modules by defaultName and md5, the values the upgrade is
        // expected to update.
        FileUtil.saveFile(tmp + "/p/jfFlow.json", "{\"data\":{\"work\":[{\"properties\":{\"defaultName\":\"own\",\"md5\":\""
                + own + "\"}},{\"properties\":{\"defaultName\":\"foreign\",\"md5\":\"" + foreign + "\"}}]}}");
        moduleService.upgradeAllModules(tmp + "/p");
        Object flow = FileUtil.getData(Object.class, tmp + "/p/jfFlow.json");
        // Only the own-brand module is upgraded and its flow md5 follows the new file; the foreign
        // entry keeps its md5, and its file stays at version 2.
        assertEquals(CustomModuleUtil.find(tmp + "/p/module/own.edr").getMd5(), JSONPath.eval(flow, "$.data.work[0].properties.md5"));
        assertEquals(foreign, JSONPath.eval(flow, "$.data.work[1].properties.md5"));
        assertEquals(2, CustomModuleUtil.find(tmp + "/p/module/foreign.edr").getVersionCode());
    }
}
