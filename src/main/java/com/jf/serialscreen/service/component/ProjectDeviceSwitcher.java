/*
 * Switches the open project to another device model. switchDevice zips the project beside itself,
 * loads both device records, clears or refreshes the ui folder, runs the handler registered for
 * the old and new device types in a nested EnumMap filled at startup, then saves the new device
 * name and code and closes the project. Handlers rework the Panel file, the UI index and the
 * per-UI property files: the screen-to-screen and CTL-to-screen handlers resize UIs to the new
 * device's default screens, and they and the screen-to-CTL handler trim the UI list to the
 * device's maxCount. Any exception after the backup restores the project from the zip.
 */
package com.jf.serialscreen.service.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.core.util.ZipUtil;
import com.jf.serialscreen.service.constant.DeviceType;
import com.jf.serialscreen.service.constant.FilePath;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.util.CacheDataUtil;
import com.jf.serialscreen.service.util.DeviceUtil;
import com.jf.serialscreen.service.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ProjectDeviceSwitcher {

	private final Logger logger = LoggerFactory.getLogger(ProjectDeviceSwitcher.class);

	/**
	 * Orientations in which a page layout takes the screen's height as its width and its width as
	 * its height.
	 */
	private final List<String> portraits = Arrays.asList("portrait-primary", "portrait-secondary");

	// --- 策略映射 ---
	private final Map<DeviceType, Map<DeviceType, DeviceSwitchHandler>> switchHandlers = new EnumMap<>(
			DeviceType.class);

	private int getUIMaxCount(JSONObject device) {
		try {
			// Reads uiInfo.maxCount; a missing device, uiInfo or key, or a parse error, yields 0,
			// which lets trimming remove every UI not protected by a conversion.
			return Optional.ofNullable(device).map(d -> d.getJSONObject("uiInfo"))
					.map(uiInfo -> uiInfo.getIntValue("maxCount")).orElse(0);
		} catch (JSONException e) {
			logger.warn("Error parsing default ui max count for the device: {}", e.getMessage());
			return 0;
		}
	}

	private Optional<JSONArray> getDefaultScreen(JSONObject device) {
		try {
			// Follows uiInfo.default.screen; if any level is missing the result is empty.
			return Optional.ofNullable(device).map(d -> d.getJSONObject("uiInfo"))
					.map(uiInfo -> uiInfo.getJSONObject("default")).map(defaultUI -> defaultUI.getJSONArray("screen"));
		} catch (JSONException e) {
			logger.warn("Error parsing default screen information for the device: {}", e.getMessage());
			return Optional.empty();
		}
	}

	// --- 通用的UI删除方法 ---
	private void deleteUIInfo(WebSession session) throws IOException {
		// Deletes the ui/<id> property file of every object entry in the UI index, logging and
		// skipping per-file failures, then deletes the index file itself, whose failure propagates
		// to the caller.
		Optional.ofNullable(CacheDataUtil.getUIInfo(session)).map(ui -> ui.getJSONArray("UIInfo"))
				.ifPresent(uiInfos -> uiInfos.stream().filter(o -> o instanceof JSONObject)
						.map(o -> ((JSONObject) o).getString("id")).forEach(uiId -> {
							try {
								File uiProps = new File(session.getProjectPath(), "ui" + File.separator + uiId);
								FileUtil.forceDelete(uiProps);
							} catch (IOException e) {
								logger.warn("Failed to delete UI property file: {}", uiId, e);
							}
						}));
		File userInterfaceFile = new File(FileUtil.toFullPath(session, FilePath.INTERFACE_INFO_PATH));
		FileUtil.forceDelete(userInterfaceFile);
	}

	// --- 重置屏幕UI为全尺寸的方法 ---
	private void resetScreenUI(String projectPath, JSONObject uiInfo, JSONObject screen) throws Exception {
		// The index entry is changed in place, so it persists when the caller saves the index; the
		// UI's property file is then rewritten with new page layouts. Example: a 480x800 screen
		// with orientation portrait-primary gives each layout width 800 and height 480, while any
		// other orientation keeps 480 and 800.
		int width = screen.getIntValue("width");
		int height = screen.getIntValue("height");
		uiInfo.put("pageWidth", width);
		uiInfo.put("pageHeight", height);
		uiInfo.put("screenUI", true);

		String pageOrientation = uiInfo.getString("pageOrientation");
		String uiId = uiInfo.getString("id");
		File uiInfoProperties = new File(projectPath, "ui" + File.separator + uiId);
		JSONObject screenUIInfo = JSONObject.parseObject(FileUtil.readToString(uiInfoProperties, "{}"));

		// Only top-level values that are objects holding a Page key are touched; pages without
		// properties.layout are left unchanged.
		for (Map.Entry<String, Object> entry : screenUIInfo.entrySet()) {
			if (!(entry.getValue() instanceof JSONObject))
				continue;
			JSONObject value = (JSONObject) entry.getValue();
			if (value.containsKey("Page")) {
				Optional.ofNullable(value.getJSONArray("Page"))
						.ifPresent(pages -> pages.stream().filter(p -> p instanceof JSONObject).map(p -> (JSONObject) p)
								.forEach(page -> {
									Optional.ofNullable(page.getJSONObject("properties"))
											.map(props -> props.getJSONObject("layout")).ifPresent(layout -> {
												if (portraits.contains(pageOrientation)) {
													layout.put("width", height);
													layout.put("height", width);
												} else {
													layout.put("width", width);
													layout.put("height", height);
												}
											});
								}));
			}
		}
		FileUtil.saveFile(uiInfoProperties, screenUIInfo.toJSONString());
	}

	// --- 删除Panel文件 --
	private void deletePanel(WebSession session) throws IOException {
		File panelFile = new File(FileUtil.toFullPath(session, FilePath.PANEL_INFO_PATH));
		FileUtil.forceDelete(panelFile);
	}

	// --- 创建空的Panel文件 --
	private void createEmptyPanelFile(WebSession session) throws Exception {
		FileUtil.saveFile(new File(FileUtil.toFullPath(session, FilePath.PANEL_INFO_PATH)), "{}");
	}

	private String backupProject(String projectPath, String projectName) {
		try {
			// The zip goes into the parent of the project directory, named from the project name
			// through createName against the file names already there.
			String backupDir = FilenameUtils.getFullPathNoEndSeparator(projectPath);
			List<File> files = FileUtil.list(backupDir);
			List<String> names = files.stream().map(File::getName).collect(Collectors.toList());
			String zipName = FileUtil.createName(names, FilenameUtils.getBaseName(projectName), "zip");
			return ZipUtil.zip(FilenameUtils.getBaseName(zipName), projectPath, backupDir, false, "");
		} catch (Exception e) {
			logger.error("Failed to back up the project: {}", projectPath, e);
			// Returning null makes switchDevice stop before anything in the project is changed.
			return null;
		}
	}

	private void restoreProjectFromBackup(String zipPath, String projectPath) {
		try {
			File zipFile = new File(zipPath);
			// With no zip nothing is touched; otherwise the project directory is deleted before
			// unzipping, and a failure is only logged, not thrown.
			if (zipFile.exists()) {
				FileUtil.forceDelete(new File(projectPath));
				ZipUtil.unzip(zipFile, projectPath, null);
				logger.info("The project has been restored from backup {}.", zipPath);
			}
		} catch (Exception e) {
			logger.error("!!CRITICAL!! Failed to restore project from backup. The project may be corrupted: {}", zipPath,
					e);
		}
	}

	// --- 具体处理方法 ---
	@FunctionalInterface
	private interface DeviceSwitchHandler {
		/**
		 * Receives the loaded ProjectInfo, whose changes switchDevice saves after the call, plus
		 * the old and new device records.
		 */
		void handleSwitch(WebSession session, ProjectInfo projectInfo, JSONObject oldDevice, JSONObject newDevice)
				throws Exception;
	}

	private void handleKeypadTransition(WebSession session, ProjectInfo projectInfo, JSONObject oldDevice,
			JSONObject newDevice) throws Exception {
		// 从键盘(Keypad)切换到任何设备时，都需要删除Panel.json；新设备为TS06R时创建空的Panel
		deletePanel(session);
		if ("TS06R".equals(newDevice.getString("code")))
			createEmptyPanelFile(session);
	}

	/**
	 * The slot is changed only on the in-memory ProjectInfo; switchDevice writes it to disk.
	 */
	private void handleScreenToKeypad(WebSession session, ProjectInfo projectInfo, JSONObject oldDevice,
			JSONObject newDevice) throws Exception {
		// 1. 重置Slot为1（关键）
		projectInfo.setSlot(1);
		// 2. 删除所有UI文件和索引
		deleteUIInfo(session);
		// 3. 创建空的Panel.json（确保Keypad项目有基本结构）
		createEmptyPanelFile(session);
	}

	private void handleScreenToScreen(WebSession session, ProjectInfo projectInfo, JSONObject oldDevice,
			JSONObject newDevice) throws Exception {
		String oldCode = oldDevice.getString("code");
		String newCode = newDevice.getString("code");

		// 只有旧设备为TS06R时删除Panel，只有新设备为TS06R时创建Panel，两者都是TS06R时保留
		if ("TS06R".equals(oldCode) && !"TS06R".equals(newCode)) {
			deletePanel(session);
		} else if (!"TS06R".equals(oldCode) && "TS06R".equals(newCode)) {
			createEmptyPanelFile(session);
		}

		// 调用统一的屏幕UI更新逻辑
		updateUIInfoForScreenDeviceChange(session, newDevice);
	}

	/**
	 * Removes entries from the end of the index until it holds at most maxCount, deleting each
	 * removed UI's property file. Example: five UIs, maxCount 3, the first two converted: indexes
	 * 4 and 3 go, then the loop stops at size 3. If only protected entries remain, the list can
	 * stay above maxCount. Returns true only if some file deletion succeeded.
	 */
	private boolean trimUIInfosToMaxCount(WebSession session, JSONArray uiInfoArray, JSONObject newDevice,
			List<String> convertedUIIds) {
		int maxCount = getUIMaxCount(newDevice);
		int currentCount = uiInfoArray.size();
		if (currentCount <= maxCount)
			return false;

		boolean hasDeletion = false;
		String uiFolder = "ui" + File.separator;
		// 从后向前遍历以安全删除
		for (int i = currentCount - 1; i >= 0 && uiInfoArray.size() > maxCount; i--) {
			JSONObject uiInfo = uiInfoArray.getJSONObject(i);
			String uiId = uiInfo.getString("id");
			// 只删除那些没有被转换为screenUI的
			if (!convertedUIIds.contains(uiId)) {
				try {
					uiInfoArray.remove(i);
					File uiProps = new File(session.getProjectPath(), uiFolder + uiId);
					FileUtil.forceDelete(uiProps);
					hasDeletion = true;
				} catch (IOException e) {
					logger.warn("Failed to delete UI property file: {}", uiId, e);
				}
			}
		}
		return hasDeletion;
	}

	private void handleScreenToCtl(WebSession session, ProjectInfo projectInfo, JSONObject oldDevice,
			JSONObject newDevice) throws Exception {
		// The Panel file is removed for every screen-to-CTL switch, then the UIs are demoted and
		// trimmed with no protected ids.
		deletePanel(session);
		updateUIInfoForNonScreenDeviceChange(session, newDevice);
	}

	/**
	 * Same steps as the screen-to-keypad case.
	 */
	private void handleCtlToKeypad(WebSession session, ProjectInfo projectInfo, JSONObject oldDevice,
			JSONObject newDevice) throws Exception {
		// 1. 重置Slot为1（关键）
		projectInfo.setSlot(1);
		// 2. 删除所有UI文件和索引
		deleteUIInfo(session);
		// 3. 创建空的Panel.json（确保Keypad项目有基本结构）
		createEmptyPanelFile(session);
	}

	private void handleCtlToScreen(WebSession session, ProjectInfo projectInfo, JSONObject oldDevice,
			JSONObject newDevice) throws Exception {
		// 1. 新设备为TS06R时创建Panel
		String newCode = newDevice.getString("code");
		if ("TS06R".equals(newCode))
			createEmptyPanelFile(session);

		// 2. 调用统一的屏幕UI更新逻辑
		updateUIInfoForScreenDeviceChange(session, newDevice);
	}

	/**
	 * Gives each default screen of the new device one UI from the index, taking existing screen
	 * UIs first in index order and then the others, resizes it through resetScreenUI, and demotes
	 * every UI left over. Example: screens [A, B] and UIs u1 (screen), u2, u3 (screen) give A to
	 * u1 and B to u3 and demote u2. The partitioned lists hold the same objects as the index, so
	 * all flag changes land in it.
	 */
	private void updateUIInfoForScreenDeviceChange(WebSession session, JSONObject newDevice) throws Exception {
		String projectPath = session.getProjectPath();
		String newCode = newDevice.getString("code");

		// 获取新设备的默认屏幕分辨率信息
		Optional<JSONArray> newDefaultScreensOpt = getDefaultScreen(newDevice);
		if (newDefaultScreensOpt.isEmpty()) {
			logger.warn("The new device {} has no default screen information.", newCode);
			// With no default screen data nothing changes, not even the screenUI flags.
			return;
		}
		JSONArray newDefaultScreens = newDefaultScreensOpt.get();

		// 获取项目索引文件，这是UI列表的唯一来源
		JSONObject userInterface = CacheDataUtil.getUIInfo(session);
		if (userInterface == null)
			return;

		JSONArray uiInfoArray = userInterface.getJSONArray("UIInfo");
		if (uiInfoArray == null || uiInfoArray.isEmpty())
			return;

		// 将UI列表分为“已是屏幕UI”和“非屏幕UI”两组，优先处理前者
		Map<Boolean, List<JSONObject>> partitioned = uiInfoArray.stream().filter(JSONObject.class::isInstance)
				.map(JSONObject.class::cast)
				.collect(Collectors.partitioningBy(ui -> ui.getBooleanValue("screenUI")));
		// Copied because candidates are removed from these lists during assignment; partitioningBy
		// keeps the index order.
		List<JSONObject> screenUIInfos = new ArrayList<>(partitioned.get(true));
		List<JSONObject> nonScreenUIInfos = new ArrayList<>(partitioned.get(false));
		List<String> convertedUIIds = new ArrayList<>();

		// 遍历新设备的所有屏幕，为它们分配UI文件
		for (int i = 0; i < newDefaultScreens.size(); i++) {
			JSONObject screen = newDefaultScreens.getJSONObject(i);
			// 优先复用已经是screenUI的，然后复用非screenUI的
			List<JSONObject> candidates = !screenUIInfos.isEmpty() ? screenUIInfos : nonScreenUIInfos;
			if (candidates.isEmpty())
				break; // 没有更多可用的UI了

			JSONObject uiInfo = candidates.remove(0);
			resetScreenUI(projectPath, uiInfo, screen); // 将这个UI文件的分辨率更新为新设备屏幕
			convertedUIIds.add(uiInfo.getString("id"));
		}

		// 剩余的、未被转换的UI，一律降级为非屏幕UI
		Stream.concat(screenUIInfos.stream(), nonScreenUIInfos.stream()).forEach(ui -> ui.put("screenUI", false));

		// Converted ids are shielded from trimming, so each screen that received a UI keeps it.
		boolean uiTrimmed = trimUIInfosToMaxCount(session, uiInfoArray, newDevice, convertedUIIds);
		boolean hasModified = uiTrimmed || !convertedUIIds.isEmpty();

		// The index file is written only when a UI was converted or trimmed.
		if (hasModified) {
			File interfaceFile = new File(FileUtil.toFullPath(session, FilePath.INTERFACE_INFO_PATH));
			FileUtil.saveFile(interfaceFile, userInterface.toJSONString());
			logger.info("Device->Screen UI update complete: {} UI updated, trimmed={}", convertedUIIds.size(),
					uiTrimmed);
		}
	}

	private void updateUIInfoForNonScreenDeviceChange(WebSession session, JSONObject newDevice) throws Exception {
		JSONObject userInterface = CacheDataUtil.getUIInfo(session);
		if (userInterface == null)
			return;

		JSONArray uiInfoArray = userInterface.getJSONArray("UIInfo");
		if (uiInfoArray == null || uiInfoArray.isEmpty())
			return;

		boolean modified = false;
		// 将所有UI的screenUI标志置为false
		for (int i = 0; i < uiInfoArray.size(); i++) {
			JSONObject uiInfo = uiInfoArray.getJSONObject(i);
			// Only entries currently flagged count as a change, so an index with no screen UIs and
			// nothing to trim is not rewritten.
			if (uiInfo.getBooleanValue("screenUI")) {
				uiInfo.put("screenUI", false);
				modified = true;
			}
		}

		// An empty protected list means any UI can be trimmed.
		boolean uiTrimmed = trimUIInfosToMaxCount(session, uiInfoArray, newDevice, Collections.emptyList());

		if (uiTrimmed || modified) {
			File interfaceFile = new File(FileUtil.toFullPath(session, FilePath.INTERFACE_INFO_PATH));
			FileUtil.saveFile(interfaceFile, userInterface.toJSONString());
			logger.info("Device->CTL UI update complete: flagsUpdated={}, trimmed={}", modified, uiTrimmed);
		}
	}

	/**
	 * Registered as a no-op, so a CTL-to-CTL switch changes only the saved device name and code.
	 */
	private void handleCtlToCtl(WebSession session, ProjectInfo projectInfo, JSONObject oldDevice,
			JSONObject newDevice) {
		// CTL 之间切换，通常不需要对项目结构做任何改动
	}

	// --- 策略模式初始化 ---

	@PostConstruct
	private void initializeSwitchHandlers() {
		// 1. 注册所有从 Keypad 切换出去的规则
		final DeviceSwitchHandler fromKeypad = this::handleKeypadTransition;
		// Fills all nine old-to-new type pairs, and every keypad-origin pair shares one handler.
		// Running at @PostConstruct means the table is complete before switchDevice can be called
		// on the bean.
		register(DeviceType.KEYPAD, DeviceType.KEYPAD, fromKeypad);
		register(DeviceType.KEYPAD, DeviceType.SCREEN, fromKeypad);
		register(DeviceType.KEYPAD, DeviceType.CTL, fromKeypad);

		// 2. 注册其他所有组合的策略
		register(DeviceType.SCREEN, DeviceType.KEYPAD, this::handleScreenToKeypad);
		register(DeviceType.SCREEN, DeviceType.SCREEN, this::handleScreenToScreen);
		register(DeviceType.SCREEN, DeviceType.CTL, this::handleScreenToCtl);
		register(DeviceType.CTL, DeviceType.KEYPAD, this::handleCtlToKeypad);
		register(DeviceType.CTL, DeviceType.SCREEN, this::handleCtlToScreen);
		register(DeviceType.CTL, DeviceType.CTL, this::handleCtlToCtl);
	}

	private void register(DeviceType from, DeviceType to, DeviceSwitchHandler handler) {
		// Creates the inner map for an old type on first use; registering the same pair again
		// replaces the earlier handler.
		switchHandlers.computeIfAbsent(from, k -> new EnumMap<>(DeviceType.class)).put(to, handler);
	}

	// --- 主入口方法：负责编排流程 ---

	public ProjectInfo switchDevice(String deviceName) {
		// Needs a session with an open project. The backup is taken before anything changes, so
		// later failures can be undone. Returns the updated ProjectInfo, or null when the backup
		// fails, a device is unknown or any step throws.
		WebSession session = SessionUtil.getSession();
		String projectPath = session.getProjectPath();
		String projectName = session.getProjectName();
		// The project info file sits inside the project directory under the project's name; it is
		// read here and rewritten at the end.
		String projectFullPath = projectPath + File.separator + projectName;
		String zipPath = backupProject(projectPath, projectName);
		if (zipPath == null) {
			logger.error("Failed to create project backup.");
			return null;
		}
		try {
			JSONObject newDevice = DeviceUtil.getDeviceByName(deviceName);
			ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, projectFullPath);
			JSONObject oldDevice = DeviceUtil.getDeviceByName(projectInfo.getDeviceName());

			// Returning here needs no restore, since nothing in the project has changed yet.
			if (newDevice == null || oldDevice == null) {
				logger.error("Device information not found: {} -> {}", deviceName, projectInfo.getDeviceName());
				return null;
			}

			String oldDeviceType = oldDevice.getString("deviceType");
			String newDeviceType = newDevice.getString("deviceType");

			File uiFolder = new File(projectPath, "ui");
			// The ui folder is handled before the handler runs: a Keypad target loses it entirely,
			// and any other target calls copyImagesFilesFromJar on it.
			if ("Keypad".equals(newDeviceType))
				FileUtil.forceDelete(uiFolder);
			else
				FileUtil.copyImagesFilesFromJar(uiFolder);

			// 1. 根据新旧设备类型，找到对应的策略处理器
			DeviceType oldType = DeviceType.fromString(oldDeviceType);
			DeviceType newType = DeviceType.fromString(newDeviceType);

			// An old type with no entry, or a new type missing from its inner map, leaves the
			// handler null; the switch then still saves the new device name and code.
			DeviceSwitchHandler handler = switchHandlers.getOrDefault(oldType, Collections.emptyMap()).get(newType);
			String oldDeviceName = oldDevice.getString("name");
			if (handler != null) {
				logger.info("Executing device switch strategy: {} -> {}", oldDeviceName,deviceName);
				// 2. 执行具体的处理逻辑
				handler.handleSwitch(session, projectInfo, oldDevice, newDevice);
			} else {
				logger.info("No specific switch strategy defined for {} -> {}; executing default operation.",
						oldDeviceName,deviceName);
			}
			// 3. 保存公共的ProjectInfo更改
			projectInfo.setDeviceName(deviceName);
			projectInfo.setDeviceCode(newDevice.getString("code"));
			// Device name and code are written after the handler, so they persist only if it
			// finished without throwing.
			FileUtil.saveFile(projectFullPath, JSON.toJSONString(projectInfo));
			// 关闭项目
			CacheDataUtil.closeProject(session);
			return projectInfo; // 成功
		} catch (Exception e) {
			logger.error("Error occurred while switching project type. Restoring from backup...", e);
			// Restoring replaces the project directory with the zip contents, undoing partial
			// writes made by the handler.
			restoreProjectFromBackup(zipPath, projectPath);
			return null; // 失败
		}
	}
}
