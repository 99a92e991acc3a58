package com.jf.serialscreen.service.vo;

/**
 * A folder inside the jar (or classes folder), whose files are copied into the target folder.
 */
public class JarObjectVo {

    private final String source;

    private final String target;

    public JarObjectVo(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }
}
