package com.jf.serialscreen.core.util;

public class ThreadSleepUtil {

    /**
     * Sleeps; an interrupt ends the sleep and is kept on the thread.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
