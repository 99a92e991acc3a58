/*
 * Spring Boot test that starts an external Python device stub once per class on a free local port.
 * Before each test it creates and opens a fresh TS06R project in a temporary folder. The tests
 * export it, upload it into device storage slots, read the storage report and download it back,
 * checking both files and status messages. Sessions opened during a test are collected and closed
 * after it.
 */
package com.jf.serialscreen.service.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.lang.Language;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Export, storage, upload and download of a Screen project against stubs/device.py.
 */
@SpringBootTest
class ProjectTransferTest {

    /**
     * Password used to extract the encrypted .eap archive; exportsPackage only passes if it
     * matches the one the export writes with.
     */
    private static final String EAP_PASSWORD = "1VF$+4(>Ey";

    private static final Language TEXT = Language.getInstance();

    private static Process device;

    private static String ip;

    /**
     * JUnit builds a new instance per test by default, so this list starts empty for each test.
     */
    private final List<String> sessions = new ArrayList<>();

    @Autowired
    private ProjectService projectService;

    @TempDir
    Path dir;

    private Path project;

    @BeforeAll
    static void startDevice() throws Exception {
        // Only the port part is passed to the script; freePort closes its socket first, so the
        // port is free but not reserved.
        ip = "127.0.0.1:" + freePort();
        // Merging stderr into stdout lets one reader see all of the stub's output.
        device = new ProcessBuilder("python3", "stubs/device.py", ip.split(":")[1]).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream()));
        // Blocks until the stub's first line, so no request is sent before it reports ready; a
        // process that dies early yields null and fails here.
        assertEquals("ready", out.readLine());
        // Reads and discards the remaining output so a full pipe never blocks the stub; as a
        // daemon thread it does not keep the JVM alive.
        Thread drain = new Thread(() -> out.lines().forEach(line -> { }));
        drain.setDaemon(true);
        drain.start();
    }

    @AfterAll
    static void stopDevice() {
        device.destroy();
    }

    /**
     * A TS06R project with one UI whose page names a.png, and an unused image.
     */
    @BeforeEach
    void createProject() throws Exception {
        // ip and password are stored with the project; the upload and download calls below reach
        // the stub through them.
        ProjectInfo info = new ProjectInfo();
        info.setName("demo");
        info.setPath(dir.toString());
        info.setDeviceName("TS06R");
        info.setIp(ip);
        info.setPassword("pw");
        sessions.add(ProjectFacade.open((String) projectService.create(info).getData()).getId());
        // create places the project under path/name, so later files are written into dir/demo.
        project = dir.resolve("demo");
        // Download destination; downloadRefusedWhenOpenProjectsAreFull checks it stays empty.
        Files.createDirectory(dir.resolve("target"));
        // The single UI entry's id u1 matches the page file written under ui/u1.
        Files.writeString(project.resolve("userInterface.json"),
                "{\"UIInfo\":[{\"id\":\"u1\",\"name\":\"Main\",\"screenUI\":true,\"pageWidth\":480,\"pageHeight\":480}]}");
        Files.writeString(project.resolve("ui/u1"), "{\"w1\":{\"image\":\"a.png\"}}");
        // The page names a.png, while unused.png is referenced nowhere, so export is expected to
        // keep only the first.
        Files.write(project.resolve("ui/images/a.png"), new byte[]{1, 2, 3});
        Files.write(project.resolve("ui/images/unused.png"), new byte[]{4, 5, 6});
    }

    @AfterEach
    void close() {
        sessions.forEach(ProjectFacade::close);
    }

    @Test
    void exportsPackage() throws Exception {
        Path out = Files.createDirectory(dir.resolve("out"));
        // The first argument is the config JSON, which ends up as bin/config.
        assertEquals(out.resolve("demo.eap").toString(),
                projectService.exportProjectPackage("{\"k\":1}", out.toString()).getData());
        assertTrue(new ZipFile(out.resolve("demo.eap").toFile()).isEncrypted());
        // The archive holds a project descriptor, bin.zip and source.zip, each checked in turn
        // below.
        Path eap = unzip(out.resolve("demo.eap"), EAP_PASSWORD, dir.resolve("eap"));
        JSONObject info = JSON.parseObject(Files.readString(eap.resolve("project")));
        assertEquals("demo", info.getString("name"));
        assertNotNull(info.getString("pid"));

        Path bin = unzip(eap.resolve("bin.zip"), null, dir.resolve("bin")).resolve("bin");
        assertEquals("{\"k\":1}", Files.readString(bin.resolve("config")));
        JSONObject ui = JSON.parseArray(Files.readString(bin.resolve("uiInfo"))).getJSONObject(0);
        assertEquals(1, ui.getIntValue("screenNO"));
        JSONObject page = JSON.parseObject(Files.readString(bin.resolve("ui/u1")));
        // The exported page wraps the original widgets under properties and adds info.code from
        // the device name.
        assertEquals("TS06R", page.getJSONObject("info").getString("code"));
        assertEquals("a.png", page.getJSONObject("properties").getJSONObject("w1").getString("image"));
        assertTrue(Files.isRegularFile(bin.resolve("ui/SUIServer.umd.js")));
        Path uibase = unzip(bin.resolve("uibase.zip"), null, dir.resolve("uibase")).resolve("uibase");
        // Only the referenced image is copied into the UI base.
        assertArrayEquals(new String[]{"a.png"}, uibase.resolve("images").toFile().list());
        assertTrue(Files.isDirectory(uibase.resolve("sui/sui-server")));

        Path source = unzip(eap.resolve("source.zip"), null, dir.resolve("source")).resolve("demo");
        assertTrue(Files.isRegularFile(source.resolve("demo.ea")));
        assertTrue(Files.isRegularFile(source.resolve("ui/images/a.png")));
        // The unused image is left out of the source archive yet kept in the project folder.
        assertFalse(Files.exists(source.resolve("ui/images/unused.png")));
        assertTrue(Files.exists(project.resolve("ui/images/unused.png")));

        // A second export with a null config still succeeds, and because demo.eap exists it is
        // written as demo(1).eap.
        assertEquals(0, projectService.exportProjectPackage(null, out.toString()).getStatus());
        assertTrue(Files.isRegularFile(out.resolve("demo(1).eap")));
    }

    @Test
    void uploadsIntoSlotsAndReportsStorage() throws Exception {
        assertEquals(TEXT.UploadedPackageSuccess, upload(2, false).getData());
        assertEquals(0, upload(3, false).getStatus());
        // The stub reports four slots, and list index 0 is slot 1, so slots 2 and 3 are in use.
        assertEquals(List.of(false, true, true, false), used(projectService.checkStorage()));
        // With clearStorage the other slots are emptied, leaving only slot 1.
        assertEquals(0, upload(1, true).getStatus());
        OperateStatus storage = projectService.checkStorage();
        assertEquals(List.of(true, false, false, false), used(storage));
        assertEquals("demo", ((JSONObject) storage.getData()).getJSONArray("slots").getJSONObject(0).getString("name"));

        // TS06R holds 16 MiB: a page image of 17 MiB that does not compress is over it
        byte[] big = new byte[17 * 1024 * 1024];
        // A fixed seed keeps the bytes the same on every run; random bytes do not compress.
        new Random(1).nextBytes(big);
        Files.write(project.resolve("ui/images/a.png"), big);
        assertEquals(TEXT.ProjectExceedsLimit, upload(2, false).getMessage());
        // Restores a small image so later uploads are not rejected for size.
        Files.write(project.resolve("ui/images/a.png"), new byte[]{1});

        JSONObject ea = JSON.parseObject(Files.readString(project.resolve("demo.ea")));
        // Points the saved ip at a freshly freed port where nothing listens, so both calls below
        // are expected to report the device offline.
        ea.put("ip", "127.0.0.1:" + freePort());
        Files.writeString(project.resolve("demo.ea"), ea.toJSONString());
        assertEquals(TEXT.DeviceOffline, upload(2, false).getMessage());
        assertEquals(TEXT.DeviceOffline, projectService.checkStorage().getMessage());
    }

    @Test
    void downloadsProjectBack() throws Exception {
        // Clearing storage leaves slot 4 as the only used slot, so slot 1 below has nothing to
        // download.
        assertEquals(0, upload(4, true).getStatus());
        Path target = dir.resolve("target");
        assertEquals(target.resolve("demo/demo.ea").toString(), download(ip, 4, "pw", false).getData());
        JSONObject ea = JSON.parseObject(Files.readString(target.resolve("demo/demo.ea")));
        // The downloaded .ea records the download folder as its path.
        assertEquals(target.toString(), ea.getString("path"));
        assertTrue(Files.isRegularFile(target.resolve("demo/ui/u1")));
        // A second download into the same folder gets a (1) suffix instead of overwriting.
        assertEquals(target.resolve("demo(1)/demo.ea").toString(), download(ip, 4, "pw", false).getData());

        assertEquals(TEXT.NoDownloadProjectSource, download(ip, 1, "pw", false).getMessage());
        assertEquals(TEXT.NoAccess, download(ip, 4, "wrong", false).getMessage());
        String nobody = "127.0.0.1:" + freePort();
        // A port with no listener gives the network-unreachable message rather than the offline
        // one.
        assertEquals(TEXT.DownloadNetworkUnreachable, download(nobody, 4, "pw", false).getMessage());
    }

    @Test
    void downloadRefusedWhenOpenProjectsAreFull() throws Exception {
        String ea = project.resolve("demo.ea").toString();
        // Opens the same .ea again and again until the facade reports the limit; every id is
        // recorded so close() releases them.
        while (!ProjectFacade.isProjectFull()) {
            sessions.add(ProjectFacade.open(ea).getId());
        }
        // With autoOpen set and no room for another project, download is refused before anything
        // is written.
        assertEquals(TEXT.DownloadProjectFull, download(ip, 1, "pw", true).getMessage());
        assertEquals(0, dir.resolve("target").toFile().list().length);
    }

    private OperateStatus upload(int slot, boolean clearStorage) {
        // The pid and config arguments are fixed, so each call differs only in slot and clearing.
        return projectService.upload("pid", slot, clearStorage, "{}");
    }

    private OperateStatus download(String ip, int slot, String password, boolean autoOpen) {
        // Every download targets dir/target, created in createProject.
        return projectService.download(ip, slot, password, dir.resolve("target").toString(), autoOpen);
    }

    private static List<Boolean> used(OperateStatus storage) {
        JSONArray slots = ((JSONObject) storage.getData()).getJSONArray("slots");
        // Maps each slot object to its used flag, keeping the order the stub reports.
        return slots.stream().map(slot -> ((JSONObject) slot).getBooleanValue("used")).collect(Collectors.toList());
    }

    private static Path unzip(Path zip, String password, Path dest) throws Exception {
        // A null password opens the plain inner zips; only the .eap needs one.
        try (ZipFile zipFile = new ZipFile(zip.toFile(), password == null ? null : password.toCharArray())) {
            zipFile.extractAll(dest.toString());
        }
        return dest;
    }

    private static int freePort() throws Exception {
        // Port 0 asks the OS for any free port; the socket closes on return, so another process
        // could still take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
