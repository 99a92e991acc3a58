/*
 * Runs a user-supplied JavaScript module in a Nashorn engine on one dedicated worker thread and
 * reports progress and failures through the injected logger. start creates the engine and installs
 * a ScriptCallJava bridge under the name System, along with $-prefixed helper functions that call
 * it. It then evaluates the script and calls the script's init with the settings text. execInput
 * later calls the script's execInput on that same engine, so start must run first because it
 * assigns engine. Each public call submits work to the single-thread executor and blocks on the
 * result, so script calls run one at a time in submission order and only that thread touches
 * engine.
 */
package com.jf.serialscreen.service.debug;

import static com.jf.serialscreen.service.debug.CustomModuleConstant.SYSTEM_TAG;

import com.alibaba.fastjson.JSON;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.service.exception.ModuleScriptException;
import com.jf.serialscreen.service.lang.Language;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class CustomModule {
    private final CustomModuleLogger logger;
    /**
     * With one worker thread, every eval runs in order on the same thread, so the engine never
     * sees concurrent calls.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared by all instances; each start still obtains a fresh engine from it.
     */
    private static final ScriptEngineManager manager = new ScriptEngineManager();
    private ScriptEngine engine;

    public CustomModule(CustomModuleLogger logger) {
        this.logger = logger;
    }

    // 获取可读的错误
    private String getReadableError(Exception e) {
        // future.get wraps whatever the task threw in an ExecutionException, so the cause is the
        // task's own error; for example, runaway script recursion arrives as a StackOverflowError
        // cause and is replaced by localized text.
        Throwable throwable = e.getCause();
        if (throwable instanceof StackOverflowError) {
            return Language.getInstance().StackOverflowError;
        }
        // A ModuleScriptException's message is the script engine's own error text, without a
        // class-name prefix.
        if (throwable instanceof ModuleScriptException) {
            return throwable.getMessage();
        }
        return e.getMessage();
    }

    // 用于开启模块
    public void start(String script, String settings, int outCount) {
        Future<?> future = executor.submit(() -> {
            // engine is reassigned on every start, so calling start again discards all state from
            // the earlier script.
            engine = manager.getEngineByName("nashorn");
            ScriptCallJava callJava = new ScriptCallJava(outCount, logger);
            engine.put("System", callJava);
            try {
                // The helpers are evaluated before the user script, so it can call them at top
                // level. Array.prototype.slice.call(arguments, 1) gathers every argument after
                // index into a JS array, which becomes the bridge method's values.
                engine.eval("function $Log(message) { return System.log(message); }" +
                        "function $TriggerOutString(index) { return System.triggerOutString(index,Array.prototype.slice.call(arguments, 1)); }" +
                        "function $TriggerOutHex(index) { return System.triggerOutHex(index,Array.prototype.slice.call(arguments, 1)); }" +
                        "function $TriggerOut(index) { return System.triggerOut(index,Array.prototype.slice.call(arguments, 1)); }" +
                        "function $Wait(millis) { System.sleep(millis); }"
                );
                engine.eval(script);
            } catch (ScriptException e) {
                throw new ModuleScriptException(e);
            }
            // execInit catches its own exceptions, so a failing init is logged but does not make
            // start fail.
            execInit(settings);
        });
        try {
            future.get();
        } catch (Exception e) {
            String message = getReadableError(e);
            // message is reassigned so that the thrown CoreException carries the same formatted
            // text as the error log.
            logger.logError(SYSTEM_TAG, message = MessageFormat.format(Language.getInstance().InitProgramFailed, message));
            throw new CoreException(message);
        }
    }

    // 执行初始化
    private void execInit(String settings) {
        logger.logInfo(SYSTEM_TAG, MessageFormat.format(Language.getInstance().ExecFunction, "execInit"));
        try {
            // settings is pasted in as JS source, so it must be a valid expression; for example,
            // the text {"a":1} evaluates init({"a":1}), and an empty string gives init().
            engine.eval(String.format("init(%s)", settings));
            logger.logInfo(SYSTEM_TAG, MessageFormat.format(Language.getInstance().ExecFunctionSuccess, "init"));
        } catch (Exception e) {
            logger.logError(SYSTEM_TAG, MessageFormat.format(Language.getInstance().ExecFunctionFailure, "init", e.getMessage()));
        }
    }

    // 执行输入
    public void execInput(int index, List<Parameter> params) {
        Future<?> future = executor.submit(() -> {
            // params becomes a JSON array literal in the script call, and a null list becomes JS
            // null.
            String paramsStr = (params == null ? "null" : JSON.toJSONString(params));
            // Two-step formatting: MessageFormat first fills in the function name and the literal
            // "%d, %s", then String.format replaces those with index and paramsStr.
            String execInput = String.format(MessageFormat.format(Language.getInstance().ExecFunctionIndex, "execInput", "%d, %s"), index, paramsStr);
            logger.logInfo(SYSTEM_TAG, execInput);
            try {
                engine.eval(String.format("execInput(%d,%s)", index, paramsStr));
            } catch (ScriptException e) {
                throw new ModuleScriptException(e);
            }
            logger.logInfo(SYSTEM_TAG, MessageFormat.format(Language.getInstance().ExecFunctionSuccess, "execInput"));
        });
        try {
            // Unlike start, a failure here is only logged, not rethrown, so the caller carries on.
            future.get();
        } catch (Exception e) {
            String message = getReadableError(e);
            logger.logError(SYSTEM_TAG, MessageFormat.format(Language.getInstance().ExecFunctionFailure, "execInput", message));
        }
    }

    // 关闭执行线程
    public void shutdown() {
        if (!executor.isShutdown()) {
            // shutdownNow interrupts the worker if a script call is still running; afterwards the
            // executor rejects new submissions.
            executor.shutdownNow();
        }
    }
}
