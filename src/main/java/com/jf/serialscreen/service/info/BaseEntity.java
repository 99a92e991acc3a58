/*
 * Common base of stored entities with an id, a name, a creation time and a last update time. This
 * class fills none of these values itself. The getters return the stored Date objects, so changing
 * a returned Date changes the entity.
 */
package com.jf.serialscreen.service.info;

import java.util.Date;

public class BaseEntity {

    private String id;

    private String name;

    private Date createTime;

    private Date lastUpdateTime;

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

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
