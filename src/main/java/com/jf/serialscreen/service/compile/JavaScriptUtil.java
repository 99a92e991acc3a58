/*
 * Syntax-checks user-written expressions and function bodies with the Nashorn engine, wrapping any
 * ScriptException in a CoreException that carries the localized SyntaxError text. Expressions
 * arrive as literal pieces plus parameter numbers; getRealExpression rebuilds them and declares a
 * dummy variable per number so the engine can evaluate them.
 */
package com.jf.serialscreen.service.compile;

import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.lang.LanguageUtil;
import com.jf.serialscreen.service.lang.Language;

import java.util.List;

import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;

public class JavaScriptUtil {

	/**
	 * Returns whether the rebuilt expression evaluates to a JavaScript boolean when every
	 * parameter holds the dummy value; a syntax or runtime error throws instead.
	 */
	public static boolean checkBoolExpression(int type, List<String> constants, List<Integer> matchers) {
		try {
			String[] data = JavaScriptUtil.getRealExpression(type, constants, matchers);
			ScriptEngineManager manager = new ScriptEngineManager();
			ScriptEngine engine = manager.getEngineByName("nashorn");
			engine.eval(data[0]);
			String template = "typeof (" + data[1] + ") === 'boolean'";
			return (boolean) engine.eval(template);
		} catch (ScriptException e) {
			throw new CoreException(LanguageUtil.format(Language.getInstance().SyntaxError,e.getMessage()));
		}
	}

	/**
	 * Returns the declarations and the rebuilt expression, where type 0 gives the number 1 and any
	 * other type the string '1'. Pieces and parameters alternate, starting with a piece, and
	 * parameters left after the last piece are appended. Example: pieces ["", " > ", ""] with [3,
	 * 5] give "params3 > params5"; pieces ["x+"] with [2] give "x+params2". An empty piece list
	 * throws IndexOutOfBoundsException.
	 */
	public static String[] getRealExpression(int type, List<String> constants, List<Integer> matchers) {
		StringBuilder paramStr = new StringBuilder();
		for(Integer matcher:matchers) {
			paramStr.append("var ").append("params").append(matcher);
			if(type == 0) {
				paramStr.append("=1;");
			}else {
				paramStr.append("='1';");
			}
		}
		StringBuilder realExpression = new StringBuilder(constants.get(0));
		int i;
		for (i = 1; i < constants.size(); i++) {
			if(i - 1 < matchers.size()) {
				int index = matchers.get(i - 1);
				realExpression.append("params").append(index);
			}
			realExpression.append(constants.get(i));
		}
		
		for (int j = i - 1;j < matchers.size();j++) {
			int index = matchers.get(j);
			realExpression.append("params").append(index);
		}
		return new String[] {paramStr.toString(),realExpression.toString()};
	}

	public static void checkOperateExpression(int type, List<String> constants, List<Integer> matchers) {
		try {
			String[] data = JavaScriptUtil.getRealExpression(type, constants, matchers);
			ScriptEngineManager manager = new ScriptEngineManager();
			ScriptEngine engine = manager.getEngineByName("nashorn");
			engine.eval(data[0]);
			String template = "var result = " + data[1];
			engine.eval(template);
		} catch (ScriptException e) {
			throw new CoreException(LanguageUtil.format(Language.getInstance().SyntaxError,e.getMessage()));
		}
	}

	/**
	 * Only compiles the body inside a one-argument function named func, so it is never run; blank
	 * content passes unchecked.
	 */
	public static void checkFunction(String content) {
		if (StringUtils.isBlank(content)) {
			return;
		}
		try {
			content = "function func(params){\r\n" + content + "\r\n}";
			ScriptEngineManager manager = new ScriptEngineManager();
			ScriptEngine engine = manager.getEngineByName("nashorn");
			((Compilable) engine).compile(content);
		} catch (ScriptException e) {
			throw new CoreException(LanguageUtil.format(Language.getInstance().SyntaxError,e.getMessage()));
		}
	}
}
