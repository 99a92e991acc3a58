package com.jf.serialscreen.core.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All open sessions by id, and the id of the session the current thread works on.
 */
public class SessionUtil {

    private static final Map<String, WebSession> SESSIONS = new ConcurrentHashMap<>();

    private static final ThreadLocal<String> SESSION_ID = new ThreadLocal<>();

    public static void addSession(WebSession session) {
        SESSIONS.put(session.getId(), session);
    }

    public static void removeSession(String sessionId) {
        SESSIONS.remove(sessionId);
    }

    /**
     * 当前线程的会话，未打开时为 null
     */
    public static WebSession getSession() {
        String sessionId = SESSION_ID.get();
        return sessionId == null ? null : SESSIONS.get(sessionId);
    }

    public static String getSessionId() {
        return SESSION_ID.get();
    }

    public static void setSessionId(String sessionId) {
        SESSION_ID.set(sessionId);
    }
}
