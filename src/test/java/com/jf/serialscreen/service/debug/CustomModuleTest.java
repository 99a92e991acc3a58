/*
 * Runs Nashorn scripts through CustomModule. A logger records console lines, with "E " in front of
 * ERROR entries, together with the thread that logged them, and a callback records output number
 * and value as "index value". start takes the script, a settings JSON passed to init and a number,
 * and execInput calls the script's execInput. shutdown must end the worker thread.
 */
package com.jf.serialscreen.service.debug;

import static java.text.MessageFormat.format;
import static org.junit.jupiter.api.Assertions.*;

import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.service.lang.Language;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.junit.jupiter.api.Test;
import org.springframework.boot.logging.LogLevel;

class CustomModuleTest {
    final Language lang = Language.getInstance();
    final List<String> console = new ArrayList<>();
    final List<String> debug = new ArrayList<>();
    final List<Thread> threads = new ArrayList<>();
    /**
     * The thread of the first log entry is taken as the module's worker thread, and debugsScript
     * joins it after shutdown.
     */
    final CustomModule module = new CustomModule(CustomModuleLogger.defaultLogger(info -> {
        threads.add(Thread.currentThread());
        console.add((info.getLevel() == LogLevel.ERROR ? "E " : "") + info.getMessage());
    }, (index, value) -> debug.add(index + " " + value)));

    @Test
    void debugsScript() throws Exception {
        // init logs the settings string, and execInput logs the first parameter's value and then
        // calls every output helper once.
        module.start("function init(s) { $Log(s); }\nfunction execInput(i, p) { $Log(p[0].value); $TriggerOutString(1, 'ab', 'c');"
                + " $TriggerOutHex(2, '0A1b'); $TriggerOut(2, '{\"type\":1,\"value\":\"ab\"}', '{\"type\":2,\"value\":\"0A\"}'); $Wait(5); }",
                "{\"a\":1}", 2);
        Parameter parameter = new Parameter();
        parameter.setType(1);
        parameter.setValue("x");
        module.execInput(1, List.of(parameter));
        // Each call runs inside a banner line before it and a success line after it; execInput's
        // banner shows the index and the parameters as JSON.
        assertEquals(List.of(format(lang.ExecFunction, "execInit"), "$Log: {\"a\":1}", format(lang.ExecFunctionSuccess, "init"),
                format(lang.ExecFunctionIndex, "execInput", "1, [{\"type\":1,\"value\":\"x\"}]"), "$Log: x",
                "$TriggerOutString: 1, [\"ab\",\"c\"]", "$TriggerOutHex: 2, [\"0A1b\"]",
                "$TriggerOut: 2, [\"ab\",\"0A\"]", "$Wait: 5", format(lang.ExecFunctionSuccess, "execInput")), console);
        // String outputs reach the callback JSON-quoted ("ab" becomes "\"ab\""), while hex values
        // pass unchanged; $TriggerOut applies the same rule per element, type 1 as string and type
        // 2 as hex.
        assertEquals(List.of("1 [\"\\\"ab\\\"\",\"\\\"c\\\"\"]", "2 [\"0A1b\"]", "2 [\"\\\"ab\\\"\",\"0A\"]"), debug);
        module.shutdown();
        // Joining for up to 5 s and then finding the thread dead shows that shutdown ends the
        // worker.
        threads.get(0).join(5000);
        assertFalse(threads.get(0).isAlive());
    }

    @Test
    void logsBadCallsAndFailures() {
        // Every helper call is malformed: odd-length hex, output 3 (2 was accepted above with the
        // same 2 passed to start), a string output number, a non-string part, non-JSON text, a
        // string wait, and an undefined function.
        module.start("function init(s) { throw 'bad'; }\nfunction execInput(i, p) { $TriggerOutHex(1, 'ABC'); $TriggerOutString(3, 'a');"
                + " $TriggerOutString('1', 'a'); $TriggerOut(1, 'a', 5); $TriggerOut(1, 'x'); $Wait('5'); missing(); }", "{}", 2);
        // Console entries 0 to 2 are the init banner, the init failure and the execInput banner; 3
        // to 8 are the six rejected calls, which log and let the script go on to missing(), the
        // ReferenceError at 9.
        module.execInput(0, null);
        module.shutdown();
        assertTrue(console.get(1).startsWith("E " + format(lang.ExecFunctionFailure, "init", "bad")));
        assertEquals(List.of("E $TriggerOutHex: 1, " + format(lang.IncorrectHex, "ABC"),
                "E $TriggerOutString: " + format(lang.InvalidNo, 3),
                "E $TriggerOutString: " + format(lang.InvalidNo, "\"1\""),
                "E $TriggerOut: 1, 5 " + lang.ParameterString,
                "E $TriggerOut: 1, " + format(lang.InvalidParameter, "x"),
                "E $Wait: " + format(lang.InvalidParameter, "\"5\"")), console.subList(3, 9));
        assertTrue(console.get(9).startsWith("E " + format(lang.ExecFunctionFailure, "execInput", "ReferenceError")));
        // No output reached the callback, since each trigger was rejected before sending.
        assertTrue(debug.isEmpty());
    }

    @Test
    void startThrowsWhenScriptDoesNotParse() {
        String script = "function init(s) {";
        ScriptException parse = assertThrows(ScriptException.class,
                () -> new ScriptEngineManager().getEngineByName("nashorn").eval(script));
        CoreException e = assertThrows(CoreException.class, () -> module.start(script, "{}", 1));
        module.shutdown();
        assertEquals(format(lang.InitProgramFailed, parse.getMessage()), e.getMessage());
        // start logs the parse failure as a single ERROR line before throwing the same message.
        assertEquals(List.of("E " + e.getMessage()), console);
    }
}
