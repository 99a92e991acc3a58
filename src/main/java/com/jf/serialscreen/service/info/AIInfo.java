/*
 * Exposes the ai.open property, default true, through static isOpen, which reads the Spring-built
 * instance that init stores in a static field.
 */
package com.jf.serialscreen.service.info;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AIInfo {
    private static AIInfo aiInfo;

    @Value("${ai.open:true}")
    private boolean open;

    @PostConstruct
    public void init() {
        aiInfo = this;
    }

    public static boolean isOpen() {
        return aiInfo.open;
    }
}
