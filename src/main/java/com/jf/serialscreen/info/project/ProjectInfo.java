/*
 * Plain bean of project properties with a getter and setter for each field: id, name, pid, brand,
 * compatibility bounds for the IDE, the app and the box, and a version. The setters store values
 * as given, with no checks, so a start may even exceed its end.
 */
package com.jf.serialscreen.info.project;

/**
 * The project description written as the package's "project" file, read by the device.
 */
public class ProjectInfo {

    private String id;

    private String name;

    private String pid;

    private String brand;

    /**
     * Start bound of an IDE version code range; pairs with ideCompatibleEndCode.
     */
    private int ideCompatibleStartCode;

    private int ideCompatibleEndCode;

    /**
     * Lower bound of the app version range; pairs with maxAppCompatibleVersion.
     */
    private int minAppCompatibleVersion;

    private int maxAppCompatibleVersion;

    /**
     * Lower bound of the box version range; pairs with maxBoxCompatibleVersion.
     */
    private int minBoxCompatibleVersion;

    private int maxBoxCompatibleVersion;

    /**
     * Kept as text, unlike the integer codes above, so this class does not compare it numerically.
     */
    private String version;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public int getIdeCompatibleStartCode() {
        return ideCompatibleStartCode;
    }

    public void setIdeCompatibleStartCode(int ideCompatibleStartCode) {
        this.ideCompatibleStartCode = ideCompatibleStartCode;
    }

    public int getIdeCompatibleEndCode() {
        return ideCompatibleEndCode;
    }

    public void setIdeCompatibleEndCode(int ideCompatibleEndCode) {
        this.ideCompatibleEndCode = ideCompatibleEndCode;
    }

    public int getMinAppCompatibleVersion() {
        return minAppCompatibleVersion;
    }

    public void setMinAppCompatibleVersion(int minAppCompatibleVersion) {
        this.minAppCompatibleVersion = minAppCompatibleVersion;
    }

    public int getMaxAppCompatibleVersion() {
        return maxAppCompatibleVersion;
    }

    public void setMaxAppCompatibleVersion(int maxAppCompatibleVersion) {
        this.maxAppCompatibleVersion = maxAppCompatibleVersion;
    }

    public int getMinBoxCompatibleVersion() {
        return minBoxCompatibleVersion;
    }

    public void setMinBoxCompatibleVersion(int minBoxCompatibleVersion) {
        this.minBoxCompatibleVersion = minBoxCompatibleVersion;
    }

    public int getMaxBoxCompatibleVersion() {
        return maxBoxCompatibleVersion;
    }

    public void setMaxBoxCompatibleVersion(int maxBoxCompatibleVersion) {
        this.maxBoxCompatibleVersion = maxBoxCompatibleVersion;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
