/*
 * Unchecked wrapper that lets a ScriptException leave a Runnable task, with getMessage returning
 * the script's message without RuntimeException's class-name prefix.
 */
package com.jf.serialscreen.service.exception;

import javax.script.ScriptException;

public class ModuleScriptException extends RuntimeException  {

    private final ScriptException scriptException;

    public ModuleScriptException(ScriptException e) {
        super(e);
        scriptException = e;
    }

    @Override
    public String getMessage() {
        return scriptException.getMessage();
    }
}
