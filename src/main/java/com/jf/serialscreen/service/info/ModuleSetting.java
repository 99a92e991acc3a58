/*
 * Describes one module setting by name, type and value. The value is an Object, so it can hold any
 * parsed value, and nothing here ties it to the type text.
 */
package com.jf.serialscreen.service.info;

public class ModuleSetting {

    private String name;

    private String type;

    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
