package com.jf.serialscreen.service.util;

import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.lang.Language;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The device link: plain HTTP to {@code http://<ip>}, where ip is the project's ip field and may
 * carry a port (e.g. 127.0.0.1:18080). The device answers GET /storage, POST /upload and
 * GET /download (see stubs/device.py, which stands in for it).
 */
public class HttpRequestUtil {

    /**
     * HTTP/1.1 only, and a short connect timeout, so an absent device is reported quickly.
     */
    private static final HttpClient client = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(3))
            .build();

    /**
     * 查询设备的存储空间
     *
     * @param projectInfo 工程信息, 使用其ip
     * @return 设备的存储报告: slotCount, slots[{slot, used, id, name, version}]
     * @throws Exception 设备不在线或应答失败
     */
    public static JSONObject checkStorage(ProjectInfo projectInfo) throws Exception {
        HttpResponse<String> response;
        try {
            response = client.send(HttpRequest.newBuilder(uri(projectInfo.getIp(), "/storage")).GET().build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IOException(Language.getInstance().DeviceOffline, e);
        }
        if (response.statusCode() != 200) {
            throw new IOException(response.body());
        }
        return JSONObject.parseObject(response.body());
    }

    /**
     * 上传工程包到设备
     *
     * @param slot         存储的位置插槽
     * @param clearStorage 是否先清空设备的其他插槽
     * @param eapFile      工程包
     * @param projectInfo  工程信息, 使用其ip和密码(下载时需给出同一密码)
     * @return 上传结果
     */
    public static OperateStatus uploadProjectInfo(int slot, boolean clearStorage, File eapFile,
                                                  ProjectInfo projectInfo) {
        String query = "slot=" + slot + "&clearStorage=" + clearStorage
                + "&password=" + encode(projectInfo.getPassword());
        try {
            HttpRequest request = HttpRequest.newBuilder(uri(projectInfo.getIp(), "/upload?" + query))
                    .header("Content-Type", "application/octet-stream")
                    .POST(HttpRequest.BodyPublishers.ofFile(eapFile.toPath()))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 == 2) {
                return OperateStatus.success(Language.getInstance().UploadedPackageSuccess);
            }
            return OperateStatus.failure(Language.getInstance().UploadedPackageFailed);
        } catch (IOException e) {
            return OperateStatus.failure(Language.getInstance().DeviceOffline);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return OperateStatus.defaultFailure();
        }
    }

    /**
     * 从设备下载工程源码
     *
     * @param ip             设备ip
     * @param slot           存储位置
     * @param password       工程密码
     * @param downloadFolder 保存源码压缩包的文件夹
     * @return 成功时data为保存的source.zip
     */
    public static OperateStatus downloadProjectSource(String ip, int slot, String password, File downloadFolder) {
        try {
            HttpRequest request = HttpRequest.newBuilder(
                    uri(ip, "/download?slot=" + slot + "&password=" + encode(password))).GET().build();
            HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
            switch (response.statusCode()) {
                case 200:
                    File sourceFile = new File(downloadFolder, "source.zip");
                    FileUtils.writeByteArrayToFile(sourceFile, response.body());
                    return OperateStatus.success(sourceFile);
                case 404:
                    return OperateStatus.failure(Language.getInstance().NoDownloadProjectSource);
                case 403:
                    return OperateStatus.failure(Language.getInstance().NoAccess);
                default:
                    return OperateStatus.failure(Language.getInstance().DownloadProjectSourceFailed);
            }
        } catch (IOException e) {
            return OperateStatus.failure(Language.getInstance().DownloadNetworkUnreachable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return OperateStatus.defaultFailure();
        }
    }

    private static URI uri(String ip, String pathAndQuery) {
        return URI.create("http://" + ip + pathAndQuery);
    }

    private static String encode(String value) {
        return URLEncoder.encode(StringUtils.defaultString(value), StandardCharsets.UTF_8);
    }
}
