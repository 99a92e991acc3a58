package com.jf.serialscreen.service.debug;

/**
 * An input parameter of execInput: type 1 is text, type 2 hex.
 */
public class Parameter {

    private int type;

    private String value;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
