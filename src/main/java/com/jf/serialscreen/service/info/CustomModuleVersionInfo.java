/*
 * Exposes customModuleVersionInfo.minIdeVersion through static getMinIdeVersion, read from the
 * instance init stores.
 */
package com.jf.serialscreen.service.info;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CustomModuleVersionInfo {
    private static CustomModuleVersionInfo customModuleVersionInfo;

    @PostConstruct
    public void init() {
        customModuleVersionInfo = this;
    }

    /**
     * No default is given, so Spring startup fails if this property is absent.
     */
    @Value("${customModuleVersionInfo.minIdeVersion}")
    private int minIdeVersion;

    public static int getMinIdeVersion() {
        return customModuleVersionInfo.minIdeVersion;
    }
}
