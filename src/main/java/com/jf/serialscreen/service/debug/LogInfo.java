/*
 * Holds one debug console entry: a Spring Boot LogLevel, a tag and a message. All three are final
 * and set only by the constructor, so an entry never changes after it is made.
 */
package com.jf.serialscreen.service.debug;

import org.springframework.boot.logging.LogLevel;

/**
 * One line of the module debug console.
 */
public class LogInfo {

    private final LogLevel level;

    private final String tag;

    private final String message;

    public LogInfo(LogLevel level, String tag, String message) {
        this.level = level;
        this.tag = tag;
        this.message = message;
    }

    public LogLevel getLevel() {
        return level;
    }

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }
}
