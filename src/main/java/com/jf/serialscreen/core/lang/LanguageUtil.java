package com.jf.serialscreen.core.lang;

import java.text.MessageFormat;

/**
 * 当前线程的语言与文本格式化
 */
public class LanguageUtil {

    private static final ThreadLocal<String> LANGUAGE = new ThreadLocal<>();

    /**
     * The current thread's language; null when none is set, so Language falls back to "en".
     */
    public static String getLanguage() {
        return LANGUAGE.get();
    }

    public static String format(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }
}
