/*
 * Base for the module's log sink: logInfo and logError wrap a message in a LogInfo with a Spring
 * Boot LogLevel and pass it to print, while logDebugLine passes an output index and JSON array
 * text to a separate channel.
 */
package com.jf.serialscreen.service.debug;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.springframework.boot.logging.LogLevel;

public abstract class CustomModuleLogger {

    /**
     * The private constructor allows only subclasses declared inside this class, so defaultLogger
     * is the way to get an instance.
     */
    private CustomModuleLogger() {
    }

    public void logInfo(String tag, String message) {
        print(new LogInfo(LogLevel.INFO, tag, message));
    }

    public void logError(String tag, String message) {
        print(new LogInfo(LogLevel.ERROR, tag, message));
    }

    public abstract void logDebugLine(int index, String value);

    public abstract void print(LogInfo info);

    /**
     * Sends print to console and logDebugLine to debug; neither callback is checked for null here.
     */
    public static CustomModuleLogger defaultLogger(Consumer<LogInfo> console, BiConsumer<Integer, String> debug) {
        return new CustomModuleLogger() {
            @Override
            public void logDebugLine(int index, String value) {
                debug.accept(index, value);
            }

            @Override
            public void print(LogInfo info) {
                console.accept(info);
            }
        };
    }

}
