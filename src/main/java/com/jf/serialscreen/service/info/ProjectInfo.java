/*
 * Describes a project for the API: where it is stored, which device and address it targets,
 * connection pattern, IDE and CMS version codes, orientation, credentials and slot. Swagger Schema
 * annotations document each field, and two NotNull constraints reject a missing path or ip when
 * the object is validated. It is a plain bean; the accessors only read and write the fields.
 */
package com.jf.serialscreen.service.info;

import com.jf.serialscreen.service.constant.EnumConstant;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotNull;

@Schema(title = "工程结构", description = "工程结构")
public class ProjectInfo extends BaseEntity {
    /**
     * Free-form text; nothing here links it to the configured ea.brand value read by BrandInfo.
     */
    @Schema(title = "品牌商")
    private String brand;
    /**
     * The schema advertises 1 as the default, but the Java field itself is 0 until a setter
     * assigns it; any int is accepted.
     */
    @Schema(title = "IDE主线版本code", type = "int", defaultValue = "1")
    private int mainVersionCode;
    @Schema(title = "IDE小版本code", type = "int", defaultValue = "1")
    private int versionCode;
    @Schema(title = "IDE兼容起始版本", type = "int", defaultValue = "1")
    private int ideCompatibleStartCode;
    @Schema(title = "IDE兼容结束版本", type = "int", defaultValue = "1")
    private int ideCompatibleEndCode;
    /**
     * The CMS pair works like the IDE pair above: two independent ints with no check that start
     * does not exceed end.
     */
    @Schema(title = "CMS兼容起始版本", type = "int", defaultValue = "1")
    private int cmsCompatibleStartCode;
    @Schema(title = "CMS兼容结束版本", type = "int", defaultValue = "1")
    private int cmsCompatibleEndCode;
    /**
     * NotNull only rejects null, so an empty or blank path passes; the braced message text is a
     * key, and ProjectPathBlank is also a field name in Language, whose getMessage strips such
     * braces.
     */
    @Schema(title = "工程存放路径")
    @NotNull(message = "{ProjectPathBlank}")
    private String path;
    @Schema(title = "设备名称")
    private String deviceName;
    @Schema(title = "设备型号")
    private String deviceCode;
    /**
     * As with path, only null is refused here; the value is not checked to be a well-formed
     * address, and the message key is given in braces.
     */
    @Schema(title = "ip地址")
    @NotNull(message = "{IPBlank}")
    private String ip;
    /**
     * Starts as LOCAL, matching the documented default, so a request that omits the pattern still
     * yields a non-null value unless setPattern(null) is called.
     */
    @Schema(title = "协议类型", type = "enum", defaultValue = "LOCAL")
    private EnumConstant.ProxyPatternType pattern= EnumConstant.ProxyPatternType.LOCAL;

    /**
     * 设备的ID
     */
    @Schema(title = "设备ID")
    private String deviceId;

    /**
     * 设备的描述
     */
    @Schema(title = "设备的描述")
    private String deviceDescription;

    @Schema(title = "工程备注")
    private String remark;

    /**
     * 工程整个方向
     */
    @Schema(title = "方向", type = "enum", defaultValue = "Landscape")
    private EnumConstant.Orientation orientation = EnumConstant.Orientation.Landscape;

    /**
     * False unless set, which is also the boolean's Java default; the explicit initializer matches
     * the schema's stated default.
     */
    @Schema(title = "是否app控制", type = "boolean", defaultValue = "false")
    private boolean appControl = false;

    @Schema(title ="账号")
    private String account;
    /**
     * Returned as stored, null included, unlike CustomModule.getPassword, which turns null into an
     * empty string.
     */
    @Schema(title ="密码")
    private String password;
    /**
     * Starts at 1 rather than the int default 0, so an unset slot selects the first project
     * library named in its schema title.
     */
    @Schema(title = "工程库", defaultValue = "1")
    private int slot = 1;
    public String getBrand(){
        return brand;
    }

    public void setBrand(String brand){
        this.brand = brand;
    }

    public int getMainVersionCode(){
        return mainVersionCode;
    }

    public void setMainVersionCode(int mainVersionCode){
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

    public int getCmsCompatibleStartCode() {
        return cmsCompatibleStartCode;
    }

    public void setCmsCompatibleStartCode(int cmsCompatibleStartCode) {
        this.cmsCompatibleStartCode = cmsCompatibleStartCode;
    }

    public int getCmsCompatibleEndCode() {
        return cmsCompatibleEndCode;
    }

    public void setCmsCompatibleEndCode(int cmsCompatibleEndCode) {
        this.cmsCompatibleEndCode = cmsCompatibleEndCode;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDeviceName(){
        return deviceName;
    }

    public void setDeviceName(String deviceName){
        this.deviceName = deviceName;
    }

    public String getDeviceCode(){
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode){
        this.deviceCode = deviceCode;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public EnumConstant.ProxyPatternType getPattern() {
        return pattern;
    }

    public void setPattern(EnumConstant.ProxyPatternType pattern) {
        this.pattern = pattern;
    }

    public String getDeviceId(){
        return deviceId;
    }

    public void setDeviceId(String deviceId){
        this.deviceId = deviceId;
    }

    public String getDeviceDescription(){
        return deviceDescription;
    }

    public void setDeviceDescription(String deviceDescription){
        this.deviceDescription = deviceDescription;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public EnumConstant.Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(EnumConstant.Orientation orientation) {
        this.orientation = orientation;
    }

    public boolean isAppControl() {
        return appControl;
    }

    public void setAppControl(boolean appControl) {
        this.appControl = appControl;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }
}
