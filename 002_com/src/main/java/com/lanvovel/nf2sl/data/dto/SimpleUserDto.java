/*
 * Small user record, holding the id, login name, role and an internal flag, used where another
 * record refers to the user who changed it.
 */
package com.lanvovel.nf2sl.data.dto;

/**
 * User as referenced by the records it changed.
 */
public class SimpleUserDto {

    private long id;
    private String loginName;
    private String role;
    private boolean internal;

    public SimpleUserDto() {
    }

    /**
     * Fills only the id, leaving login name and role null and internal false, enough for a
     * reference by key.
     */
    public SimpleUserDto(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
