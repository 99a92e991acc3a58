/*
 * Exposes ea.brand, default "ccslic", through static getBrand, which reads the instance init
 * stores after Spring creates it; earlier calls find the static field null.
 */
package com.jf.serialscreen.service.info;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BrandInfo {
    private static BrandInfo brandInfo;

    @Value("${ea.brand:ccslic}")
    private String brand;

    @PostConstruct
    public void init() {
        brandInfo = this;
    }

    public static String getBrand() {
        return brandInfo.brand;
    }
}
