/*
 * Checks JavaScriptUtil's syntax checks against the Nashorn engine. An expression is given as text
 * fragments plus parameter indexes; the error test shows ("", " *") with index 0 being parsed as
 * "var result = params0 *". checkFunction takes a function body, and the last test shows it parses
 * the body without running any statement in it.
 */
package com.jf.serialscreen.service.compile;

import static org.junit.jupiter.api.Assertions.*;

import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.lang.LanguageUtil;
import com.jf.serialscreen.service.lang.Language;

import java.util.List;

import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.junit.jupiter.api.Test;

class JavaScriptUtilTest {

    @Test
    void checksExpressionsAndFunctions() {
        // Fragments and indexes interleave, e.g. "params0 > 1 && params1 < 3", which yields a
        // boolean and so passes.
        assertTrue(JavaScriptUtil.checkBoolExpression(0, List.of("", " > 1 && ", " < 3"), List.of(0, 1)));
        assertTrue(JavaScriptUtil.checkBoolExpression(1, List.of("", ".startsWith('1')"), List.of(0)));
        // "params0 + 1" parses but gives a number, so the boolean check returns false rather than
        // throwing.
        assertFalse(JavaScriptUtil.checkBoolExpression(0, List.of("", " + 1"), List.of(0)));
        assertDoesNotThrow(() -> JavaScriptUtil.checkOperateExpression(0, List.of("", " * 2 + "), List.of(0, 1)));
        assertDoesNotThrow(() -> JavaScriptUtil.checkFunction("return params + 1;"));
    }

    @Test
    void syntaxErrorThrowsEngineMessage() {
        // Parsing the same text directly yields the engine's own message, which the CoreException
        // must wrap in the SyntaxError template.
        ScriptException parse = assertThrows(ScriptException.class,
                () -> new ScriptEngineManager().getEngineByName("nashorn").eval("var result = params0 *"));
        CoreException e = assertThrows(CoreException.class,
                () -> JavaScriptUtil.checkOperateExpression(0, List.of("", " *"), List.of(0)));
        assertEquals(LanguageUtil.format(Language.getInstance().SyntaxError, parse.getMessage()), e.getMessage());
        assertThrows(CoreException.class, () -> JavaScriptUtil.checkBoolExpression(0, List.of("", " >"), List.of(0)));
        assertThrows(CoreException.class, () -> JavaScriptUtil.checkFunction("return (;"));
    }

    @Test
    void checkFunctionRunsNoStatementOfTheScript() {
        // The text closes the function brace early, so once wrapped the setProperty call would sit
        // at top level; the null property afterwards shows nothing was executed.
        JavaScriptUtil.checkFunction("}\njava.lang.System.setProperty('checkFunction.ran', 'yes');\nfunction rest() {");
        assertNull(System.getProperty("checkFunction.ran"));
    }
}
