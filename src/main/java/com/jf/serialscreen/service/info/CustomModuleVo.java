package com.jf.serialscreen.service.info;

/**
 * A module together with its file name (without .edr) and full path.
 */
public class CustomModuleVo extends CustomModule {

    private String name;

    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
