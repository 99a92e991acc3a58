/*
 * Watches project directories for directory creation and deletion by polling them once a second
 * with one Commons IO monitor thread, started at bean init and stopped at shutdown. Each watched
 * path gets its own observer, kept in a map keyed by the path string so it can be removed later;
 * the listener only logs the events.
 */
package com.jf.serialscreen.service.component;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FileDeletionMonitor {

	private static final Logger logger = LoggerFactory.getLogger(FileDeletionMonitor.class);
	/**
	 * Poll period in milliseconds.
	 */
	private static final long POLL_INTERVAL = 1000;

	private FileAlterationMonitor monitor;
	private final Map<String, FileAlterationObserver> observers = new ConcurrentHashMap<>();

	@PostConstruct
	public void init() {
		try {
			this.monitor = new FileAlterationMonitor(POLL_INTERVAL);
			this.monitor.start();
			logger.info("Monitor Ready (No-Lock version).");
		} catch (Exception e) {
			logger.error("Monitor Init Failed", e);
		}
	}

	public void addWatchProject(String projectPath) {
		// A repeated call for the same path string is ignored, and a path that does not exist is
		// not watched.
		if (observers.containsKey(projectPath))
			return;
		File projectDir = new File(projectPath);
		if (!projectDir.exists())
			return;

		// 监听项目目录下目录的创建与删除
		FileAlterationObserver observer = new FileAlterationObserver(projectDir) {
			{
				addListener(new FileAlterationListenerAdaptor() {

					@Override
					public void onDirectoryDelete(File directory) {
						logger.info("[MONITOR] Dir Deleted: {}", directory.getAbsolutePath());
					}

					@Override
					public void onDirectoryCreate(File directory) {
						logger.info("[MONITOR] Create: {}", directory.getAbsolutePath());
					}

				});
			}
		};

		try {
			// Taking the initial snapshot first keeps existing subdirectories from being reported
			// as created on the first poll.
			observer.initialize();
			monitor.addObserver(observer);
			observers.put(projectPath, observer);
			logger.info("Start watching: {}", projectPath);
		} catch (Exception e) {
			logger.error("Add Watch Failed: " + projectPath, e);
		}
	}

	public void removeWatchProject(String projectPath) {
		// Removing from the map first makes a call for an unwatched path a no-op.
		FileAlterationObserver observer = observers.remove(projectPath);
		if (observer != null) {
			monitor.removeObserver(observer);
			logger.info("Stop watching: {}", projectPath);
		}
	}

	@PreDestroy
	public void destroy() {
		try {
			if (monitor != null)
				monitor.stop();
		} catch (Exception e) {
			logger.error("Destroy error", e);
		}
	}
}
