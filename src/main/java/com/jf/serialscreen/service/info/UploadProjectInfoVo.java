/*
 * Extends the info.project ProjectInfo, not this package's one, adding no members.
 */
package com.jf.serialscreen.service.info;

public class UploadProjectInfoVo extends com.jf.serialscreen.info.project.ProjectInfo {
}
