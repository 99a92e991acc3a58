/*
 * Bridge object that scripts reach as System through the $ helpers. Each public method validates
 * the loosely typed arguments Nashorn passes, logs the request and forwards output lines to
 * logger.logDebugLine. The check helpers throw a CoreException whose localized message starts with
 * the $helper name. Every public method catches any exception and logs it as an error, so a bad
 * call never raises an error inside the script.
 */
package com.jf.serialscreen.service.debug;

import static com.jf.serialscreen.service.debug.CustomModuleConstant.SYSTEM_TAG;
import static com.jf.serialscreen.service.debug.CustomModuleConstant.TRIGGER_OUT;
import static com.jf.serialscreen.service.debug.CustomModuleConstant.TRIGGER_OUT_HEX;
import static com.jf.serialscreen.service.debug.CustomModuleConstant.TRIGGER_OUT_STRING;
import static com.jf.serialscreen.service.debug.CustomModuleConstant.WAIT;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.util.ThreadSleepUtil;
import com.jf.serialscreen.service.lang.Language;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.apache.commons.lang3.StringUtils;

public class ScriptCallJava {

    /**
     * Inclusive upper bound for output indexes in checkIndex: with outCount 4, indexes 0 to 4
     * pass.
     */
    private final int outCount;

    private final CustomModuleLogger logger;

    public ScriptCallJava(int outCount, CustomModuleLogger logger) {
        this.outCount = outCount;
        this.logger = logger;
    }

    // 用于记录日志
    public void log(Object message) {
        if (message == null) {
            logger.logInfo(SYSTEM_TAG, "$Log: null");
        } else if (message instanceof ScriptObjectMirror) {
            ScriptObjectMirror scriptObjectMirror = (ScriptObjectMirror) message;
            // JS arrays arrive as ScriptObjectMirror, which is a Map; values() takes the elements
            // so that [1,2] logs as [1,2] rather than as an object with keys "0" and "1".
            if (scriptObjectMirror.isArray()) {
                logger.logInfo(SYSTEM_TAG, "$Log: " + JSON.toJSONString(scriptObjectMirror.values()));
            } else {
                logger.logInfo(SYSTEM_TAG, "$Log: " + JSON.toJSONString(scriptObjectMirror));
            }
        } else {
            logger.logInfo(SYSTEM_TAG, "$Log: " + message);
        }
    }

    // 用于发送文本数据
    public void triggerOutString(Object index, Object... values) {
        try {
            int fIndex = checkIndex(TRIGGER_OUT_STRING, index);
            String[] fValues = checkValues(TRIGGER_OUT_STRING, fIndex, values);

            logger.logInfo(SYSTEM_TAG, String.format("$TriggerOutString: %d, %s", fIndex, JSON.toJSONString(fValues)));
            // Each value is wrapped in double quotes before JSON encoding, so the debug line marks
            // it as text; for example, "ab" and "c" become ["\"ab\"","\"c\""].
            List<String> strings = Arrays.stream(fValues).map(v -> "\"" + v + "\"").collect(Collectors.toList());
            logger.logDebugLine(fIndex, JSON.toJSONString(strings));
        } catch (Exception e) {
            logger.logError(SYSTEM_TAG, e.getMessage());
        }
    }

    // 用于发送16进制数据
    public void triggerOutHex(Object index, Object... values) {
        try {
            int fIndex = checkIndex(TRIGGER_OUT_HEX, index);
            String[] fValues = checkValues(TRIGGER_OUT_HEX, fIndex, values);
            // Hex is validated before anything is logged, so bad input produces only the error
            // entry.
            checkHexValues(fIndex, fValues);
            String value = JSON.toJSONString(fValues);
            logger.logInfo(SYSTEM_TAG, String.format("$TriggerOutHex: %d, %s", fIndex, value));
            // Hex strings go out unquoted, which sets them apart from the quoted text of
            // triggerOutString.
            logger.logDebugLine(fIndex, value);
        } catch (Exception e) {
            logger.logError(SYSTEM_TAG, e.getMessage());
        }
    }

    // 用于发送数据
    public void triggerOut(Object index, Object... values) {
        try {
            int fIndex = checkIndex(TRIGGER_OUT, index);
            String[] fValues = checkValues(TRIGGER_OUT, fIndex, values);
            // Each value must be JSON object text with type and value fields; the returned list is
            // the debug-line form.
            List<String> hexs = checkHexObjectValues(fIndex, fValues);

            // Each value is parsed a second time only to log the plain value fields. For example,
            // {"type":1,"value":"hi"} and {"type":2,"value":"0A"} log ["hi","0A"] but send
            // ["\"hi\"","0A"].
            List<String> outs = Arrays.stream(fValues).map(v -> JSONObject.parseObject(v).getString("value")).collect(Collectors.toList());

            logger.logInfo(SYSTEM_TAG, String.format("$TriggerOut: %d, %s", fIndex, JSON.toJSONString(outs)));
            logger.logDebugLine(fIndex, JSON.toJSONString(hexs));
        } catch (Exception e) {
            logger.logError(SYSTEM_TAG, e.getMessage());
        }
    }

    // 用于暂停线程
    public void sleep(Object millis) {
        try {
            int fMillis = checkMillis(millis);
            logger.logInfo(SYSTEM_TAG, String.format("$Wait: %d", fMillis));
            // Blocks the calling thread, which is the script's thread when the call comes through
            // $Wait.
            ThreadSleepUtil.sleep(fMillis);
        } catch (Exception e) {
            logger.logError(SYSTEM_TAG, e.getMessage());
        }
    }

    // 检测毫秒参数
    private int checkMillis(Object millis) {
        // Only an Integer is accepted; a string such as "100" is rejected. The error message
        // quotes strings and JSON-encodes other values, falling back to toString if encoding
        // fails.
        if (millis instanceof Integer) {
            return (int) millis;
        } else {
            String value;
            if (millis instanceof String) {
                value = "\"" + millis + "\"";
            } else {
                try {
                    value = JSONObject.toJSONString(millis);
                } catch (Exception e) {
                    value = millis.toString();
                }
            }
            throw new CoreException(String.format("$%s: %s", WAIT, MessageFormat.format(Language.getInstance().InvalidParameter, value)));
        }
    }

    // 检测索引参数
    private int checkIndex(String source, Object index) {
        if (index instanceof Integer) {
            int fIndex = (int) index;
            // Negative indexes and any index above outCount are rejected with the numeric value in
            // the message.
            if (fIndex < 0 || fIndex > outCount) {
                throw new CoreException(String.format("$%s: %s", source, MessageFormat.format(Language.getInstance().InvalidNo, fIndex)));
            }
            return fIndex;
        } else {
            String value;
            if (index instanceof String) {
                value = "\"" + index + "\"";
            } else {
                try {
                    value = JSONObject.toJSONString(index);
                } catch (Exception e) {
                    value = index.toString();
                }
            }
            throw new CoreException(String.format("$%s: %s", source, MessageFormat.format(Language.getInstance().InvalidNo, value)));
        }
    }

    // 检测可变长参数
    private String[] checkValues(String source, int index, Object... values) {
        // A helper called with only an index yields an empty array, so its output is "[]".
        if (values.length == 0) {
            return new String[0];
        }
        List<String> fValues = new ArrayList<>();
        for (Object value : values) {
            // Every extra argument must be a String, and a single non-string rejects the whole
            // call.
            if (!(value instanceof String)) {
                throw new CoreException(String.format("$%s: %d, %s %s", source, index, JSON.toJSONString(value), Language.getInstance().ParameterString));
            } else {
                fValues.add(value.toString());
            }
        }
        return fValues.toArray(new String[0]);
    }

    // 检测16进制文本参数
    private void checkHexValues(int index, String[] values) {
        for (String value : values) {
            // The pattern needs whole pairs of hex digits, so "0A1" fails. isBlank also rejects
            // "", which the starred pattern alone would accept.
            if (StringUtils.isBlank(value)
                    || !value.matches("([0-9A-Fa-f]{2})*")) {
                throw new CoreException(String.format("$%s: %d, %s", TRIGGER_OUT_HEX, index, MessageFormat.format(Language.getInstance().IncorrectHex, value)));
            }
        }
    }

    // 检测自定义对象列表参数
    private List<String> checkHexObjectValues(int index, String[] values) {
        List<String> hexs = new ArrayList<>();
        for (String s : values) {
            int type;
            String value;
            try {
                JSONObject object = JSONObject.parseObject(s);
                // getIntValue returns 0 when type is missing, which falls through to the final
                // else and is rejected.
                type = object.getIntValue("type");
                value = object.getString("value");
            } catch (Exception e) {
                throw new CoreException(String.format("$%s: %d, %s", TRIGGER_OUT, index, MessageFormat.format(Language.getInstance().InvalidParameter, s)));
            }
            // Type 1 is quoted as text, as in triggerOutString; type 2 must pass the same hex
            // check as triggerOutHex.
            if (type == 1) {
                hexs.add("\"" + value + "\"");
            } else if (type == 2) {
                if (StringUtils.isBlank(value)
                        || !value.matches("([0-9A-Fa-f]{2})*")) {
                    throw new CoreException(String.format("$%s: %d, %s", TRIGGER_OUT, index, MessageFormat.format(Language.getInstance().IncorrectHex, value)));
                }
                hexs.add(value);
            } else {
                throw new CoreException(String.format("$%s: %d, %s", TRIGGER_OUT, index, MessageFormat.format(Language.getInstance().InvalidParameter, s)));
            }
        }
        return hexs;
    }

}
