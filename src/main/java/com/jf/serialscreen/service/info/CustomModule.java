/*
 * Holds one custom module's description, script, checksum, password, input/output/setting lists
 * and IDE version codes as a plain bean with no logic beyond its defaults.
 */
package com.jf.serialscreen.service.info;

import java.util.ArrayList;
import java.util.List;

public class CustomModule {

    private String brand;

    private String doc;

    /**
     * Starts as an empty string so a module without a script reads as "" rather than null;
     * setScript can still store null.
     */
    private String script = "";

    private String password;

    private String md5;

    /**
     * The three lists start empty and can be appended to through their getters, which return the
     * field itself; a setter call replaces the whole list and may set it to null.
     */
    private List<ModuleInput> input = new ArrayList<>();

    private List<ModuleOutput> output = new ArrayList<>();

    private List<ModuleSetting> settings = new ArrayList<>();

    /**
     * IDE主线版本code
     */
    private int mainVersionCode;
    /**
     * IDE小版本code
     */
    private int versionCode;
    /**
     * IDE兼容起始版本
     */
    private int ideCompatibleStartCode;
    /**
     * IDE兼容结束版本
     */
    private int ideCompatibleEndCode;

    /**
     * 能支持的IDE最小版本
     */
    private int minIdeVersion;

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getDoc() {
        return doc;
    }

    public void setDoc(String doc) {
        this.doc = doc;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    /**
     * Maps a null or never-set password to "", so callers can compare or hash it without a null
     * check; a stored empty string comes back unchanged.
     */
    public String getPassword() {
        return password == null ? "" : password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns the stored checksum as given; this class never computes it from the script.
     */
    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public List<ModuleInput> getInput() {
        return input;
    }

    public void setInput(List<ModuleInput> input) {
        this.input = input;
    }

    public List<ModuleOutput> getOutput() {
        return output;
    }

    public void setOutput(List<ModuleOutput> output) {
        this.output = output;
    }

    public List<ModuleSetting> getSettings() {
        return settings;
    }

    public void setSettings(List<ModuleSetting> settings) {
        this.settings = settings;
    }

    /**
     * Each version code is 0 until its setter runs, and the setters accept any int without range
     * checks.
     */
    public int getMainVersionCode() {
        return mainVersionCode;
    }

    public void setMainVersionCode(int mainVersionCode) {
        this.mainVersionCode = mainVersionCode;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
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

    public int getMinIdeVersion() {
        return minIdeVersion;
    }

    public void setMinIdeVersion(int minIdeVersion) {
        this.minIdeVersion = minIdeVersion;
    }
}
