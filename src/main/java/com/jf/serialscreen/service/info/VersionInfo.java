/*
 * Spring bean whose integer fields are injected from the versionInfo.* properties; a missing or
 * non-integer property makes startup fail. init publishes the bean in a static field, so the
 * static getters work from code that Spring does not manage. The codes are a main IDE code, a
 * current IDE code, and start/end bounds for the IDE, CMS and app.
 */
package com.jf.serialscreen.service.info;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The running IDE's version codes, read from the versionInfo.* properties.
 */
@Component
public class VersionInfo {
    /**
     * Null until init runs, so a getter called earlier throws NullPointerException.
     */
    private static VersionInfo versionInfo;

    @Value("${versionInfo.ideMainVersionCode}")
    private int ideMainVersionCode;

    @Value("${versionInfo.ideVersionCode}")
    private int ideVersionCode;

    @Value("${versionInfo.ideCompatibleStartCode}")
    private int ideCompatibleStartCode;

    @Value("${versionInfo.ideCompatibleEndCode}")
    private int ideCompatibleEndCode;

    @Value("${versionInfo.cmsCompatibleStartCode}")
    private int cmsCompatibleStartCode;

    @Value("${versionInfo.cmsCompatibleEndCode}")
    private int cmsCompatibleEndCode;

    @Value("${versionInfo.appCompatibleStartCode}")
    private int appCompatibleStartCode;

    @Value("${versionInfo.appCompatibleEndCode}")
    private int appCompatibleEndCode;

    @PostConstruct
    public void init() {
        // @PostConstruct runs after every @Value field is set, so the static getters never see
        // unset zeros.
        versionInfo = this;
    }

    public static int getIdeMainVersionCode() {
        return versionInfo.ideMainVersionCode;
    }

    public static int getIdeVersionCode() {
        return versionInfo.ideVersionCode;
    }

    public static int getIdeCompatibleStartCode() {
        return versionInfo.ideCompatibleStartCode;
    }

    public static int getIdeCompatibleEndCode() {
        return versionInfo.ideCompatibleEndCode;
    }

    public static int getCmsCompatibleStartCode() {
        return versionInfo.cmsCompatibleStartCode;
    }

    public static int getCmsCompatibleEndCode() {
        return versionInfo.cmsCompatibleEndCode;
    }

    public static int getAppCompatibleStartCode() {
        return versionInfo.appCompatibleStartCode;
    }

    public static int getAppCompatibleEndCode() {
        return versionInfo.appCompatibleEndCode;
    }
}
