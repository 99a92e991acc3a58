/*
 * Groups two nested enums, each with a single constant: LOCAL and Landscape.
 */
package com.jf.serialscreen.service.constant;

public class EnumConstant {

    /**
     * 协议类型
     */
    public enum ProxyPatternType {
        LOCAL
    }

    /**
     * 工程方向
     */
    public enum Orientation {
        Landscape
    }
}
