/*
 * A JAXB bean whose properties are mapped through its getter and setter pairs. The flags are
 * Boolean wrappers rather than primitives: a primitive would read false when absent, which could
 * not be told apart from a false that was sent. The id and modifiedDate are Long and Date objects
 * for the same reason, so an absent value stays null.
 */
package com.lanvovel.nf2sl.web.entity;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The current user. On update a null field keeps the stored value; the password is only ever
 * received, together with the old password that confirms it.
 */
@XmlRootElement
public class UserElement {

    private Long id;
    private String loginName;
    private Date modifiedDate;
    private Boolean eulaAgreed;
    private Boolean internal;
    private Boolean showStartPage;
    /**
     * Both password properties have a getter and a setter, so JAXB maps them for output as well as
     * input; a null value is left out of the written XML.
     */
    private String password;
    private String oldPassword;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public Boolean getEulaAgreed() {
        return eulaAgreed;
    }

    public void setEulaAgreed(Boolean eulaAgreed) {
        this.eulaAgreed = eulaAgreed;
    }

    public Boolean getInternal() {
        return internal;
    }

    public void setInternal(Boolean internal) {
        this.internal = internal;
    }

    public Boolean getShowStartPage() {
        return showStartPage;
    }

    public void setShowStartPage(Boolean showStartPage) {
        this.showStartPage = showStartPage;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }
}
