package com.jf.serialscreen.core.session;

/**
 * An open document: the folder it lies in and its file name with the suffix, e.g. demo.ea.
 */
public class WebSession {

    private final String id;

    private final String projectPath;

    private String projectName;

    public WebSession(String id, String projectPath, String projectName) {
        this.id = id;
        this.projectPath = projectPath;
        this.projectName = projectName;
    }

    public String getId() {
        return id;
    }

    public String getProjectPath() {
        return projectPath;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
}
