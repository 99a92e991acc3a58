/*
 * Holds the log tag and the script helper names that ScriptCallJava puts, with a $ prefix, in
 * front of its error messages.
 */
package com.jf.serialscreen.service.debug;

public class CustomModuleConstant {

    public static final String SYSTEM_TAG = "System";

    public static final String USER_TAG = "User";

    public static final String TRIGGER_OUT_STRING = "TriggerOutString";

    public static final String TRIGGER_OUT_HEX = "TriggerOutHex";

    public static final String TRIGGER_OUT = "TriggerOut";

    public static final String WAIT = "Wait";
}
