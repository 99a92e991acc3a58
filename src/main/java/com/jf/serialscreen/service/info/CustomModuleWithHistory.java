/*
 * Adds an oldMd5 checksum string to everything inherited from CustomModuleVo, with plain
 * accessors.
 */
package com.jf.serialscreen.service.info;

public class CustomModuleWithHistory extends CustomModuleVo {
    private String oldMd5;

    public String getOldMd5() {
        return oldMd5;
    }

    public void setOldMd5(String oldMd5) {
        this.oldMd5 = oldMd5;
    }
}
