/*
 * Maps the deviceType strings of device.json onto three constants. fromString tests each
 * constant's text by exact, case-sensitive equality, so "Keypad" gives KEYPAD while "keypad"
 * throws.
 */
package com.jf.serialscreen.service.constant;

/**
 * 设备类型，对应 device.json 中的 deviceType
 */
public enum DeviceType {
    KEYPAD("Keypad"), SCREEN("Screen"), CTL("CTL");

    private final String value;

    DeviceType(String value) {
        this.value = value;
    }

    /**
     * An unknown or null value throws IllegalArgumentException.
     */
    public static DeviceType fromString(String value) {
        for (DeviceType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown device type: " + value);
    }
}
